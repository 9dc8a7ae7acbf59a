/*
 * Wraps a list of stored messages as one object; the list reference is kept as given, and toString
 * prints it through each element's own toString, or "null" if unset.
 */
package com.zaltanix.ship.model.websocket;

import com.zaltanix.ship.model.db.DbMessage;

import java.util.List;

public class NewMessages {

    private List<DbMessage> messages;

    public NewMessages() {
    }

    public NewMessages(List<DbMessage> messages) {
        this.messages = messages;
    }

    public List<DbMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<DbMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "NewMessages{" +
                "messages=" + messages +
                '}';
    }
}
