/*
 * Shows the signed-in user's activity feed as a list and opens a private QuickBlox chat with the
 * friend in a tapped row. Each onResume builds a fresh client and params holding the stored userId
 * and the "my_activity" request name. GetMyActivityOperation then adds the API credentials and
 * posts, and a successful response replaces arlMoments and sets a new adapter. A tap disables the
 * list, looks up the QuickBlox user by the row's friend_user_id, creates a PRIVATE dialog named
 * after that user and starts ChatActivity. Each of the three callbacks that end this chain
 * re-enables the list.
 */
package com.zalmenix.swipeme.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.adapter.MyActivityAdapter;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.MyActivityData;
import com.zalmenix.swipeme.utils.Preferences;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityFragment extends Fragment implements View.OnClickListener {

    ListView lstActivity;

    //api setup
    AsyncHttpClient client;
    /**
     * Begun in onResume and completed in GetMyActivityOperation, so it must be created in onResume
     * before that method puts into it.
     */
    RequestParams params;
    JSONObject jsonData;

    Typeface lBold, lRegular;
    Dialog dialog;

    Preferences pf;
    /**
     * Row data behind the list. Click positions index into it, and this matches the rows because
     * each adapter is built from this same list.
     */
    ArrayList<MyActivityData> arlMoments;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_fragment, null);
        findviews(view);

        // Created here because onResume reads the stored userId from it, and onCreateView runs
        // before onResume.
        pf = new Preferences(getActivity());

        // Stays empty until the first successful response replaces it, so no rows exist before
        // then.
        arlMoments = new ArrayList<MyActivityData>();

        lstActivity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Blocks further taps while the user lookup and dialog creation run; the callbacks
                // in createNewDalog turn it back on.
                lstActivity.setEnabled(false);
                createNewDalog(arlMoments.get(pos).getFriend_user_id());
            }
        });
        return view;
    }

    // method to get my activity data
    private void GetMyActivityOperation() {
        // Completes the params that onResume began with api_request and data, so this must run
        // after that setup.
        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);

        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Json 2332132132132132", "like onSuccess... " + response);
                try {
                    // Only a "success" result rebuilds the list; any other value keeps the
                    // previous rows, and a missing "result" key throws into the catch below.
                    if (response.getString("result").equals("success")) {
                        // A new list rather than a cleared one, so the current adapter keeps its
                        // old rows until the new adapter replaces it two steps later.
                        arlMoments = new ArrayList<MyActivityData>();
                        JSONArray data = response.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject c = data.getJSONObject(i);
                            MyActivityData md = new MyActivityData();
                            // optString yields "" for missing keys, so an incomplete entry is
                            // still added as a row.
                            md.setUserImage(c.optString("profile_pic_url"));
                            md.setMomentImage(c.optString("moment_pic_url"));
                            md.setTime(c.optString("time"));
                            md.setName(c.optString("friend_name"));
                            md.setFriend_user_id(c.optString("friend_user_id"));
                            arlMoments.add(md);
                        }
                        MyActivityAdapter mAdapter = new MyActivityAdapter(getActivity(), arlMoments);
                        lstActivity.setAdapter(mAdapter);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Json responseString", "like onFailure... " + responseString);
            }
        });
    }

    private void findviews(View v) {
        //listview
        lstActivity = (ListView) v.findViewById(R.id.lstActivity);
        lstActivity.setDivider(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }


    // method to create a dialog in qb
    List<QBUser> qbUsers;

    private void createNewDalog(String userId) {
        Log.e("User Id", "Isss....." + userId);
        // The friend_user_id from the feed is passed as the QuickBlox external id; both callbacks
        // run later, after this method returns.
        QBUsers.getUserByExternalId(userId, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle args) {

                Log.e("QB USER", "ISSSS  " + user);

                // The field qbUsers is overwritten on each lookup; usersListToChatName reads it, so it
                // must be set before the name is built.
                qbUsers = new ArrayList<>();
                qbUsers.add(user);

                UserChatListFragment.addDialogsUsers(qbUsers);

                // create a new dialog
                QBDialog dialogToCreate = new QBDialog();
                dialogToCreate.setName(usersListToChatName());
                // PRIVATE type with occupants built from qbUsers, which here holds only the
                // looked-up user.
                dialogToCreate.setType(QBDialogType.PRIVATE);
                dialogToCreate.setOccupantsIds(getUserIds(qbUsers));

                // create a new dialog
                QBChatService.getInstance().getGroupChatManager().createDialog(dialogToCreate, new QBEntityCallback<QBDialog>() {
                    @Override
                    public void onSuccess(QBDialog dialog, Bundle args) {

                              startSingleChat(dialog);
                        // Runs after ChatActivity is started, so the list is usable again on
                        // return.
                        lstActivity.setEnabled(true);

                        Log.e("QB USER", "QBDialog  " + dialog);
                    }

                    @Override
                    public void onError(QBResponseException e) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        lstActivity.setEnabled(true);
                        // Shows the QuickBlox error text in an alert; the list was re-enabled just
                        // before.
                        dialog.setMessage("Dialog creation errors: " + e.getMessage()).create().show();

                    }

                });
            }

            // When the user lookup fails the list is re-enabled too, so rows can be tapped again.
            @Override
            public void onError(QBResponseException e) {
                Log.e("QB USER", "onError  " + e.getMessage());
                lstActivity.setEnabled(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fresh objects on each resume, so values from an earlier request don't carry over; data
        // becomes a JSON string such as {"userId":"42"}.
        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();

        params.put("api_request", "my_activity");
        try {
            jsonData.put("userId", pf.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonData.toString();
        params.put("data", data);
        GetMyActivityOperation();
    }

    /**
     * Passes the created dialog, serialized in a bundle with a "Screen" marker, to
     * ChatActivity.start.
     */
    public void startSingleChat(QBDialog dialog) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("dialog", dialog);
        bundle.putString("Screen", "Welcom");
        ChatActivity.start(getActivity(), bundle, "");


    }

    /**
     * Maps each user to its QuickBlox id in list order; an empty list gives an empty result.
     */
    public static ArrayList<Integer> getUserIds(List<QBUser> users) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (QBUser user : users) {
            ids.add(user.getId());
        }
        return ids;
    }

    /**
     * Joins full names with ", ", for example "A" and "B" give "A, B"; an empty qbUsers gives "".
     */
    private String usersListToChatName() {
        String chatName = "";
        for (QBUser user : qbUsers) {
            chatName = (chatName.equals("") ? "" : chatName + ", ") + user.getFullName();
        }
        return chatName;
    }






}
