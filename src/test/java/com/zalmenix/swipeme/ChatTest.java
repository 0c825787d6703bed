/*
 * Exercises the chat screen between two matched accounts from MatchTestCase. It covers the empty
 * state and first message, delivery to the other side with push notices following the receiver's
 * settings, and a chat whose history fails to load. It also covers a send while the chat
 * connection is logged out, opening the profile, reporting, unmatching, and the relative time
 * under each message. Chats are opened from the home screen's chats page, and rows are read by
 * building views from the adapters; push notices are read from what the local chat store recorded
 * per chat user.
 */
package com.zalmenix.swipeme;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.LocalStore;
import com.quickblox.messages.model.QBEvent;
import com.zalmenix.swipeme.activities.AppSettingsActivity;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.UserDetailActivity;
import com.zalmenix.swipeme.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A chat with a match — empty state, send, history, push as the other allows, profile, report, unmatch. */
public class ChatTest extends MatchTestCase {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(ChatActivity chat, int id) {
        return text(chat.getWindow().getDecorView(), id);
    }

    /** Taps the first dialog of the chats page and opens the chat it starts. */
    private static ChatActivity openFirstChat(ActivityController<IconPageIndicator> home) {
        ListView list = chats(home);
        // Waits for at least one dialog before tapping row 0.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The intent started by the tap is given to a new ChatActivity, as the system would start
        // it.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ListView messages = chat.findViewById(R.id.messagesContainer);
        // Callers read rows only after the message list has an adapter.
        waitUntil(() -> messages.getAdapter() != null);
        return chat;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
        // settle rather than waitUntil: a failed send gives no condition to wait for.
        settle();
    }

    /** What the push stand-in recorded for this chat user. */
    private static List<String> pushes(int chatUser) {
        List<String> out = new ArrayList<>();
        for (QBEvent e : LocalStore.getEvents(chatUser)) {
            out.add(e.getMessage());
        }
        return out;
    }

    private static View row(ChatActivity chat, int position) {
        ListView messages = chat.findViewById(R.id.messagesContainer);
        return messages.getAdapter().getView(position, null, messages);
    }

