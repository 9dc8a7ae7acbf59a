/*
 * Maps a group read-status reply. Gson fills the list under the JSON key "r" with one ReadStatus
 * per message. Each entry carries the message ID, the other party's ID and three string flags:
 * read state, whether read marking is allowed, and mentions.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupReadStatus extends BaseResponse {

    @SerializedName("r")
    private List<ReadStatus> readStatusList;

    /**
     * Returns null, not an empty list, when the reply has no "r" key, since Gson leaves absent
     * fields at their default.
     */
    public List<ReadStatus> getReadStatusList() {
        return readStatusList;
    }

    public void setReadStatusList(List<ReadStatus> readStatusList) {
        this.readStatusList = readStatusList;
    }

    public static class ReadStatus {

        /**
         * 消息ID
         */
        @SerializedName("msg_id")
        private String msgId;

        /**
         * 消息发送方的ID
         */
        @SerializedName("to_id")
        private String toId;

        /**
         * 是否已读（0 未读、1 已读）
         */
        @SerializedName("is_read")
        private String isRead;

        /**
         * 是否可以进行已读未读的操作（0 不可操作、1 可操作）
         */
        @SerializedName("is_iot")
        private String isIot;

        /**
         * 是否含有@人的信息 (0 没有、 1 自己， 2 不是自己)
         */
        @SerializedName("is_at")
        private String isAt;

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getToId() {
            return toId;
        }

        public void setToId(String toId) {
            this.toId = toId;
        }

        public String getIsRead() {
            return isRead;
        }

        public void setIsRead(String isRead) {
            this.isRead = isRead;
        }

        /**
         * Check this before changing isRead, because "0" marks the message as closed to read-state
         * changes.
         */
        public String getIsIot() {
            return isIot;
        }

        public void setIsIot(String isIot) {
            this.isIot = isIot;
        }

        /**
         * This flag has three values, not two: 1 means the mention targets the current user and 2
         * means someone else, so a plain nonzero test cannot tell them apart.
         */
        public String getIsAt() {
            return isAt;
        }

        public void setIsAt(String isAt) {
            this.isAt = isAt;
        }
    }
}
