/*
 * Signs the stored user in to the QuickBlox chat, builds the dialog list and counts the new
 * moments of matches. onCreateView registers a local broadcast receiver and starts loginToChat,
 * which creates a session, logs in to chat and goes through onChatLogin to loadDialogs.
 * loadDialogs chains four asynchronous steps: dialogs, then their opponents, then each dialog's
 * messages, then showDialogs. Each step checks loadGeneration, so only the newest load may
 * publish. onResume refreshes the list after the first resume, and posts discover_moments on every
 * resume. The statics (adapter, qbchatmessage, dialogsUsers, arlDisMoments) outlive any one
 * instance of this fragment and are only replaced or refilled here.
 */
package com.zalmenix.swipeme.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.activities.MomentDetailActivity;
import com.zalmenix.swipeme.adapter.UserChatListAdapter;
import com.zalmenix.swipeme.quickblox.PrivateChat;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.DiscoverMomentsData;
import com.zalmenix.swipeme.utils.Preferences;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home page 2: the signed-in user's chat dialogs and the new moments of their matches. It logs the
 * user in to the chat service and holds the app's chat state in statics that other screens read.
 * Dialogs with messages come first and qbchatmessage holds their messages at the same positions, so
 * a dialog's position in the full list is also the index of its cached messages.
 */
