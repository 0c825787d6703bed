/*
 * Shows a one-to-one chat with a matched user: it loads the message history, sends new messages
 * with a push notice, and offers report and unmatch actions. onCreate calls initViews, which reads
 * the dialog from the intent, and then initChat, which needs that dialog to build the private chat
 * and request the history. Messages can only be shown once the history callback has created the
 * adapter. Each shown message is also written into the static state of UserChatListFragment at
 * dialog_position. The opponent's profile is fetched over HTTP into Utils.modal, and opening the
 * profile screen waits on that value.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.query.QueryDeleteDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.ChatAdapter;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.model.CardModel;
import com.zalmenix.swipeme.quickblox.PrivateChatImpl;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Chat;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.RoundedTransformation;
import com.zalmenix.swipeme.utils.UserCommonConnectionData;
import com.zalmenix.swipeme.utils.UserMutualInterestData;
import com.zalmenix.swipeme.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so a single onClick switch handles the header name, the
 * empty-state image, the filter button and the report options that opentReportDialog creates
 * later.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

    /**
     * Key of the serialized QBDialog extra. It must be present, because initViews and initChat
     * call methods on the dialog without a null check.
     */
    public static final String EXTRA_DIALOG = "dialog";
    public static final String EXTRA_DIALOG_CHAT_HISTORY = "extra_dialog_chat_history";
    /**
     * Index of this conversation in the chat list's adapter and in
     * UserChatListFragment.qbchatmessage. It defaults to 0 when the extra is absent.
     */
    public static final String EXTRA_DIALOG_POSITION = "dialog_position";

    private static final String TAG = ChatActivity.class.getSimpleName();
    private EditText messageEditText;
    private ListView messagesContainer;
    private ImageButton sendButton;
    private ChatAdapter adapter;
    private QBDialog dialog;
    /**
     * Set to "1" on every outgoing message, asking the chat service to store it, so
     * loadChatHistory can return it later.
     */
    private final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";
    private Chat chat;
    private RelativeLayout container;
    ImageView imgEmpty;
    ImageButton btnFilter;
    Typeface lBold, lRegular;
    public TextView txtEmptyTitle, txtFriend, txtEmptyMSG;
    /**
     * Filled from a string-array resource in onCreate; initViews shows one entry, picked at
     * random, in the empty view.
     */
    private String[] emptyMSG;
    /**
     * The report dialog currently open. otherReport and reportUser dismiss it before they act, and
     * it is null until the first report dialog opens.
     */
    Dialog rpDialog;
    /**
     * Value of the "Screen" extra. When it equals "Moment", the moment text is sent once the
     * history has loaded.
     */
    String screen;
    LinearLayout llEmptyView;
    /**
     * Static, so start() can set it before the instance exists. It holds the text sent as a
     * message in the Moment case.
     */
    static String momentImg;
    int dialog_position;
    ImageView imgUserPic;


    /**
     * Shared request state. Every HTTP action rebuilds these fields, and ReportUserOperation posts
     * whatever params holds when it runs.
     */
    AsyncHttpClient client;
    RequestParams params;
    JSONObject jsonData;
    ProgressHUD mProgressHUD;
    Preferences pf;
    /**
     * Receives the text typed into the Other report box before it goes to reportUser.
     */
    String msg = "";
    /**
     * Every message passed to showMessage, in the order it was shown.
     */
    ArrayList<QBChatMessage> arr_message = new ArrayList<>();


    /**
     * The image text is kept in the static field, not in the bundle, so the caller's bundle is
     * passed through unchanged. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity
     * start this screen.
     */
    public static void start(Context context, Bundle bundle, String momentImage) {
        momentImg = momentImage;
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * initViews must run before initChat because it sets the dialog field that initChat reads.
     * Utils.modal is cleared so that a profile left over from another chat cannot be opened before
     * getUserProfile stores the new one.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_chat);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        pf = new Preferences(getApplicationContext());
        emptyMSG = getResources().getStringArray(R.array.empty_message_suggestions);

        initViews();
        initChat();
        Utils.modal = null;
        // Adds the logging listener to the chat list's connection listeners; onDestroy removes it
        // again.
        UserChatListFragment.addConnectionListener(chatConnectionListener);

        // Touching the message list hides the keyboard. Returning false leaves the touch
        // unconsumed, so the list still scrolls.
        messagesContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

    }

    /**
     * Only calls the superclass; the chat is released in onBackPressed, not here.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserChatListFragment.removeConnectionListener(chatConnectionListener);
    }

    /**
     * Releases the chat before leaving. A release failure is only logged, so Back still closes the
     * screen, and the reverse transition animation is applied after finish().
     */
    @Override
    public void onBackPressed() {
        try {
            chat.release();
        } catch (XMPPException e) {
            Log.e(TAG, "failed to release chat", e);
        }

        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Sets fonts and views, reads the intent extras, loads the opponent's name and photo, starts
     * the profile request and wires the send button.
     */
    private void initViews() {
        lBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messagesContainer.setVerticalScrollBarEnabled(false);
        messagesContainer.setHorizontalScrollBarEnabled(false);

        imgUserPic = (ImageView) findViewById(R.id.imgUserPic);
        imgEmpty = (ImageView) findViewById(R.id.imgEmpty);
        messageEditText = (EditText) findViewById(R.id.messageEdit);
        txtFriend = (TextView) findViewById(R.id.txtFriendName);
        txtEmptyTitle = (TextView) findViewById(R.id.txtEmptyTitle);
        txtEmptyMSG = (TextView) findViewById(R.id.txtEmptyMSG);
        btnFilter = (ImageButton) findViewById(R.id.btnFilter);
        llEmptyView = (LinearLayout) findViewById(R.id.llEmptyView);

        btnFilter.setOnClickListener(this);

        txtFriend.setTypeface(lBold);
        txtEmptyTitle.setTypeface(lRegular);
        txtEmptyMSG.setTypeface(lRegular);
        messageEditText.setTypeface(lRegular);

        txtFriend.setOnClickListener(this);
        imgEmpty.setOnClickListener(this);

        // floor(random × length) gives an index from 0 to length−1. With five suggestions, a
        // random value of 0.93 gives floor(4.65) = 4, the last entry. The resource needs at least
        // one entry.
        txtEmptyMSG.setText(emptyMSG[((int) Math.floor(Math.random() * emptyMSG.length))]);

        Intent intent = getIntent();
        screen = intent.getStringExtra("Screen");

        dialog = (QBDialog) intent.getSerializableExtra(EXTRA_DIALOG);

        // A missing position extra returns the default 0.
        try {
            dialog_position = intent.getIntExtra(EXTRA_DIALOG_POSITION, 0);
        } catch (Exception e) {
        }

        container = (RelativeLayout) findViewById(R.id.container);
        // For a private dialog this is the other participant. Both the name and picture lookups
        // below expect the dialogs-users map to contain this id.
        Integer opponentID = UserChatListFragment.getOpponentIDForPrivateDialog(dialog);

        // Only private dialogs get a name in the header, while the empty-state title is set for
        // every dialog type.
        if (dialog.getType() == QBDialogType.PRIVATE) {
            txtFriend.setText(UserChatListFragment.getDialogsUsers().get(opponentID).getFullName());
        }
        txtEmptyTitle.setText("You matched with " + UserChatListFragment.getDialogsUsers().get(opponentID).getFullName());

        // Both images use the URL stored in the user's custom data: the header avatar with a
        // placeholder, and the large empty-state picture without one. Any exception thrown while
        // starting the loads is swallowed.
        try {
            Picasso.with(getApplicationContext())
                    .load(UserChatListFragment.getDialogsUsers().get(opponentID).getCustomData())
                    .placeholder(R.drawable.plashholder_profile).transform(new RoundedTransformation(360, 0))
                    .fit()
                    .into(imgUserPic);


            Picasso.with(getApplicationContext())
                    .load(UserChatListFragment.getDialogsUsers().get(opponentID).getCustomData())
                    .transform(new RoundedTransformation(360, 0))
                    .fit()
                    .into(imgEmpty);
        } catch (Exception e) {

        }

        // Runs asynchronously; Utils.modal stays null until the response has been parsed.
        getUserProfile(UserChatListFragment.getDialogsUsers().get(opponentID).getExternalId());

        sendButton = (ImageButton) findViewById(R.id.chatSendButton);
        // Whitespace-only input just clears the field. Otherwise the trimmed text is sent, so "
        // hi " goes out as "hi".
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageText = messageEditText.getText().toString();
                if (TextUtils.isEmpty(messageText.trim())) {
                    messageEditText.setText("");
                } else {
                    sendChatMessage(messageText.trim());
                    messageEditText.setText("");
                }
            }
        });

    }

    /**
     * Posts the fields "data" (a JSON string with the own userId and opp_userId), the API id and
     * secret constants, and the request name to the app server. On success it turns the "data"
     * object of the response into a CardModel and stores it in Utils.modal.
     */
    private void getUserProfile(final String externalId) {
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        try {
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("opp_userId", externalId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonData.toString();
        params.put("data", data);
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", "get_user_profile");

        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.e("GetUser", "Profile success  " + response);
                // If "data" is missing, c stays null and the first optString below throws. The
                // outer catch then logs the error and Utils.modal stays null.
                JSONObject c = null;
                try {
                    c = response.getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    CardModel cm = new CardModel();

                    // Fields are read with optString, so a missing key gives an empty string
                    // instead of failing.
                    cm.setUserId(externalId);
                    cm.setType("person");
                    cm.setName(c.optString("name"));
                    cm.setFirstName(c.optString("first_name"));
                    cm.setLastName(c.optString("last_name"));
                    // The picture URL is built from the facebookId field, so an empty id still
                    // produces a URL, just without an id in it.
                    cm.setImageUrl("https://graph.facebook.com/" + c.optString("facebookId") + "/picture?type=large");
                    cm.setAge(c.optString("age"));
                    cm.setAbout(c.optString("about"));
                    cm.setNationality(c.optString("nationality"));
                    cm.setCity(c.optString("city"));
                    cm.setCountry(c.optString("country"));
                    cm.setHometown(c.optString("hometown_name"));
                    cm.setReligion(c.optString("religion"));
                    cm.setDistance(c.optString("distance"));

                    // Each entry must be an object with an "image" key. A missing array gives an
                    // empty list, but an entry without the key throws to the outer catch, and then
                    // no card is stored.
                    JSONArray images = c.optJSONArray("images");
                    ArrayList<String> arr_images = new ArrayList<>();
                    if (images != null) {
                        for (int i = 0; i < images.length(); i++) {
                            JSONObject img = images.getJSONObject(i);
                            arr_images.add(img.getString("image"));
                            Log.e("User Image", "Issss   " + images.getString(i));
                        }
                    }
                    cm.setImages(arr_images);

                    // Mutual interests have their own try, so a malformed entry only logs the
                    // error and the card is still stored without that list.
                    try {
                /* GET USER LIST MUTUAL INTEREST */

                        JSONArray mutual_interest = c.optJSONArray("mutual_interest");
                        ArrayList<UserMutualInterestData> arr_mutual = new ArrayList<>();
                        if (mutual_interest != null) {
                            for (int i = 0; i < mutual_interest.length(); i++) {
                                JSONObject jm = mutual_interest.getJSONObject(i);

                                UserMutualInterestData umid = new UserMutualInterestData();
                                umid.setId(jm.optString("id"));
                                umid.setInterest(jm.optString("interest"));

                                arr_mutual.add(umid);
                            }
                        }

                        cm.setMutual_interest(arr_mutual);
                    } catch (Exception e) {
                        Log.e("Error in ", "Mutual Interest  " + e);
                    }

                    // Common connections are also parsed in their own try. Each connection's
                    // common_friend_images holds plain strings, not objects like images above.
                    try {
                /* USER COMMAN CONNECTION */

                        JSONArray common_connection = c.optJSONArray("common_connection");
                        ArrayList<UserCommonConnectionData> arr_connection = new ArrayList<>();
                        if (common_connection != null) {
                            for (int i = 0; i < common_connection.length(); i++) {
                                JSONObject jc = common_connection.getJSONObject(i);

                                UserCommonConnectionData uccd = new UserCommonConnectionData();
                                uccd.setCommon_friend_name(jc.optString("common_friend_name"));
                                uccd.setCommon_friend_userId(jc.optString("common_friend_userId"));

                                JSONArray common_image = jc.optJSONArray("common_friend_images");

                                ArrayList<String> arr_com_images = new ArrayList<>();
                                if (common_image != null) {
                                    for (int j = 0; j < common_image.length(); j++) {
                                        arr_com_images.add(common_image.getString(j));
                                        Log.e("User Image", "Issss   " + common_image.getString(j));
                                    }
                                }
                                uccd.setCommon_friend_images(arr_com_images);

                                arr_connection.add(uccd);
                            }
                        }

                        cm.setCommon_connection(arr_connection);
                    } catch (Exception e) {

                    }
                    // Reached only when everything before it succeeded. onClick checks this value
                    // before opening the profile screen.
                    Utils.modal = cm;

                } catch (Exception e) {
                    Log.e("Error in ", "Comman Connection  " + e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("GetUser", "Profile onFailure  " + responseString);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * dateSent is in seconds: 1,700,000,000,123 ms divided by 1000 gives 1,700,000,000, with the
     * fraction dropped by integer division.
     */
    private void sendChatMessage(String messageText) {
        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody(messageText);
        chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1");
        chatMessage.setDateSent(new Date().getTime() / 1000);

        try {
            // If sending fails with either exception, the method shows a toast and returns, so the
            // message is neither displayed nor announced by push.
            chat.sendMessage(chatMessage);
        } catch (XMPPException e) {
            Log.e(TAG, "failed to send a message", e);
            Toast.makeText(getApplicationContext(), "Could not send the message", Toast.LENGTH_SHORT).show();
            return;
        } catch (SmackException sme) {
            Log.e(TAG, "failed to send a message", sme);
            Toast.makeText(getApplicationContext(), "Could not send the message", Toast.LENGTH_SHORT).show();
            return;
        }
        // The push request goes out only once the chat send has succeeded.
        sendNotification(messageText);

        messageEditText.setText("");

        // The sender's own message enters the list only through this call, and only for private
        // dialogs.
        if (dialog.getType() == QBDialogType.PRIVATE) {
            showMessage(chatMessage);
        }
    }

    /**
     * Looks up the opponent's appsettingsData objects by login_user_id, which is the opponent's
     * external id. For each object whose "messages" field is true, it creates a push event to the
     * opponent's chat user id, with the text "FirstName: message".
     */
    private void sendNotification(final String messageText) {

        Integer opponentID = UserChatListFragment.getOpponentIDForPrivateDialog(dialog);

        // Holds the one recipient, the opponent's chat user id, not the external id used for the
        // settings query.
        final StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
        userIds.add(opponentID);

        // Reads the same users map as getDialogsUsers(), through the field directly.
        String id = UserChatListFragment.dialogsUsers.get(opponentID).getExternalId();

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("login_user_id", id);

        QBCustomObjects.getObjects("appsettingsData", requestBuilder, new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                for (QBCustomObject qbCustomObject : customObjects) {
                    // The cast expects every returned object to have a Boolean "messages" field.
                    boolean messagesEnabled = (Boolean) qbCustomObject.getFields().get("messages");

                    if (messagesEnabled) {

                        JSONObject json = new JSONObject();
                        try {
                            json.put("message", pf.getString("first_name") + ": " + messageText);
                            json.put("dialogid", dialog.getDialogId());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The event is a push notification sent to the production environment. Its
                        // outcome is only logged.
                        QBEvent qbEvent = new QBEvent();
                        qbEvent.setNotificationType(QBNotificationType.PUSH);
                        qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
                        qbEvent.setUserIds(userIds);
                        qbEvent.setMessage(pf.getString("first_name") + ": " + messageText);

                        QBPushNotifications.createEvent(qbEvent, new QBEntityCallback<QBEvent>() {
                            @Override
                            public void onSuccess(QBEvent qbEvent, Bundle bundle) {
                                Log.e("PUSH ", "NOTIFICATION>>>   " + qbEvent.toString());
                            }

                            @Override
                            public void onError(QBResponseException e) {
                                Log.e("PUSH ", "ONERROR>>>   " + e.getMessage());
                            }
                        });

                    }
                }
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e("Get ", "QBCustomObject onError" + e.getMessage());
            }
        });
    }

    /**
     * Sets only the bottom padding of the root container, and sets the other three sides to zero.
     */
    public void setContentBottomPadding(int padding) {
        container.setPadding(0, 0, 0, padding);
    }


    /**
     * The progress HUD stays up until one of the history callbacks dismisses it. Only private
     * dialogs get a chat object and a history load.
     */
    private void initChat() {
        mProgressHUD = ProgressHUD.show(this, "", true, false, null);
        if (dialog.getType() == QBDialogType.PRIVATE) {
            Integer opponentID = UserChatListFragment.getOpponentIDForPrivateDialog(dialog);
            chat = new PrivateChatImpl(this, opponentID);
            loadChatHistory();
        }
    }

    /**
     * Only logs connection events; it changes no chat or UI state.
     */
    private ConnectionListener chatConnectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            Log.i(TAG, "connected");
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean b) {
            Log.i(TAG, "authenticated");
        }

        @Override
        public void connectionClosed() {
            Log.i(TAG, "connectionClosed");
        }

        @Override
        public void connectionClosedOnError(final Exception e) {
            Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());
        }

        @Override
        public void reconnectingIn(final int seconds) {
            // Logs only at multiples of five seconds, for example 30, 25, 20, so a countdown that
            // reports each second does not fill the log.
            if (seconds % 5 == 0) {
                Log.i(TAG, "reconnectingIn: " + seconds);

            }
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(final Exception error) {
            Log.i(TAG, "reconnectionFailed: " + error.getLocalizedMessage());
        }
    };


    /**
     * Requests at most 500 messages sorted by date_sent, newest first, so a longer conversation
     * shows only its latest 500.
     */
    private void loadChatHistory() {

        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        customObjectRequestBuilder.setLimit(500);
        customObjectRequestBuilder.sortDesc("date_sent");
        QBChatService.getDialogMessages(dialog, customObjectRequestBuilder, new QBEntityCallback<ArrayList<QBChatMessage>>() {

            @Override
            public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {

                // An empty history shows the match view, and setEmptyView keeps it visible while
                // the adapter has no rows.
                if (messages.size() == 0) {
                    llEmptyView.setVisibility(View.VISIBLE);
                    messagesContainer.setEmptyView(llEmptyView);
                }
                // The adapter is created here or in onError. showMessage() depends on it, so
                // messages can be added only after the history request has answered.
                adapter = new ChatAdapter(ChatActivity.this, new ArrayList<QBChatMessage>());
                messagesContainer.setAdapter(adapter);

                // history arrives newest first, so show it in reverse
                for (int i = messages.size() - 1; i >= 0; --i) {
                    QBChatMessage msg = messages.get(i);
                    showMessage(msg);
                }

                // The moment text is sent after the history is shown, so it appears below the old
                // messages. If the Screen extra is absent, screen is null and the catch ends this
                // step.
                try {
                    if (screen.equals("Moment")) {
                        sendChatMessage(momentImg);
                    }
                } catch (Exception e) {

                }

                // Dismissed only after the history is shown and any moment message has been sent.
                mProgressHUD.dismiss();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "failed to load chat history", e);
                adapter = new ChatAdapter(ChatActivity.this, new ArrayList<QBChatMessage>());
                messagesContainer.setAdapter(adapter);
                mProgressHUD.dismiss();
                Toast.makeText(getApplicationContext(), "Could not load the chat history", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds the message to the adapter, updates the last-message text of this chat's row in the
     * chat list, and appends it to the local and shared per-dialog lists. Failures while touching
     * the shared list state are ignored, so the chat itself still works.
     */
    public void showMessage(QBChatMessage message) {
        adapter.add(message);
        try {
            UserChatListFragment.adapter.getItem(dialog_position).setLastMessage(message.getBody());
            UserChatListFragment.adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
        arr_message.add(message);
        try {
            UserChatListFragment.qbchatmessage.get(dialog_position).add(message);
        } catch (Exception e) {

        }

        // Refreshing and scrolling are posted to the main thread, so callers on other threads are
        // handled; runOnUiThread runs the task at once when already on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                scrollDown();
            }
        });

        // Marks only this message as read on the chat service. Success and failure are both
        // ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringifyArrayList<String> messageIds = new StringifyArrayList<String>();
                messageIds.add(message.getId());
                QBChatService.markMessagesAsRead(dialog.getDialogId(), messageIds, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void result, Bundle params) {

                    }

                    @Override
                    public void onError(QBResponseException errors) {

                    }
                });
            }
        });

    }

    /**
     * Selects the last row: with 12 rows, position 11.
     */
    private void scrollDown() {
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * The name in the header just triggers the image's click, so both take the same path to the
     * profile. The report-category ids come from views in the report dialog, which register this
     * activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFilter:
                reportPopup();
                break;
            case R.id.txtFriendName:
                if (Utils.modal != null) {
                    imgEmpty.performClick();
                }
                break;
            case R.id.imgEmpty:
                // The intent carries only "Screen"; the profile itself is passed only through
                // Utils.modal, which is why the click does nothing before it is loaded.
                if (Utils.modal != null) {
                    Intent i = new Intent(getApplicationContext(), UserDetailActivity.class);
                    i.putExtra("Screen", "chat");
                    startActivity(i);
                }
                break;
            case R.id.txtMessage:
                // The category label becomes report_message, and activity_type stays empty for the
                // fixed categories.
                reportUser("Inappropriate message", "");
                break;
            case R.id.txtPhoto:
                reportUser("Inappropriate Photos", "");
                break;
            case R.id.txtBehavior:
                reportUser("Bad offline Behavior", "");
                break;
            case R.id.txtSpam:
                reportUser("Feels Like Spam", "");
                break;
            case R.id.txtOther:
                otherReport();
                break;
        }
    }

    /**
     * Replaces the category dialog with a fresh report_dialog that shows its "other" section. The
     * Report button sends "Other" together with the typed text.
     */
    private void otherReport() {

        try {
            // rpDialog is null if no report dialog was opened before; the exception is swallowed.
            rpDialog.dismiss();
        } catch (Exception e) {
        }

        rpDialog = new Dialog(this);
        rpDialog.getWindow();
        // requestWindowFeature must be called before setContentView, otherwise the platform
        // rejects the call.
        rpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rpDialog.setContentView(R.layout.report_dialog);
        rpDialog.show();

        LinearLayout llReportOther = (LinearLayout) rpDialog.findViewById(R.id.llReportOther);
        TextView txtOtherTitle = (TextView) rpDialog.findViewById(R.id.txtOtherTitle);
        llReportOther.setVisibility(View.VISIBLE);

        final EditText edReportMSG = (EditText) rpDialog.findViewById(R.id.edReportMSG);
        Button btnReport = (Button) rpDialog.findViewById(R.id.btnReport);

        Utils.setFont(llReportOther, lRegular);
        txtOtherTitle.setTypeface(lBold);

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is reset and then set to the current text, so each press sends exactly
                // what the box holds at that moment.
                msg = "";
                msg = edReportMSG.getText().toString();
                reportUser("Other", msg);
            }
        });
    }

    /**
     * The first argument becomes report_message and the second becomes activity_type; the first
     * parameter hides the msg field. This method only fills params with "data";
     * ReportUserOperation adds the rest and posts.
     */
    private void reportUser(final String msg, String rpMsg) {

        try {
            rpDialog.dismiss();
        } catch (Exception e) {

        }

        Integer opponentID = UserChatListFragment.getOpponentIDForPrivateDialog(dialog);
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        try {
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("opp_userId", UserChatListFragment.getDialogsUsers().get(opponentID).getExternalId());
            jsonData.put("report_message", msg);
            jsonData.put("activity_type", rpMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonData.toString();
        params.put("data", data);

        // Must come after params.put("data", …), because ReportUserOperation adds its keys to the
        // same params object.
        ReportUserOperation("report_user");
    }

    /**
     * Adds the API id, secret and request name to the params the caller already built, then posts
     * them. A success toast is shown only for report_user; a successful unmatch_user is silent.
     */
    private void ReportUserOperation(final String api_request) {

        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        params.put("api_request", api_request);


        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Json responseString", "like onSuccess... " + response);
                try {
                    // A response without "result" throws here and is only logged.
                    if (response.getString("result").equals("success")) {
                        if (api_request.equals("report_user")) {
                            Toast.makeText(getApplicationContext(), "Report successfully", Toast.LENGTH_SHORT).show();

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Json responseString", "like onFailure... " + responseString);
            }
        });
    }

    /**
     * Opens a focusable popup under the filter button with Report and Unmatch options. A
     * background drawable is set, which older platform versions require before a touch outside
     * dismisses the popup.
     */
    private void reportPopup() {
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bonce);

        View popupView = getLayoutInflater().inflate(R.layout.report_popup, null);

        final PopupWindow mPopupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true
        );
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(btnFilter);

        LinearLayout llDialog = (LinearLayout) popupView.findViewById(R.id.llDialog);
        TextView txtReport = (TextView) popupView.findViewById(R.id.txtReport);
        TextView txtUnmatch = (TextView) popupView.findViewById(R.id.txtUnmatch);
        // Unmatch starts out hidden in the shared popup layout and is shown here.
        txtUnmatch.setVisibility(View.VISIBLE);
        llDialog.startAnimation(animFadein);

        txtReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opentReportDialog();
                mPopupWindow.dismiss();
            }
        });

        txtUnmatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unmatch deletes the dialog on the chat service and posts unmatch_user to the app
                // server. Neither call is awaited before the activity finishes, so their results
                // can only be logged.
                QueryDeleteDialog deleteDialog = new QueryDeleteDialog(dialog.getDialogId());
                deleteDialog.performAsyncWithCallback(new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        Log.e("Report ", "User API  onSuccess" + bundle);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                    }
                });

                Integer opponentID = UserChatListFragment.getOpponentIDForPrivateDialog(dialog);
                client = new AsyncHttpClient();
                params = new RequestParams();
                jsonData = new JSONObject();

                try {
                    jsonData.put("userId", pf.getString("userId"));
                    jsonData.put("opp_userId", UserChatListFragment.getDialogsUsers().get(opponentID).getExternalId());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String data = jsonData.toString();
                params.put("data", data);
                ReportUserOperation("unmatch_user");
                mPopupWindow.dismiss();
                ChatActivity.this.finish();

            }
        });

        Utils.setFont(llDialog, lRegular);
    }

    /**
     * Shows the list of report categories. Each option is sent to this activity's onClick, which
     * calls reportUser or, for Other, otherReport.
     */
    private void opentReportDialog() {

        rpDialog = new Dialog(this);
        rpDialog.getWindow();
        rpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rpDialog.setContentView(R.layout.report_dialog);
        rpDialog.show();

        RelativeLayout rlReport = (RelativeLayout) rpDialog.findViewById(R.id.rlReport);
        TextView txtTitle = (TextView) rpDialog.findViewById(R.id.txtTitle);
        TextView txtMessage = (TextView) rpDialog.findViewById(R.id.txtMessage);
        TextView txtPhoto = (TextView) rpDialog.findViewById(R.id.txtPhoto);
        TextView txtBehavior = (TextView) rpDialog.findViewById(R.id.txtBehavior);
        TextView txtSpam = (TextView) rpDialog.findViewById(R.id.txtSpam);
        TextView txtOther = (TextView) rpDialog.findViewById(R.id.txtOther);

        txtMessage.setOnClickListener(this);
        txtPhoto.setOnClickListener(this);
        txtBehavior.setOnClickListener(this);
        txtSpam.setOnClickListener(this);
        txtOther.setOnClickListener(this);

        // Applies the regular font across the report layout first, then the bold title overrides
        // it.
        Utils.setFont(rlReport, lRegular);

        txtTitle.setTypeface(lBold);
    }
}
