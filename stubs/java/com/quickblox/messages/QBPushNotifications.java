// Stand-in for the QuickBlox SDK's QBPushNotifications: there is no device to deliver to here, so an
// event is recorded in the in-process store for each of its user ids (LocalStore.getEvents(userId)).
package com.quickblox.messages;

import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.messages.model.QBEvent;

public class QBPushNotifications {

    /** Records the event; an event without user ids or message is an error. */
    public static void createEvent(QBEvent event, QBEntityCallback<QBEvent> callback) {
        LocalStore.answer(callback, () -> LocalStore.recordEvent(event));
    }
}
