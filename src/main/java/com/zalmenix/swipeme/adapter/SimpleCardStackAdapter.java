/*
 * Builds the swipeable card views and reacts to swipes on them. getCardView binds a "person" or
 * "advertise" CardModel into the recycled view's widgets and attaches a dismiss listener to the
 * model. A like or dislike on a person card posts a like_unlike_user request, and a like on an
 * advertise card opens its website. When the server reports a match, createNewDalog finds the
 * QuickBlox user, registers it with UserChatListFragment, creates a private dialog and may push a
 * notification, while the match overlay on IconPageIndicator shows both pictures. Widget, request
 * and friend fields are shared by all cards and overwritten on each call.
 */
package com.zalmenix.swipeme.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zalmenix.swipeme.activities.IconPageIndicator;
import com.zalmenix.swipeme.activities.UserDetailActivity;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.model.CardModel;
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
 * The widget fields point at the children of whichever view findViews bound last, not at a given
 * card; the swipe listeners read the model, not these fields.
 */
public final class SimpleCardStackAdapter extends CardStackAdapter {
	
	TextView txtAge, title, txtFlag, txtCity, txtMiles, txtMutual, txtComman;
	ImageView user;
	AsyncHttpClient client;
	RequestParams params;	
	JSONObject jsonData;		
	Preferences pf;	
	/**
	 * Null until the dialog-creation callback started by a match returns; btnSendMSG reads it at
	 * tap time.
	 */
	QBDialog qbdialog;
	
	String friendImg, friendName;	
	/**
	 * Overwritten by every person swipe; createNewDalog reads it to find the QuickBlox user.
	 */
	String friendId = "";
	RelativeLayout global_container;
	
	List<QBUser> qbUsers;
	LinearLayout llCommon, llUserDetail;
	Typeface lBold,lRegular;
	Context ctx;
	
	/**
	 * Maps users to their QuickBlox ids in list order; an empty list gives an empty list. Used as
	 * the occupants of a new dialog.
	 */
	public static ArrayList<Integer> getUserIds(List<QBUser> users){
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (QBUser user : users) {
            ids.add(user.getId());
        }
        return ids;
    }
	
	public SimpleCardStackAdapter(Context mContext) {
        super(mContext);
        pf = new Preferences(getContext());
    }
	
	 @Override
    public View getCardView(int position, final CardModel model, View convertView, ViewGroup parent) {
    	 
        // A supplied convertView is reused; inflating with attachToRoot false lets parent give
        // layout params without adding the view.
        if (convertView == null) {
           convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_view, parent, false);
            assert convertView != null;
        }
        
