/*
 * Decodes a report-send reply into two adjacent tagged ints: the operation mode at start 8 and the
 * reply code at start 9.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

public class SendReportResponse extends BaseMtControlResponse {

    /**
     * 操作模式。
     * 00--临时上报
     * 01--无未读模式
     * */
    @ParseByte(start = 8)
    private int model;


    /**
     * 操作应答。
     * 00--正常响应
     * 01--非法参数响应
     * */
    @ParseByte(start = 9)
    private int response;


    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    /**
     * Check for 0 here before acting on the mode returned by getModel.
     */
    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }
}
