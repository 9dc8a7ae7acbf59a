/*
 * Event carrying a batch of DbGroupMessage rows and, optionally, the group id. The list
 * constructor leaves groupId null, and the no-argument constructor leaves both fields null.
 */
package com.zaltanix.ship.model.websocket;

import com.zaltanix.ship.model.db.DbGroupMessage;

import java.util.List;

public class NewGroupMessages {

    private String groupId;
    private List<DbGroupMessage> messages;

    public NewGroupMessages() {
    }

    public NewGroupMessages(List<DbGroupMessage> messages) {
        this.messages = messages;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public List<DbGroupMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<DbGroupMessage> messages) {
        this.messages = messages;
    }
}