        try {
        	// Rebinds every widget field to this view's children, so the fields always match the
        	// card being bound now.
        	findViews(convertView);	   
        	
            // Hidden first so an advertise card drawn into a former person view doesn't keep the
            // common-interest row.
            llCommon.setVisibility(View.GONE);
	    	 // Only "person" and "advertise" are handled; any other type sets just the age, and a
	    	 // null type throws into the outer catch, returning the view unbound.
	    	 if(model.getType().equals("person")) {
	    		 title.setText(model.getFirstName() + ",");
	    		 llCommon.setVisibility(View.VISIBLE);	    		 
	    		 // Shows list sizes, e.g. three mutual interests give "3".
	    		 txtMutual.setText("" + model.getMutual_interest().size());
	    		 txtComman.setText("" + model.getCommon_connection().size());
	    		 // The stored "distanceUnit" picks the suffix: "mi" gives e.g. "5 Miles away", any
	    		 // other value "5 Kilometers away". The number is shown as stored, not converted.
	    		 txtMiles.setText(model.getDistance() + (pf.getString("distanceUnit").equals("mi") ? " Miles away" : " Kilometers away"));
	    		 txtCity.setText(model.getNationality());
	    		 
	    		 // Derives a drawable name, e.g. "New Zealand" becomes "new_zealand".
	    		 // getIdentifier returns 0 when no such drawable exists, and
	    		 // setBackgroundResource(0) removes the background.
	    		 String imgName = model.getNationality().replace(" ", "_").toLowerCase();
		    	   try{
		    	    	txtFlag.setBackgroundResource(getContext().getResources().getIdentifier(imgName, "drawable", getContext().getPackageName()));
		    	   }catch (Exception e) {
					e.printStackTrace();
				    }
		    	   
		    	try {
		    		// Only the first image is loaded, with img_user shown while it loads.
		    		if(model.getImages().size() != 0) {
		    			String image = model.getImages().get(0);		    				    			
					    Picasso.with(getContext())
						.load(image)						
						.placeholder(R.drawable.img_user)
						.into(user);
		    		}
		    	} catch (Exception ex){ }
		    	
	    	 } else if (model.getType().equals("advertise")){		 		    		 
	    		 // Advertise cards take their title from getName and their picture from
	    		 // getImageUrl.
	    		 title.setText(model.getName() + ",");
	    		 try {		    					    			
					    Picasso.with(getContext())
						.load(model.getImageUrl())						
						.placeholder(R.drawable.img_user)
						.into(user);
		    	} catch (Exception ex){ }
	    		
	    	 }               
            
            txtAge.setText(model.getAge());
                
            // The listener is stored on the model, so a later swipe uses this card's data even
            // after the view has been recycled for another card.
            model.setOnCardDismissedListener(new CardModel.OnCardDismissedListener() {
                @Override
                public void onLike() {                	
                    if(model.getType().equals("person")) { 
                    	// These shared fields are set before the request is sent, which takes its
                    	// own copy of them for the response handler. A card without images has none.
                    	friendImg = model.getImages().isEmpty() ? null : model.getImages().get(0);
	                	friendName = model.getFirstName();
	                	friendId = model.getUserId(); 	                	
	                    likeDislike("like", model.getUserId());
                	}else {
                		try {
	                		// An empty URL opens nothing; a null URL or a failing start is
	                		// swallowed by the catch.
	                		if(!model.getAdvt_website_url().equals("")) {
	                			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getAdvt_website_url()));	                			
							    getContext().startActivity(browserIntent);
	                		}
                		}catch (Exception e) { }
                	}
                    Log.e("Swipeable Cards", "I like the card" + position);
                }

                @Override
                public void onDislike() {
                    // Dislikes on advertise cards send nothing.
                    if(model.getType().equals("person")) {
                    	friendImg = model.getImages().isEmpty() ? null : model.getImages().get(0);
	                	friendName = model.getFirstName();
	                	friendId = model.getUserId(); 	                	
	                    likeDislike("unlike", model.getUserId());	
                	}                	
                    Log.e("Swipeable Cards", "I dislike the card");     
                }
            });
            
            global_container.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// The detail screen gets the model through the static Utils.modal, so it must
					// be set before the activity starts.
					Utils.modal = model;
					Intent i = new Intent(getContext(), UserDetailActivity.class);
					getContext().startActivity(i);
				}
			});
        	
        } catch (Exception ex) {}
        
        return convertView;
    }
	
	
	/**
	 * Builds a form with api_request and a "data" field holding JSON, e.g.
	 * {"userId":"12","opp_userId":"34","status":"like"}. It replaces client and params, which the
	 * no-argument overload then reads, so both must run back to back.
	 */
	private void likeDislike(String likeDislike, String opp_userId) {
        pf = new Preferences(getContext());
		client  = new AsyncHttpClient();
		params  = new RequestParams();
		jsonData = new JSONObject(); 
		
		params.put("api_request", "like_unlike_user");
		
		try {
			jsonData.put("userId", pf.getString("userId"));
			jsonData.put("opp_userId", opp_userId);
			jsonData.put("status", likeDislike);				
		} catch (JSONException e) { e.printStackTrace(); }
	    
		String data = jsonData.toString();				
		params.put("data", data);
	    
	    likeDislike();		
	}
	
	/**
	 * Marks the chat list loaded, moves the pager to page index 2 and sends a local
	 * "new-push-event" broadcast so its receivers refresh.
	 */
	public void startSingleChat(QBDialog dialog){
		UserChatListFragment.dataLoaded = true;
		
		IconPageIndicator.mPager.setCurrentItem(2);
		
		Intent intentNewPush = new Intent("new-push-event");
		intentNewPush.putExtra("message", "New Dialog Create");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentNewPush);
	}	
	
	/**
	 * Joins full names with ", ", e.g. users Ann and Bo give "Ann, Bo"; one user gives just that
	 * name. Needs qbUsers set first, as createNewDalog does.
	 */
	private String usersListToChatName() {
        String friendsNames = "";
        for (QBUser user : qbUsers) {
        	friendsNames += (friendsNames.equals("") ? "" : ", ") + user.getFullName();
        }
        return friendsNames;
    }
	
	private void likeDislike() {    
	    params.put("api_id", Constants.API_ID);
	    params.put("api_secret", Constants.API_SECRET);
	    // The person swiped for this request, as a later swipe replaces the shared fields.
	    final String img = friendImg, name = friendName, id = friendId;
	    
	    client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {

	        @Override
	        public void onStart() { } 
	        
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("Json responseString", "like ... "+response);
				
				try {
					// A match needs result "success" and data.isMatched "1"; any other value ends
					// quietly, and a missing key throws a JSONException that is only logged.
					String result = response.getString("result");
					if(result.equals("success")) {
						String isMatched =  response.getJSONObject("data").getString("isMatched");
						
						if(isMatched.equals("1")) {
							// Puts back the snapshot so createNewDalog and the overlay use this
							// request's person even if another swipe happened meanwhile.
							friendImg = img; friendName = name; friendId = id;
							// Runs asynchronously; qbdialog is filled in only when its
							// dialog-creation callback returns.
							createNewDalog();
							IconPageIndicator.llMatch.setVisibility(View.VISIBLE);
							
							try{														
								Picasso.with(getContext())
								.load(friendImg)
							    .transform(new RoundedTransformation(360, 0))
							    .fit()								
								.placeholder(R.drawable.plashholder_profile)
								.into(IconPageIndicator.imgFriend);
								
								// The user's own picture comes from the stored "profile_pic"; both
								// pictures are cropped round by RoundedTransformation and fitted
								// to their views.
								Picasso.with(getContext())
								.load(pf.getString("profile_pic"))
							    .transform(new RoundedTransformation(360, 0))
							    .fit()							
								.placeholder(R.drawable.plashholder_profile)
								.into(IconPageIndicator.imgUser);
						
							}catch (Exception e) { }
							
							// friendName was put back above to the person this request was for.
							IconPageIndicator.txtMatchText.setText("You And " + friendName + " Have liked each other.");
							// Listeners are replaced on each match, so the buttons act on the
							// latest one.
							IconPageIndicator.btnKeep.setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View arg0) {
									IconPageIndicator.llMatch.setVisibility(View.GONE);
								}
							});
							
							IconPageIndicator.btnSendMSG.setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View arg0) {
									startSingleChat(qbdialog);
									IconPageIndicator.llMatch.setVisibility(View.GONE);									
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				   
			@Override
			public void onFinish() { }
						
			@Override
			public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {					
				// Failure is only logged; the swipe is not sent again.
				Log.e("Json responseString", "like ... " + responseString);				
			}
		});		
	}  
	
	/**
	 * Finds the QuickBlox user whose external id equals friendId, then builds the dialog from that
	 * user.
	 */
	private void createNewDalog() {
    	Log.e("User Id", "Isss....." + friendId);
    	QBUsers.getUserByExternalId(friendId, new QBEntityCallback<QBUser>() {
			
			@Override
			public void onSuccess(QBUser qbUser, Bundle arg1) {
				Log.e("QB USER", "ISSSS  "+qbUser);			
				
		    	// A new one-element list replaces qbUsers; usersListToChatName and getUserIds read
		    	// it next.
		    	qbUsers = new ArrayList<QBUser>();
				qbUsers.add(qbUser);
				
				// The user is registered before the broadcast, so the refreshed chat list can
				// resolve its name.
				UserChatListFragment.addDialogsUsers(qbUsers);
				 
				Intent intentNewPush = new Intent("new-push-event");
				intentNewPush.putExtra("message", "New Dialog Create");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentNewPush);
				
				final QBDialog dialogToCreate = new QBDialog();
			    dialogToCreate.setName(usersListToChatName());
			    dialogToCreate.setType(QBDialogType.PRIVATE);
			    dialogToCreate.setOccupantsIds(getUserIds(qbUsers));		    
			    
			    // The notification is started before, and regardless of, the dialog-creation
			    // result.
			    sendNotification(qbUser);
			    
			    QBChatService.getInstance().getGroupChatManager(). createDialog(dialogToCreate, new QBEntityCallback<QBDialog>() {
					
					@Override
					public void onSuccess(QBDialog qbDialog, Bundle args) {
						qbdialog = qbDialog;
						Log.e("QB USER", "QBDialog  "+qbDialog);
					}
					
					@Override
					public void onError(QBResponseException error) {
						// The error is shown in an alert built from the adapter's context.
						AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				        dialog.setMessage("Dialog creation errors: " + error.getMessage()).create().show();
						
					}
				});
				
			}
			
			@Override
			public void onError(QBResponseException arg0) {
				Log.e("QB USER", "onError  "+arg0.getMessage());
			}
		});
    }
	
	/**
	 * Pushes only when the opponent's "appsettingsData" record, found by login_user_id equal to
	 * its external id, has new_matches true; each such record sends one push to the opponent's
	 * QuickBlox id.
	 */
	private void sendNotification(QBUser qbUser) {
    	
		JSONObject json = new JSONObject();
    	try {
			json.put("message", pf.getString("first_name") + " match with you.");			
		} catch (Exception e1) { }
    	
    	Integer opponentID = qbUser.getId();
        StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
        userIds.add(opponentID);
    	
    	QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("login_user_id", qbUser.getExternalId());
            
        QBCustomObjects.getObjects("appsettingsData", requestBuilder, new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
            	for(QBCustomObject qbCustomObject : customObjects) {
                	if((Boolean) qbCustomObject.getFields().get("new_matches")) {
                		QBEvent qbEvent = new QBEvent();
                		qbEvent.setNotificationType(QBNotificationType.PUSH);
                		qbEvent.setEnvironment(QBEnvironment.PRODUCTION);                		
                		qbEvent.setUserIds(userIds);
                		
                		qbEvent.setMessage(pf.getString("first_name") + " match with you.");
                		
                		QBPushNotifications.createEvent(qbEvent, new QBEntityCallback<QBEvent>() {
        					
        					@Override
        					public void onSuccess(QBEvent qbEvent, Bundle args) {
        						Log.e("PUSH ", "NOTIFICATION>>>   "+qbEvent.toString());
        					}			
        					
        					@Override
        					public void onError(QBResponseException error) {
        						Log.e("PUSH ", "ONERROR>>>   "+error.getMessage());		
        					}
        				});
                	}
                }
            
            }

            @Override
            public void onError(QBResponseException errors) {
            	Log.e("Get ", "QBCustomObject onError"+errors.getMessage());
                
            }        
        });
    }
    
    /**
     * Fonts are loaded from assets on every call. title gets bold after llUserDetail gets regular,
     * so if title lies inside it, bold wins.
     */
    private void findViews(View v) {
    	//initiate Font typface
        lBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Bold.ttf");
    	lRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
    	
    	txtAge = (TextView) v.findViewById(R.id.txtAge);    	
    	title = (TextView) v.findViewById(R.id.title);
    	txtMiles = (TextView) v.findViewById(R.id.txtMiles);
    	txtMutual = (TextView) v.findViewById(R.id.txtMutual);
    	txtComman = (TextView) v.findViewById(R.id.txtComman);
    	txtFlag = (TextView) v.findViewById(R.id.txtFlag);
    	txtCity = (TextView) v.findViewById(R.id.txtCity);
    	user = (ImageView) v.findViewById(R.id.image);    	
    	global_container = (RelativeLayout) v.findViewById(R.id.global_container);
    	llCommon = (LinearLayout) v.findViewById(R.id.llCommon);
    	llUserDetail =  (LinearLayout) v.findViewById(R.id.llUserDetail);
    	Utils.setFont(llUserDetail, lRegular);
    	title.setTypeface(lBold);
    }
}
