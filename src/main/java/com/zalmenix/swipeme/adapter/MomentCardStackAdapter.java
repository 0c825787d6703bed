/*
 * Binds each moment card in a swipeable stack to its data and wires up the actions the card
 * offers. getCardView fills the card's views. The model's dismiss listener sends a like or dislike
 * to the backend through likeDislike and likeDislikeMoment, then drops the moment from the shared
 * UserChatListFragment.arlDisMoments list. The overflow button opens a menu dialog whose entries
 * like the moment and start a QuickBlox private chat, unmatch the friend, or lead into report
 * dialogs that end in reportUser. Per-card state (friendId, the moment media fields, the request
 * objects and rpDialog) lives in fields that each action overwrites before use, so a request reads
 * whatever the card last acted on stored there.
 */
package com.zalmenix.swipeme.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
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
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.activities.MomentDetailActivity;
import com.zalmenix.swipeme.activities.VideoPlayActivity1;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.model.MomentCardModel;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.RoundedTransformation;
import com.zalmenix.swipeme.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses getContext, remove and notifyDataSetChanged from MomentAdapter. Views are looked up again
 * on every bind, so the view fields below point at the card bound most recently.
 */
public  final class MomentCardStackAdapter extends MomentAdapter {

    Context ctx;
    /**
     * findViews reassigns these on each getCardView call. The listeners set up there capture the
     * final model, not these fields.
     */
    ImageView imgFriend,imgMoment,imgPlay;
    TextView txtPostTime,txtFriendName;
    Button btnLike,btnFilter;

    /**
     * Copied from the model in onLike and read later by startSingleChat to choose what to attach
     * to the chat.
     */
    String friendName,momentImg,VideoUrl,momentType;
    /**
     * Shared request pieces: every request method replaces client, params and jsonData before
     * calling likeDislikeMoment, which reads client and params.
     */
    AsyncHttpClient client;
    RequestParams params;
    JSONObject jsonData;
    /**
     * Created in likeDislike or reportPopup. reportUser and sendNotification read it without
     * creating it, and both are only reached after reportPopup has run.
     */
    Preferences pf;
    /**
     * Set by onLike, onDislike and the overflow button. Read by createNewDalog, the unmatch entry
     * and reportUser.
     */
    String friendId="",msg="";
    /**
     * Holds the dialog currently shown. Each dialog method replaces it, and the dismiss calls
     * close whichever one it holds at that moment.
     */
    Dialog rpDialog;
    /**
     * Loaded in findViews and applied to the text in the popup dialogs.
     */
    Typeface lBold,lRegular;
    RelativeLayout global_container;