public class UserChatListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "UserChatListFragment";

    /**
     * Taken once, when the class loads, and shared by every instance and by the static helpers
     * below; getInstance returns QuickBlox's single chat service.
     */
    public static QBChatService chatService = QBChatService.getInstance();
    /**
     * Set to true only in showDialogs, once a list has been published; nothing in this class sets
     * it back to false.
     */
    public static boolean dataLoaded = false;
    /**
     * Null until the first showDialogs, which is why the search watcher checks it. Each load
     * replaces it with a new adapter, together with qbchatmessage.
     */
    public static UserChatListAdapter adapter;
    // chat user id -> chat user, for every opponent met so far
    public static Map<Integer, QBUser> dialogsUsers = new HashMap<Integer, QBUser>();
    // messages of each dialog that has any, oldest first, at the dialog's position in the list
    public static ArrayList<ArrayList<QBChatMessage>> qbchatmessage = new ArrayList<ArrayList<QBChatMessage>>();
    // new moments of matches; the same list object is refilled so open screens keep seeing it
    public static ArrayList<DiscoverMomentsData> arlDisMoments = new ArrayList<DiscoverMomentsData>();

    /**
     * Saved at every chat login, so getCurrentUser can still give a user after
     * chatService.getUser() returns null.
     */
    private static QBUser currentUser;
    // the private chat manager that quickblox.PrivateChat was created for (one per chat login)
    private static QBPrivateChatManager privateChatManager;
    /**
     * Raised by each loadDialogs and captured by its callbacks. Example: load 1 starts (generation
     * 1), then a resume starts load 2 (generation 2); when load 1's dialogs arrive, 1 != 2, so
     * that chain stops and only load 2 can publish.
     */
    private static int loadGeneration;

    EditText edSearch;
    TextView txtMoments, txtNoChats;
    ListView lstChats;
    Typeface lBold, lRegular;
    Preferences pf;
    /**
     * client, params and jsonData are built afresh on each getDiscoverMoments call, so one request
     * never reuses another's fields.
     */
    AsyncHttpClient client;
    RequestParams params;
    JSONObject jsonData;
    /**
     * Skips the dialog reload on the first onResume only, since onCreateView's loginToChat already
     * loads the list.
     */
    boolean firstResume = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_chat_list_fragment, container, false);
        pf = new Preferences(getActivity());
        findViews(view);
        // Paired with the unregister in onDestroyView, so the receiver lives as long as this view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mPushReceiver, new IntentFilter("new-push-event"));
        // The login is asynchronous; the list fills only once its callbacks reach showDialogs.
        loginToChat();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a chat or from the moments screen refreshes last messages, unread counts
        // and the moments count. The first resume follows onCreateView, whose login loads the list.
        if (!firstResume && chatService.isLoggedIn()) {
            loadDialogs();
        }
        firstResume = false;
        // Runs on every resume, the first one included, so the moment count follows any change the
        // moments screen made.
        getDiscoverMoments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView; without it a destroyed view would keep
        // receiving pushes.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPushReceiver);
    }

    private void findViews(View v) {
        lBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        edSearch = (EditText) v.findViewById(R.id.edSearch);
        txtMoments = (TextView) v.findViewById(R.id.txtMoments);
        txtNoChats = (TextView) v.findViewById(R.id.txtNoChats);
        lstChats = (ListView) v.findViewById(R.id.lstChats);

        edSearch.setTypeface(lRegular);
        txtMoments.setTypeface(lBold);
        txtNoChats.setTypeface(lRegular);

        txtMoments.setOnClickListener(this);
        // txtNoChats stays visible while the list has no adapter or the adapter is empty.
        lstChats.setEmptyView(txtNoChats);
        // Shows the static count at once, which may still hold moments from an earlier view,
        // before the request in onResume answers.
        showMomentCount();

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input typed before the first load is not lost: showDialogs applies the current
                // search text to each new adapter.
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });

        lstChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QBDialog dialog = adapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable(ChatActivity.EXTRA_DIALOG, dialog);
                // The position in the full list (not the filtered one) is what ChatActivity uses to
                // update the cached messages.
                bundle.putInt(ChatActivity.EXTRA_DIALOG_POSITION, adapter.getDummy().indexOf(dialog));
                bundle.putString("Screen", "Chat");
                ChatActivity.start(getActivity(), bundle, "");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtMoments:
                // With no moments loaded, tapping the label does nothing.
                if (arlDisMoments.size() > 0) {
                    startActivity(new Intent(getActivity(), MomentDetailActivity.class));
                }
                break;
        }
    }

    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageValue = intent.getStringExtra("message");
            // Sent after a match: the new dialog (and the match's moments) should show.
            if ("New Dialog Create".equals(messageValue)) {
                // When the chat is not logged in, loginToChat ends in loadDialogs by way of
                // onChatLogin, so both branches refresh the list.
                if (chatService.isLoggedIn()) {
                    loadDialogs();
                } else {
                    loginToChat();
                }
                getDiscoverMoments();
            }
        }
    };

    /* ---- chat state read by the other screens ---- */

    public static Map<Integer, QBUser> getDialogsUsers() {
        return dialogsUsers;
    }

    public static void addDialogsUsers(List<QBUser> newUsers) {
        for (QBUser user : newUsers) {
            // Null users and users without an id are skipped; a user whose id is already in the
            // map replaces the older entry.
            if (user != null && user.getId() != null) {
                dialogsUsers.put(user.getId(), user);
            }
        }
    }

    /** The logged-in chat user; after a logout, the last one that was logged in. */
    public static QBUser getCurrentUser() {
        QBUser user = chatService.getUser();
        // The live chat user wins; the saved copy is used only when the service has none.
        return user != null ? user : currentUser;
    }

    /** The occupant of a private dialog that is not the current user. */
    public static Integer getOpponentIDForPrivateDialog(QBDialog dialog) {
        QBUser user = getCurrentUser();
        // Stays -1 when every occupant is the current user. With no current user at all, the first
        // occupant is returned. Example: occupants [12, 34], current user 12: 12 is skipped, so 34
        // is returned.
        Integer opponentID = -1;
        for (Integer userID : dialog.getOccupants()) {
            if (user == null || !userID.equals(user.getId())) {
                opponentID = userID;
                break;
            }
        }
        return opponentID;
    }

    public static void addConnectionListener(ConnectionListener listener) {
        chatService.addConnectionListener(listener);
    }

    public static void removeConnectionListener(ConnectionListener listener) {
        chatService.removeConnectionListener(listener);
    }

    /* ---- chat login and dialogs ---- */

    /**
     * Logs the stored user in to the chat service as MainActivity signs in: chat user id "qbuserid",
     * login and password the stored facebookId. A chat already logged in as this user is kept.
     */
    private void loginToChat() {
        // 0, the default, means no chat user id is stored. The checks below then accept any
        // logged-in user and leave the id unset on login.
        final int qbUserId = pf.getInt("qbuserid", 0);
        final String facebookId = pf.getString("facebookId");

        QBUser loggedIn = chatService.getUser();
        // Example: stored id 34 and logged in as 34 keeps the session; stored 0 keeps whoever is
        // logged in; logged in as 12 with 34 stored goes to the logout and a fresh login.
        if (loggedIn != null && (qbUserId == 0 || loggedIn.getId() == qbUserId)) {
            onChatLogin();
            return;
        }
        if (loggedIn != null) {
            try {
                // A failed logout is only logged, and the new login goes ahead anyway.
                chatService.logout();
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "logout of previous chat user failed", e);
            }
        }

        // The chat login starts only inside the session callback. Either failure is only logged,
        // and the list stays as it was until a push or a later call tries again.
        QBAuth.createSession(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle bundle) {
                QBUser user = new QBUser();
                // The id is set only when one is stored; otherwise the user is named by login
                // alone.
                if (qbUserId != 0) {
                    user.setId(qbUserId);
                }
                user.setLogin(facebookId);
                user.setPassword(facebookId);
                chatService.login(user, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void result, Bundle bundle) {
                        Log.e(TAG, "chat login as " + chatService.getUser());
                        onChatLogin();
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.e(TAG, "chat login onError " + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "createSession onError " + e.getMessage());
            }
        });
    }

    private void onChatLogin() {
        // Saved for getCurrentUser.
        currentUser = chatService.getUser();
        QBPrivateChatManager manager = chatService.getPrivateChatManager();
        // A PrivateChat is created only when the service hands out a manager other than the one
        // saved, so repeated onChatLogin calls with the same manager create no second one.
        if (manager != null && manager != privateChatManager) {
            privateChatManager = manager;
            new PrivateChat();
        }
        loadDialogs();
    }

    /** Loads the user's dialogs, then their opponents, then each dialog's messages, then shows them. */
    private void loadDialogs() {
        // Raised before any request is sent, so every earlier chain still in flight is already
        // stale.
        final int generation = ++loadGeneration;
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // At most 100 dialogs are requested; any beyond that do not appear.
        requestBuilder.setLimit(100);
        QBChatService.getDialogs(requestBuilder, new QBEntityCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(final ArrayList<QBDialog> dialogs, Bundle bundle) {
                if (generation != loadGeneration) {
                    return;
                }
                ArrayList<Integer> opponentIds = new ArrayList<Integer>();
                for (QBDialog dialog : dialogs) {
                    // One id per dialog, in dialog order; ids may repeat, and -1 appears for a
                    // dialog with no other occupant.
                    opponentIds.add(getOpponentIDForPrivateDialog(dialog));
                }
                QBUsers.getUsersByIDs(opponentIds, new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        addDialogsUsers(users);
                        // Holds only the ids the service returned, so -1 and deleted accounts find
                        // no match below.
                        Set<Integer> found = new HashSet<Integer>();
                        for (QBUser user : users) {
                            found.add(user.getId());
                        }
                        // A dialog whose opponent no longer has an account is left out.
                        ArrayList<QBDialog> known = new ArrayList<QBDialog>();
                        for (QBDialog dialog : dialogs) {
                            if (found.contains(getOpponentIDForPrivateDialog(dialog))) {
                                known.add(dialog);
                            }
                        }
                        // known keeps the service's dialog order, and loadMessages indexes its
                        // slots by that order.
                        loadMessages(generation, known);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.e(TAG, "getUsersByIDs onError " + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "getDialogs onError " + e.getMessage());
            }
        });
    }

    private void loadMessages(final int generation, final ArrayList<QBDialog> dialogs) {
        // Pre-filled with null so set(index, ...) works whatever order the responses arrive in; a
        // slot left null marks a failed fetch.
        final ArrayList<ArrayList<QBChatMessage>> slots = new ArrayList<ArrayList<QBChatMessage>>();
        for (int i = 0; i < dialogs.size(); i++) {
            slots.add(null);
        }
        // With no dialogs, no message callback would ever run, so this is published at once; the
        // empty list then still replaces the old one.
        if (dialogs.isEmpty()) {
            showDialogs(generation, dialogs, slots);
            return;
        }
        // Held in a one-element array so the callbacks can count it down. Example: 3 dialogs go 3,
        // 2, 1, 0, and whichever response, success or error, brings it to 0 publishes.
        final int[] pending = {dialogs.size()};
        for (int i = 0; i < dialogs.size(); i++) {
            final int index = i;
            QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
            // Newest first with a limit of 500, so a longer history keeps its latest 500 messages.
            requestBuilder.setLimit(500);
            requestBuilder.sortDesc("date_sent");
            QBChatService.getDialogMessages(dialogs.get(i), requestBuilder, new QBEntityCallback<ArrayList<QBChatMessage>>() {
                @Override
                public void onSuccess(ArrayList<QBChatMessage> messages, Bundle bundle) {
                    // newest first from the service; kept oldest first, as ChatActivity appends
                    Collections.reverse(messages);
                    // A failed fetch never fills its slot, so that dialog is listed among those
                    // without messages.
                    slots.set(index, messages);
                    if (--pending[0] == 0) {
                        showDialogs(generation, dialogs, slots);
                    }
                }

                @Override
                public void onError(QBResponseException e) {
                    Log.e(TAG, "getDialogMessages onError " + e.getMessage());
                    if (--pending[0] == 0) {
                        showDialogs(generation, dialogs, slots);
                    }
                }
            });
        }
    }

    /**
     * Publishes the list: dialogs with messages first (latest first), each with its messages at the
     * same index of qbchatmessage, then the dialogs without messages. The search text is applied
     * again to the new list.
     */
    private void showDialogs(int generation, ArrayList<QBDialog> dialogs, ArrayList<ArrayList<QBChatMessage>> slots) {
        // Checked again because message responses can come back after a newer load has started.
        if (generation != loadGeneration) {
            return;
        }
        ArrayList<QBDialog> ordered = new ArrayList<QBDialog>();
        ArrayList<QBDialog> withoutMessages = new ArrayList<QBDialog>();
        ArrayList<ArrayList<QBChatMessage>> messages = new ArrayList<ArrayList<QBChatMessage>>();
        for (int i = 0; i < dialogs.size(); i++) {
            // Null (failed) and empty slots both fall to the later group, and only non-empty lists
            // go into messages, so index i of messages matches position i of ordered.
            if (slots.get(i) != null && !slots.get(i).isEmpty()) {
                ordered.add(dialogs.get(i));
                messages.add(slots.get(i));
            } else {
                withoutMessages.add(dialogs.get(i));
            }
        }
        ordered.addAll(withoutMessages);

        // Once the view is gone the result is dropped before any static changes, so qbchatmessage
        // still matches the adapter that was last published.
        if (!isAdded() || lstChats == null) {
            return;
        }
        // replaced together, so the adapter's positions and the message lists stay aligned
        qbchatmessage = messages;
        adapter = new UserChatListAdapter(ordered, getActivity());
        lstChats.setAdapter(adapter);
        String search = edSearch.getText().toString();
        if (search.length() > 0) {
            adapter.getFilter().filter(search);
        }
        dataLoaded = true;
        Log.e(TAG, "dialogs loaded: " + ordered.size());
    }

    /* ---- new moments of matches ---- */

    private void getDiscoverMoments() {
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        // Sent as form fields: api_request names the call and data carries a JSON object with the
        // stored userId.
        params.put("api_request", "discover_moments");
        try {
            jsonData.put("userId", pf.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonData.toString();
        params.put("data", data);
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);

        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, "discover_moments " + response);
                // Any result other than "success" leaves the list as it was, but the label is
                // still refreshed.
                if (response.optString("result").equals("success")) {
                    ArrayList<DiscoverMomentsData> moments = new ArrayList<DiscoverMomentsData>();
                    JSONArray array = response.optJSONArray("data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject c = array.optJSONObject(i);
                            // Entries that are not JSON objects are skipped; missing keys become
                            // empty strings through optString.
                            if (c == null) {
                                continue;
                            }
                            DiscoverMomentsData dmd = new DiscoverMomentsData();
                            dmd.setMomentId(c.optString("momentId"));
                            dmd.setFriendId(c.optString("friendId"));
                            dmd.setPostTime(c.optString("PostTime"));
                            dmd.setImageUrl(c.optString("image"));
                            dmd.setVideoUrl(c.optString("video"));
                            dmd.setMoment_type(c.optString("moment_type"));
                            dmd.setFriend_name(c.optString("friend_name"));
                            dmd.setFriend_first_name(c.optString("friend_first_name"));
                            dmd.setFriend_last_name(c.optString("friend_last_name"));
                            dmd.setFriend_profile_pic(c.optString("friend_profile_pic"));
                            moments.add(dmd);
                        }
                    }
                    // Parsed into a local list first, so the shared list is changed in one step
                    // and only after parsing has finished.
                    arlDisMoments.clear();
                    arlDisMoments.addAll(moments);
                }
                showMomentCount();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure paths only log; the list and the label keep their previous values.
                Log.e(TAG, "discover_moments onFailure " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "discover_moments onFailure " + errorResponse);
            }
        });
    }

    private void showMomentCount() {
        // Null before findViews has run; that happens when a response arrives before the view
        // exists.
        if (txtMoments == null) {
            return;
        }
        int count = arlDisMoments.size();
        // Example: 0 gives "No new moments", 1 gives "1 new moment", 3 gives "3 new moments".
        if (count == 0) {
            txtMoments.setText("No new moments");
        } else if (count == 1) {
            txtMoments.setText("1 new moment");
        } else {
            txtMoments.setText(count + " new moments");
        }
    }
}
