/*
 * Gson model of a message-sync response: key "r" holds a Results object with group messages under
 * "group" and one-to-one messages under "single".
 */
package com.zaltanix.ship.model;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.request.BaseResponse;

import java.util.List;

public class SyncMessages extends BaseResponse {

    @SerializedName("r")
    private Results results;

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    /**
     * Either list is null when its key is missing from the JSON.
     */
    public static class Results {

        @SerializedName("group")
        private List<SyncMessage> groupMessages;

        @SerializedName("single")
        private List<SyncMessage> messages;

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