    public MomentCardStackAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public View getCardView(int position, final MomentCardModel model, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.moment_card_view, parent, false);
            assert convertView != null;
        }
        findViews(convertView);

        // Only the exact type "video" shows the play overlay; any other value hides it. equals is
        // called on getMoment_type, so that value must not be null.
        if (model.getMoment_type().equals("video"))
        {
            imgPlay.setVisibility(View.VISIBLE);
        }
        else
        {
            imgPlay.setVisibility(View.GONE);
        }
        txtFriendName.setText(model.getFriend_first_name());
        txtPostTime.setText(model.getPostTime());

        // When the URL is null no load starts, so a reused view keeps the image it already had.
        // Any exception thrown while starting the load is swallowed.
        try {
            if (model.getImageUrl() != null) {
                Picasso.with(getContext())
                        .load(model.getImageUrl())
                        .placeholder(R.drawable.img_user)
                        .into(imgMoment);
            }
        } catch (Exception e) {
        }
        try {
            if (model.getFriend_profile_pic() != null) {
                Picasso.with(getContext())
                        .load(model.getFriend_profile_pic())
                        .transform(new RoundedTransformation(360,0))
                        .placeholder(R.drawable.plashholder_profile)
                        .fit()
                        .into(imgFriend);
            }
        } catch (Exception e) {
        }

        // Delegates to the static card container in MomentDetailActivity rather than acting on
        // this model directly.
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MomentDetailActivity.mCardContainer.Like();
            }
        });

        model.setOnCardDismissedListener(new MomentCardModel.OnCardDismissedListener() {
            @Override
            public void onLike() {
                momentImg=model.getImageUrl();
                momentType=model.getMoment_type();
                VideoUrl=model.getVideoUrl();
                friendId=model.getFriendId();

                likeDislike("1",model.getFriendId(),model.getMomentId());
                Log.e("Swipeable Cards", "I like the card"+UserChatListFragment.arlDisMoments.size());
                // Removes every entry in the shared list whose moment id matches this card,
                // matching by id rather than by position.
                for (int i=0;i<UserChatListFragment.arlDisMoments.size();i++)
                {
                    if (UserChatListFragment.arlDisMoments.get(i).getMomentId().equals(model.getMomentId()))
                    {
                        UserChatListFragment.arlDisMoments.remove(i);
                    }
                }
            }

            @Override
            public void onDislike() {
                friendId=model.getFriendId();
                // Dislike sends isLike "0". Only friendId is stored, so the media fields keep
                // values from the last liked card.
                likeDislike("0",model.getFriendId(),model.getMomentId());
                for (int i=0;i<UserChatListFragment.arlDisMoments.size();i++)
                {
                    if (UserChatListFragment.arlDisMoments.get(i).getMomentId().equals(model.getMomentId()))
                    {
                        UserChatListFragment.arlDisMoments.remove(i);
                    }
                }
                Log.e("Swipeable Cards", "I dislike the card");
            }
        });

        // A tap opens VideoPlayActivity1 with the "VideoUrl" extra for video moments only; for
        // other types it just logs.
        global_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (model.getMoment_type().equals("video"))
                {
                    Intent i=new Intent(getContext(), VideoPlayActivity1.class);
                    i.putExtra("VideoUrl",model.getVideoUrl());
                    getContext().startActivity(i);
                }
                Log.e("Swipeable Cards", "Clicked");
            }
        });
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // friendId is set before the popup opens, so its chat, unmatch and report actions
                // target this card's friend.
                friendId=model.getFriendId();
                reportPopup(model.getFriend_first_name());
            }
        });

        return convertView;
    }

    /**
     * Builds a "like_unlike_moments" request whose "data" parameter is a JSON object holding
     * momentId, the stored userId, opp_userId and isLike. For example, liking moment "m5" from
     * friend "f9" sends momentId "m5", opp_userId "f9" and isLike "1".
     */
    private void likeDislike(String likeDislike,String opp_userId,String momentId) {
        pf = new Preferences(getContext());
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        params.put("api_request", "like_unlike_moments");
        try {
            jsonData.put("momentId", momentId);
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("opp_userId", opp_userId);
            jsonData.put("isLike", likeDislike);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonData.toString();
        params.put("data", data);
        // likeDislikeMoment posts the client and params fields, so they must be assigned above
        // before this call.
        likeDislikeMoment("like_unlike_moments");
    }

    /**
     * Puts the dialog and Screen "Moment" in the bundle. ChatActivity receives VideoUrl for video
     * moments and momentImg otherwise; both come from fields set in onLike.
     */
    public void startSingleChat(QBDialog dialog) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("dialog", dialog);
        bundle.putString("Screen","Moment");
        if (momentType.equals("video"))
        {
            ChatActivity.start(getContext(),bundle,VideoUrl);
        }
        else {
            ChatActivity.start(getContext(), bundle, momentImg);
        }
    }

    /**
     * Holds the single user found by createNewDalog; usersListToChatName builds the chat name from
     * it.
     */
    List<QBUser> qbUsers;
    QBDialog qbdialog;
    /**
     * Looks up the QuickBlox user whose external id is friendId and registers them with
     * UserChatListFragment. It then creates a private dialog named after them with their id as
     * occupant and opens the chat once the dialog exists. A failed lookup is only logged; a failed
     * dialog creation is shown in an alert.
     */
    private void createNewDalog() {
        Log.e("User Id", "Isss....."+friendId);
        QBUsers.getUserByExternalId(friendId, new QBEntityCallback<QBUser>() {

            @Override
            public void onSuccess(QBUser user, Bundle args) {
                Log.e("QB USER", "ISSSS  " + user);
                // The field qbUsers must hold the looked-up user before usersListToChatName runs,
                // because that method reads qbUsers.
                qbUsers = new ArrayList<QBUser>();
                qbUsers.add(user);

                UserChatListFragment.addDialogsUsers(qbUsers);

                QBDialog dialogToCreate = new QBDialog();
                dialogToCreate.setName(usersListToChatName());
                dialogToCreate.setType(QBDialogType.PRIVATE);
                dialogToCreate.setOccupantsIds(getUserIds(qbUsers));

                // The like notification is sent before, and independently of, dialog creation, so
                // it goes out even if createDialog fails.
                sendNotification(user);
                QBChatService.getInstance().getGroupChatManager().createDialog(dialogToCreate, new QBEntityCallback<QBDialog>() {
                    @Override
                    public void onSuccess(QBDialog dialog, Bundle args) {
                        qbdialog = dialog;
                        Log.e("QB USER", "QBDialog  " + dialog);
                        // The chat screen opens only when a non-null dialog comes back.
                        if (qbdialog != null) {
                            startSingleChat(qbdialog);
                        }
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setMessage("dialog creation errors: " + e.getMessage()).create().show();

                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {

                Log.e("QB USER", "onError  " + e.getMessage());
            }
        });
    }

    /**
     * Maps users to their QuickBlox ids in list order; an empty list gives an empty list.
     */
    public static ArrayList<Integer> getUserIds(List<QBUser> users) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (QBUser user : users) {
            ids.add(user.getId());
        }
        return ids;
    }

    /**
     * Fetches the recipient's appsettingsData custom objects whose login_user_id equals their
     * external id. For each one with moment_likes true, it sends a push to the recipient's
     * QuickBlox id, using the sender's stored first name in the message.
     */
    private void sendNotification(QBUser user) {
        JSONObject json = new JSONObject();
        try {
            json.put("message",pf.getString("first_name")+" liked your moment");
        } catch (Exception e) {
        }
        final Integer opponentID = user.getId();
        final StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
        userIds.add(opponentID);

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("login_user_id",user.getExternalId());

        QBCustomObjects.getObjects("appsettingsData", requestBuilder, new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                for (QBCustomObject qbCustomObject : customObjects) {
                    // One push is sent per matching record whose flag is true, so zero matching
                    // records means no push is sent.
                    if ((boolean) qbCustomObject.getFields().get("moment_likes"))
                    {
                        QBEvent qbEvent = new QBEvent();
                        qbEvent.setNotificationType(QBNotificationType.PUSH);
                        // The event is always created for the PRODUCTION push environment.
                        qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
                        qbEvent.setUserIds(userIds);
                        qbEvent.setMessage(pf.getString("first_name")+" liked your moment");
                        QBPushNotifications.createEvent(qbEvent, new QBEntityCallback<QBEvent>() {
                            @Override
                            public void onSuccess(QBEvent qbEvent, Bundle args) {
                                Log.e("PUSH ", "NOTIFICATION>>>   "+qbEvent.toString());
                            }

                            @Override
                            public void onError(QBResponseException errors) {
                                Log.e("PUSH ", "ONERROR>>>   "+errors.getMessage());
                            }
                        });

                    }
                }

            }

            @Override
            public void onError(QBResponseException errors) {
                Log.e("Get ", "QBCustomObject onError" + errors.getMessage());
            }
        });
    }

    /**
     * Joins the full names in qbUsers with ", " between them. For example, users "A" and "B" give
     * "A, B", a single user gives just that name, and an empty list gives "".
     */
    private String usersListToChatName() {
        String chatName = "";

        for (QBUser user : qbUsers) {
            chatName += chatName.equals("") ? "" : ", ";
            chatName += user.getFullName();
        }

        return chatName;
    }

    // report popup
    private void reportPopup(String fName) {
        // Guarantees pf for the actions started from this popup, which can be opened without any
        // like or dislike having run.
        if (pf == null) {
            pf = new Preferences(getContext());
        }
        rpDialog = new Dialog(getContext());
        rpDialog.getWindow();
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        rpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rpDialog.setContentView(R.layout.moment_more_dialog);
        rpDialog.getWindow().getAttributes().windowAnimations = R.style.popup;
        rpDialog.show();

        final RelativeLayout rlReport=(RelativeLayout)rpDialog.findViewById(R.id.rlReport);
        TextView txtLikeAndMSG=(TextView)rpDialog.findViewById(R.id.txtLikeAndMSG);
        TextView txtUnmatch=(TextView)rpDialog.findViewById(R.id.txtUnmatch);
        TextView txtReport=(TextView)rpDialog.findViewById(R.id.txtReport);

        Utils.setFont(rlReport,lRegular);
        // The menu labels include the friend's first name passed in from the card.
        txtLikeAndMSG.setText("Like Moment & Message "+fName);
        txtUnmatch.setText("Unmatch with "+fName);

        // Likes the top card through the container and then starts a chat with friendId. Any
        // exception here is swallowed, so a failure simply leaves the dialog open.
        txtLikeAndMSG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                MomentDetailActivity.mCardContainer.Like();
                createNewDalog();
                rpDialog.dismiss();
                }catch (Exception e){}
            }
        });

        txtUnmatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks backwards so that removing index i does not shift the entries not yet
                // visited. The same index is removed from the shared list and from this adapter.
                for (int i=UserChatListFragment.arlDisMoments.size()-1;i>=0;i--)
                {
                    if (UserChatListFragment.arlDisMoments.get(i).getFriendId().equals(friendId))
                    {
                        UserChatListFragment.arlDisMoments.remove(i);
                        remove(i);
                    }
                }
                // Refreshes the stack once, after all removals are done.
                notifyDataSetChanged();

                try {
                    rpDialog.dismiss();
                    client = new AsyncHttpClient();
                    params = new RequestParams();
                    jsonData = new JSONObject();

                    // Sends an "unmatch_user" request carrying userId and opp_userId in "data".
                    params.put("api_request", "unmatch_user");
                    try {
                        jsonData.put("userId", pf.getString("userId"));
                        jsonData.put("opp_userId", friendId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = jsonData.toString();
                    params.put("data", data);
                    likeDislikeMoment("unmatch_user");
                }catch (Exception e){}
            }
        });
        // Closes the menu first and then opens the reason picker, so only one dialog is shown at a
        // time.
        txtReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    rpDialog.dismiss();
                }catch (Exception e){}
                opentReportDialog();
            }
        });
    }

    /**
     * Shows report_dialog with fixed reasons. Each reason calls reportUser with its label and an
     * empty activity text, and "Other" moves on to otherReport for free text.
     */
    private void opentReportDialog()
    {
        rpDialog = new Dialog(getContext());
        rpDialog.getWindow();
        rpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rpDialog.setContentView(R.layout.report_dialog);
        rpDialog.getWindow().getAttributes().windowAnimations = R.style.popup;
        rpDialog.show();

        final RelativeLayout rlReport=(RelativeLayout)rpDialog.findViewById(R.id.rlReport);
        TextView txtTitle=(TextView)rpDialog.findViewById(R.id.txtTitle);
        TextView txtMessage=(TextView)rpDialog.findViewById(R.id.txtMessage);
        TextView txtPhoto=(TextView)rpDialog.findViewById(R.id.txtPhoto);
        TextView txtBehavior=(TextView)rpDialog.findViewById(R.id.txtBehavior);
        TextView txtSpam=(TextView)rpDialog.findViewById(R.id.txtSpam);
        TextView txtOther=(TextView)rpDialog.findViewById(R.id.txtOther);

        Utils.setFont(rlReport,lRegular);
        txtTitle.setTypeface(lBold);

        txtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportUser("Inappropriate message","");
            }
        });
        txtPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportUser("Inappropriate Photos","");
            }
        });
        txtBehavior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportUser("Bad offline Behavior","");
            }
        });
        txtSpam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportUser("Feels Like Spam","");
            }
        });
        txtOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otherReport();
            }
        });
    }

    /**
     * Replaces the reason dialog with a fresh report_dialog whose llReportOther section is made
     * visible. Unlike the other dialogs, no window animation is set here. The button sends "Other"
     * with the typed text.
     */
    private void otherReport() {
        try {
            rpDialog.dismiss();
        }catch (Exception e){}
        rpDialog = new Dialog(getContext());
        rpDialog.getWindow();
        rpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rpDialog.setContentView(R.layout.report_dialog);
        rpDialog.show();

        final LinearLayout llReportOther=(LinearLayout)rpDialog.findViewById(R.id.llReportOther);
        TextView txtOtherTitle=(TextView)rpDialog.findViewById(R.id.txtOtherTitle);
        llReportOther.setVisibility(View.VISIBLE);
        final EditText edReportMSG=(EditText)rpDialog.findViewById(R.id.edReportMSG);
        Button btnReport=(Button)rpDialog.findViewById(R.id.btnReport);

        Utils.setFont(llReportOther,lRegular);
        txtOtherTitle.setTypeface(lBold);

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the text at click time, so whatever is in the box when the button is
                // pressed is what gets sent.
                msg="";
                msg=edReportMSG.getText().toString();
                reportUser("Other",msg);
            }
        });
    }

    /**
     * The parameter msg hides the field of the same name. It becomes report_message and rpMsg
     * becomes activity_type; for example, the spam entry sends "Feels Like Spam" with an empty
     * activity_type.
     */
    private void reportUser(String msg,String rpMsg)
    {
        try{
            rpDialog.dismiss();
        }catch (Exception e){}

        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        params.put("api_request", "report_user");
        try {
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("opp_userId", friendId);
            jsonData.put("report_message", msg);
            jsonData.put("activity_type", rpMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonData.toString();
        params.put("data", data);
        Log.e("Report ", "User API  "+pf.getString("userId")+"   "+friendId+"  "+msg+"  "+rpMsg);
        // Passing "report_user" is what makes likeDislikeMoment show the success toast.
        likeDislikeMoment("report_user");
    }

    /**
     * Shared sender for every backend request in this adapter, not just likes. It adds the API id
     * and secret to the prepared params and posts them to API.BASE_URL; the response arrives later
     * through the handler.
     */
    private void likeDislikeMoment(final String api_request) {

        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Json responseString", "like ... " + response);
                try {
                    // A toast is shown only when result is "success" and the request was a report.
                    // Every other outcome, including a missing result key, is only logged.
                    if (response.getString("result").equals("success") && api_request.equals("report_user"))
                    {
                        Toast.makeText(getContext(),"Report successfully",Toast.LENGTH_SHORT).show();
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
                Log.e("Json responseString", "like ... " + responseString);
            }
        });
    }


    /**
     * Both fonts are loaded from assets again on every bind, and the dialogs reuse the latest
     * pair.
     */
    private void findViews(View v) {
        lBold= Typeface.createFromAsset(getContext().getAssets(),"fonts/Lato-Bold.ttf");
        lRegular= Typeface.createFromAsset(getContext().getAssets(),"fonts/Lato-Regular.ttf");

        txtPostTime=(TextView)v.findViewById(R.id.txtPostTime);
        txtFriendName=(TextView)v.findViewById(R.id.txtFriendName);
        imgMoment=(ImageView)v.findViewById(R.id.imgMoment);
        imgFriend=(ImageView)v.findViewById(R.id.imgFriend);
        imgPlay=(ImageView)v.findViewById(R.id.imgPlay);
        btnLike=(Button)v.findViewById(R.id.btnLike);
        btnFilter=(Button)v.findViewById(R.id.btnFilter);
        global_container=(RelativeLayout)v.findViewById(R.id.global_container);

        // Only the friend name gets the bold face on the card; the post time keeps its layout
        // style.
        txtFriendName.setTypeface(lBold);
    }

}
