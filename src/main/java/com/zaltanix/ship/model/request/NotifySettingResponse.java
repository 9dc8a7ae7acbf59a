/*
 * Maps the notification settings reply. Gson reads the "r" object into a Setting that holds two
 * on/off switches as strings.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class NotifySettingResponse extends BaseResponse {

    @SerializedName("r")
    private Setting setting;

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    /**
     * Its keys are the literal JSON names "0" and "1". These are object keys, not array positions,
     * so the reply must carry an object under "r".
     */
    public static class Setting {

        /**
         * 是否开启船岸信息提醒
         * 0 关闭、 1 开启
         */
        @SerializedName("0")
        private String notifyMessage;

        /**
         * 是否开启船岸通知提醒
         * 0 关闭、 1 开启
         */
        @SerializedName("1")
        private String notifyPortCall;

        public String getNotifyMessage() {
            return notifyMessage;
        }

        public void setNotifyMessage(String notifyMessage) {
            this.notifyMessage = notifyMessage;
        }

        public String getNotifyPortCall() {
            return notifyPortCall;
        }

        public void setNotifyPortCall(String notifyPortCall) {
            this.notifyPortCall = notifyPortCall;
        }
    }
}
