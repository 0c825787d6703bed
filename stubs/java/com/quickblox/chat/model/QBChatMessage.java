// Stand-in for the QuickBlox SDK's QBChatMessage: one chat message. Sending fills in its id, sender,
// recipient and dialog; the date sent is in seconds.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QBChatMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String body;
    private final HashMap<String, String> properties = new HashMap<>();
    private long dateSent;
    private Integer senderId;
    private Integer recipientId;
    private String dialogId;

    public QBChatMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /** Seconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    @Override
    public String toString() {
        return "QBChatMessage{id='" + id + "', dialogId='" + dialogId + "', senderId=" + senderId
                + ", recipientId=" + recipientId + ", dateSent=" + dateSent + ", body='" + body + "'}";
    }
}
