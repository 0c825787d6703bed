// Stand-in for the QuickBlox SDK's QBEvent: a push notification event for some chat users.
package com.quickblox.messages.model;

import com.quickblox.core.helper.StringifyArrayList;

public class QBEvent {

    private QBNotificationType notificationType;
    private QBEnvironment environment;
    private StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
    private String message;

    public QBEvent() {
    }

    public QBNotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(QBNotificationType type) {
        this.notificationType = type;
    }

    public QBEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public StringifyArrayList<Integer> getUserIds() {
        return userIds;
    }

    public void setUserIds(StringifyArrayList<Integer> userIds) {
        this.userIds = userIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "QBEvent{type=" + notificationType + ", environment=" + environment
                + ", userIds=" + (userIds == null ? "" : userIds.getItemsAsString()) + ", message='" + message + "'}";
    }
}
