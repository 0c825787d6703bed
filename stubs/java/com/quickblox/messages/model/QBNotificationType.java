// Stand-in for the QuickBlox SDK's QBNotificationType: the kind of a push event.
package com.quickblox.messages.model;

public enum QBNotificationType {
    PUSH
}
