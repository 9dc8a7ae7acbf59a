/*
 * Maps a message sync reply. The "r" object becomes Results, which splits incoming SyncMessage
 * items into a one-to-one list under "single" and a group list under "group".
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncMessages extends BaseResponse{

    @SerializedName("r")
    private Results results;

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    /**
     * Both lists share the SyncMessage type, so callers can tell direct messages from group ones
     * only by which getter returned them. Either list is null when its key is absent.
     */
    public static class Results {

        /**
         * 消息列表
         */
        @SerializedName("single")
        private List<SyncMessage> messages;

        /**
         * 群消息列表
         */
        @SerializedName("group")
        private List<SyncMessage> groupMessages;

        public List<SyncMessage> getGroupMessages() {
            return groupMessages;
        }

        public void setGroupMessages(List<SyncMessage> groupMessages) {
            this.groupMessages = groupMessages;
        }

        public List<SyncMessage> getMessages() {
            return messages;
        }

        public void setMessages(List<SyncMessage> messages) {
            this.messages = messages;
        }
    }
}
