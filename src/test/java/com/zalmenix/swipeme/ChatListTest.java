/*
 * Checks the chats page of the home screen for an account that has a match, using MatchTestCase's
 * helpers to sign both accounts in, create the match and post messages. One test reads the first
 * row's name, last message and unread count and the new-moments line, then taps both and checks
 * which screens they start. The other test types search texts and compares the names shown with
 * the expected ones. Rows are read by building each row view from the list's adapter.
 */
package com.zalmenix.swipeme;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.LocalStore;
import com.quickblox.users.model.QBUser;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.MomentDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chats page lists dialogs with last message and unread count, counts new moments, opens both. */
public class ChatListTest extends MatchTestCase {

    private static String shown(ListView list, int position, int id) {
        // A null convertView makes getView build a fresh row, which shows the adapter's current
        // data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The names the list shows, sorted. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(shown(list, i, R.id.txtUserName));
        }
        // Sorted so the comparison does not depend on the order in which the adapter lists
        // dialogs.
        Collections.sort(names);
        return names;
    }

    @Test
    public void showsTheMatchsDialogAndMomentsAndOpensThem() throws Exception {
        signInBoth();
        shareMoment(layla);
        ActivityController<IconPageIndicator> home = matchOnKarimsHome();
        // The last argument is the message's age in seconds; the 30-second-old message is the
        // newer one, so it is shown as last.
        message(laylaChat, karimChat, "Coffee on Sunday?", 60);
        message(laylaChat, karimChat, "See you there", 30);
        home.pause().resume(); // back on home from another screen: the list is loaded again

        ListView list = chats(home);
        // Waited for, since the reload's answers arrive asynchronously.
        waitUntil(() -> shown(list, 0, R.id.txtUnread).equals("2"));
        assertEquals("Layla", shown(list, 0, R.id.txtUserName));
        assertEquals("See you there", shown(list, 0, R.id.lastMessage));
        TextView moments = home.get().findViewById(R.id.txtMoments);
        waitUntil(() -> moments.getText().toString().equals("1 new moment"));

        moments.performClick();
        assertEquals(MomentDetailActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The dialog handed to the chat must include the match's chat user.
        assertTrue(((QBDialog) chat.getSerializableExtra(ChatActivity.EXTRA_DIALOG)).getOccupants().contains(laylaChat));
    }

    /** The search keeps the dialogs whose person's name, or any of whose messages, holds the text (any case). */
    @Test
    public void searchFiltersByNameAndByMessageText() throws Exception {
        signInBoth();
        QBUser omar = new QBUser();
        omar.setLogin("omar");
        omar.setPassword("omar-pass");
        omar.setFullName("Omar");
        // A third chat user, created directly in the local store without signing in through the
        // app.
        int omarChat = LocalStore.signUp(omar).getId();
        message(laylaChat, karimChat, "Coffee on Sunday?", 90);
        message(karimChat, laylaChat, "See you there", 60);
        message(omarChat, karimChat, "Hi Karim", 30);
        ActivityController<IconPageIndicator> home = Robolectric.buildActivity(IconPageIndicator.class, karimHome).setup();
        ListView list = chats(home);
        // Two dialogs: one with the match and one with the third user.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        EditText search = home.get().findViewById(R.id.edSearch);
        // Each case is the search text followed by the sorted names expected. "A" hits both names
        // and "sunday" only a message. "KARIM" matches the third user's message, not the match's
        // dialog, whose person and messages lack it. "nobody" leaves the list empty, and the empty
        // text shows every dialog.
        String[][] cases = {{"oMAR", "Omar"}, {"A", "Layla", "Omar"}, {"sunday", "Layla"}, {"KARIM", "Omar"}, {"nobody"}, {"", "Layla", "Omar"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            List<String> expected = Arrays.asList(c).subList(1, c.length);
            // Each case waits rather than asserting at once, since the list may update after
            // setText returns.
            waitUntil(() -> names(list).equals(expected));
        }
    }
}
