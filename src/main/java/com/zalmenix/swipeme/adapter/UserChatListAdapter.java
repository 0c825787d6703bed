/*
 * Backs a list of chat dialogs and lets it be searched. Each row shows the opponent's name and
 * picture from UserChatListFragment's user map, the last message, and an unread badge taken from
 * the stored "qbunreadmsg" list. dataSource holds what is shown and dummy the full list given to
 * the constructor. ValueFilter picks dialogs from dummy by opponent name or, failing that, by
 * message text in UserChatListFragment.qbchatmessage, and publishResults swaps dataSource for the
 * result.
 */
package com.zalmenix.swipeme.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.RoundedTransformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserChatListAdapter extends BaseAdapter implements Filterable{
    
    /**
     * Starts as the same list object as dummy, so outside changes to that list show in both until
     * a filter result replaces dataSource.
     */
    private List<QBDialog> dataSource;
    private LayoutInflater inflater;
    Activity ac;
    Preferences pf;
  
    ArrayList<String> arr_unRead;
    
    Typeface lBold,lRegular;
    private ValueFilter valueFilter;
    private List<QBDialog> dummy;    
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        public void onChanged() {
            super.onChanged();
        }
       
        public void onInvalidated() {
            super.onInvalidated();
        }
    };
    
    public List<QBDialog> getDataSource() {
		return dataSource;
	}
	
	public List<QBDialog> getDummy() {
		return dummy;
	}

	public UserChatListAdapter(List<QBDialog> dataSource, Activity context) {
		super();
		this.dataSource = dataSource;
		this.dummy = dataSource;
		this.inflater = LayoutInflater.from(context);
		this.ac = context;
		pf = new Preferences(ac);
		registerDataSetObserver(mDataSetObserver);
		arr_unRead = new ArrayList<String>();		
	}
    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when filtering changes the list.
        return position;
    }

    @Override
    public QBDialog getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }
    
    private static class ViewHolder{
    	TextView txtUserName;
    	TextView lastMessage;
    	TextView txtUnread;
    	ImageView imgUser;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	ViewHolder holder;
        if (view == null) {
            // Fonts are loaded only when a new row is inflated and kept in shared fields; recycled
            // rows reuse them.
            view = inflater.inflate(R.layout.user_chat_list_item, null);
            holder = new ViewHolder();
			lBold = Typeface.createFromAsset(ac.getAssets(), "fonts/Lato-Bold.ttf");
        	lRegular = Typeface.createFromAsset(ac.getAssets(), "fonts/Lato-Regular.ttf");
        	holder.txtUserName = (TextView) view.findViewById(R.id.txtUserName);
            holder.lastMessage = (TextView) view.findViewById(R.id.lastMessage);
            holder.txtUnread = (TextView) view.findViewById(R.id.txtUnread);
            holder.imgUser = (ImageView) view.findViewById(R.id.imgUser);
            view.setTag(holder);
        } else {
			holder = (ViewHolder) view.getTag();
		}
        
        holder.txtUserName.setTypeface(lBold);
        holder.lastMessage.setTypeface(lRegular);
        holder.txtUnread.setTypeface(lRegular);
        
        QBUser user = null;
        QBDialog dialog = null;
        // If the lookup fails, user stays null. The row then shows no name and the placeholder
        // picture, not a recycled row's.
        try {
        	 dialog = getItem(position);            
            Integer opponentID = UserChatListFragment.getOpponentIDForPrivateDialog(dialog);             
            user = UserChatListFragment.getDialogsUsers().get(opponentID);
        }catch (Exception e) { }
                  
        
        try {
			   Picasso.with(ac)
			  .load(user == null ? null : user.getCustomData())
			  .transform(new RoundedTransformation(360, 0))
			  .fit()
			  .placeholder(R.drawable.plashholder_profile)
			  .into(holder.imgUser);
        } catch(Exception e) {}
        
        if(user !=  null) {	  		        	  
        	holder.txtUserName.setText(user.getFullName());    
        } else {
        	holder.txtUserName.setText("");
        }
        
        holder.txtUnread.setVisibility(View.GONE);
        // Apply stored unread counts to this dialog
    	try {
    	  // Each entry is a JSON string such as {"DialogID":"a1","UnreadCount":2}; every match
    	  // writes its count into the dialog object, so a later duplicate entry wins and the count
    	  // stays on the dialog.
    	  List<String> array = pf.getListString("qbunreadmsg");			    
		  for (String unReadMSG : array) {
			  JSONObject unread = new JSONObject(unReadMSG);
			  if(unread.optString("DialogID").equals(dialog.getDialogId())) {
			   	   dialog.setUnreadMessageCount(unread.optInt("UnreadCount"));							  				  
			    }
		    }	    
		} catch (Exception e) { }
    	
    	// A count of 0 hides the badge; a count of 2 shows "2".
    	if( dialog.getUnreadMessageCount() != 0 ) {	        		
    		holder.txtUnread.setVisibility(View.VISIBLE);
    		holder.txtUnread.setText(""+dialog.getUnreadMessageCount());
    	} else {
    		holder.txtUnread.setVisibility(View.GONE);
    	}
        
        try {
        	// A last message that contains the image base URL is shown as "Liked Moment" instead
        	// of the URL. A dialog without a last message shows none.
        	if(dialog.getLastMessage() != null && dialog.getLastMessage().contains(API.BASE_IMAGE_URL)) {
        		holder.lastMessage.setText("Liked Moment");
        	}else{
        		holder.lastMessage.setText(dialog.getLastMessage());
        	}
        } catch (Exception e) {}        
        
        return view;
    }

    @Override
	public Filter getFilter() {
		 // Created once and reused for every search.
		 if (valueFilter == null) {
		 valueFilter = new ValueFilter();
		 }
		 return valueFilter;
	}

	private class ValueFilter extends Filter {
		 
		 @SuppressWarnings("unchecked")
		@Override
		 protected FilterResults performFiltering(CharSequence constraint) {
		 
		 FilterResults results = new FilterResults();
		 // A null or empty search restores the whole list in dummy.
		 if (constraint != null && constraint.length() > 0) {
			List<QBDialog>  filterList = new ArrayList<QBDialog>();
		 for (int i = 0; i < dummy.size(); i++) {			 
			 
			 
				QBDialog dialog = dummy.get(i);
	             Integer opponentID = UserChatListFragment.getOpponentIDForPrivateDialog( dialog);
	             QBUser  user =  UserChatListFragment.getDialogsUsers().get(opponentID);
			 // Case-insensitive substring match, e.g. "an" matches "Ann" since both sides are
			 // uppercased. Dialogs with no known user or a non-matching name fall to the message
			 // search.
			 if (user != null && user.getFullName().toUpperCase().contains(constraint.toString().toUpperCase())) {
				 if (filterList.size() != 0) {
					 for (int j = 0; j < filterList.size(); j++) {
						 if (!filterList.get(j).getDialogId().equals(dummy.get(i).getDialogId())) {
							 QBDialog contacts = dummy.get(i);
							 filterList.add(contacts);
							 break;
						 }
					 }
					} else {
						QBDialog contacts = dummy.get(i);
					 filterList.add(contacts);
					}
				}
			 else {
				 // A message list belongs to this dialog when its first message has the same
				 // dialog id; the first body containing the search text adds the dialog and the
				 // break stops scanning that list.
				 for (int j = 0; j < UserChatListFragment.qbchatmessage.size(); j++) {
					 ArrayList<QBChatMessage> msgs = UserChatListFragment.qbchatmessage.get(j);
					 if (msgs.get(0).getDialogId().equals(dummy.get(i).getDialogId()))
					 
						 for (int k = 0; k < msgs.size(); k++) {
							 if (msgs.get(k).getBody().toUpperCase().contains(constraint.toString().toUpperCase())) {
								 if (filterList.size() != 0) {
									 for (int l = 0; l < filterList.size(); l++) {
										 if (!filterList.get(l).getDialogId().equals(msgs.get(k).getDialogId())) {
											 QBDialog contacts = dummy.get(i);
											 filterList.add(contacts);
											 break;
										 }
									 }
									} else {
										QBDialog contacts = dummy.get(i);
									 filterList.add(contacts);
									}
								 
								 break;
							 }
						 }
				 }
				
			 }
		 }
		 results.count = filterList.size();
		 results.values = filterList;
		 } else {
		 results.count = dummy.size();
		 results.values = dummy;
		 }
		 return results;
		 }
		 
		 @SuppressWarnings("unchecked")
		@Override
		 protected void publishResults(CharSequence constraint, FilterResults results) {
			 // The filtered list becomes the shown list, and notifyDataSetChanged redraws the rows
			 // from it.
			 dataSource = (ArrayList<QBDialog>) results.values;
			 notifyDataSetChanged();
		 }
		}
    
    
}