    @Test
    public void sentMessageReachesHerAndIsPushedOnlyWhenAllowed() throws Exception {
        signInBoth();
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.chbMessages)).setChecked(false); // Karim wants no message pushes
        settings.findViewById(R.id.btnSave).performClick();
        // Lets the save reach the server before the match is made.
        settle();
        ActivityController<IconPageIndicator> home = matchOnKarimsHome();
        ChatActivity chat = openFirstChat(home);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llEmptyView).getVisibility());
        assertEquals("You matched with Layla", text(chat, R.id.txtEmptyTitle));
        // The suggestion is one entry of a string array, so any entry is accepted.
        assertTrue(Arrays.asList(chat.getResources().getStringArray(R.array.empty_message_suggestions))
                .contains(text(chat, R.id.txtEmptyMSG)));

        send(chat, "  Hello Layla ");
        // The spaces around the typed text are trimmed before the message is shown.
        assertEquals("Hello Layla", text(row(chat, 0), R.id.txtMessage));
        // The push text is the sender's name, a colon and the message; the receiving side still
        // gets it, since only the sender turned message pushes off.
        assertTrue(pushes(laylaChat).contains("Karim: Hello Layla"));
        // The first home is destroyed before the second account signs in on the same app.
        home.destroy();

        ActivityController<IconPageIndicator> hers = Robolectric.buildActivity(IconPageIndicator.class, signIn("account2.json")).setup();
        ListView list = chats(hers);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Hello Layla", text(list.getAdapter().getView(0, null, list), R.id.lastMessage));
        ChatActivity herChat = openFirstChat(hers);
        // On the receiving side the row's receiver part is visible and carries the text.
        assertEquals(View.VISIBLE, row(herChat, 0).findViewById(R.id.receiver).getVisibility());
        assertEquals("Hello Layla", text(row(herChat, 0), R.id.RCtxtMessage));
        send(herChat, "Hi Karim");
        // The reply is the second row, after the received message.
        assertEquals("Hi Karim", text(row(herChat, 1), R.id.txtMessage));
        // The reply is not pushed, since the account receiving it turned message pushes off before
        // the match.
        assertEquals(Arrays.asList(), pushes(karimChat));
    }

    /** Her chat's history cannot be loaded (the dialog is gone meanwhile): the chat still opens and sends. */
    @Test
    public void chatOpensAndSendsWhenHistoryFails() throws Exception {
        signInBoth();
        ActivityController<IconPageIndicator> home = matchOnKarimsHome();
        // Deleting the dialog after the list has loaded makes the history request fail while the
        // list still holds the dialog.
        LocalStore.deleteDialog(((QBDialog) chats(home).getAdapter().getItem(0)).getDialogId());
        ChatActivity chat = openFirstChat(home);
        // The latest dialog shown is no longer visible after the failed load.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        send(chat, "Hello Layla");
        assertEquals("Hello Layla", text(row(chat, 0), R.id.txtMessage));
    }

    /** The chat connection is down: the message is neither shown as sent nor pushed. */
    @Test
    public void unsentMessageIsNotShownAsSent() throws Exception {
        signInBoth();
        ChatActivity chat = openFirstChat(matchOnKarimsHome());
        // Logging out of the chat service makes the next send fail.
        QBChatService.getInstance().logout();
        send(chat, "Hello Layla");
        // No row is added when sending fails.
        assertEquals(0, ((ListView) chat.findViewById(R.id.messagesContainer)).getAdapter().getCount());
        assertEquals("Could not send the message", ShadowToast.getTextOfLatestToast());
        assertFalse(pushes(laylaChat).contains("Karim: Hello Layla"));
    }

    @Test
    public void herProfileReportAndUnmatch() throws Exception {
        signInBoth();
        ActivityController<IconPageIndicator> home = matchOnKarimsHome();
        ChatActivity chat = openFirstChat(home);
        // The name tap opens the profile from the data held in Utils.modal, so the test waits for
        // it to be set.
        waitUntil(() -> Utils.modal != null); // her profile has loaded
        chat.findViewById(R.id.txtFriendName).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Layla", Utils.modal.getFirstName());

        chat.findViewById(R.id.btnFilter).performClick();
        // The menu is a PopupWindow, reached through the application shadow's latest popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.txtReport).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.txtSpam).performClick();
        // The report goes to the server; the toast shows its answer has been handled.
        waitUntil(() -> "Report successfully".equals(ShadowToast.getTextOfLatestToast()));

        chat.findViewById(R.id.btnFilter).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.txtUnmatch).performClick();
        assertTrue(chat.isFinishing());
        // Resuming home loads the chats list again.
        home.pause().resume();
        waitUntil(() -> chats(home).getAdapter().getCount() == 0); // the dialog is gone
        JSONObject likeAgain = new JSONObject().put("userId", karim).put("opp_userId", layla).put("status", "like");
        // Liking again through the API returns isMatched "0", showing the server dropped the
        // match; it is polled because the unmatch request may still be running.
        waitUntil(() -> api("like_unlike_user", likeAgain).optJSONObject("data").optString("isMatched").equals("0"));
    }

    /** Each message says how long ago it was sent. */
    @Test
    public void messagesSayHowLongAgo() throws Exception {
        signInBoth();
        // All ages are in seconds.
        long minute = 60, hour = 60 * minute, day = 24 * hour;
        // Each age sits just past a boundary: 3 days and 1 hour shows "3 days ago", and 90 s shows
        // "1 minute ago". Both 20 s and a time one hour in the future show "just now".
        long[] ago = {3 * day + hour, day + hour, 2 * hour + minute, hour + minute, 5 * minute + 10, 90, 20, -hour};
        String[] said = {"3 days ago", "1 day ago", "2 hours ago", "1 hour ago", "5 minutes ago", "1 minute ago",
                "just now", "just now"};
        for (int i = 0; i < ago.length; i++) {
            // Ages decrease with i, so messages go oldest first and row i holds message i.
            message(laylaChat, karimChat, "message " + i, ago[i]);
        }
        ChatActivity chat = openFirstChat(Robolectric.buildActivity(IconPageIndicator.class, karimHome).setup());
        for (int i = 0; i < ago.length; i++) {
            // Each row is a received message, so the receiver's views are read.
            assertEquals("message " + i, text(row(chat, i), R.id.RCtxtMessage));
            assertEquals(said[i], text(row(chat, i), R.id.RCtxtInfo));
        }
    }
}
