/*
 * Carries the device's free-or-restricted flag from a control reply, tagged for byte parsing at
 * start 8, with plain accessors.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

public class EquipFreeResponse extends BaseMtControlResponse {

    /**
     * 设备是否处于自由状态(0自由,1限制)
     * */
    @ParseByte(start = 8)
    private int free;


    public int getFree() {
        return free;
    }

    public void setFree(int free) {
        this.free = free;
    }
}
