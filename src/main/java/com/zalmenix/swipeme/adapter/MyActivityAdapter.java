/*
 * Binds a list of MyActivityData entries to rows built from the my_activity_list_item layout.
 * getView reuses the row it is handed, or inflates a new one, then looks up the row's text and
 * image views and applies Lato fonts. It fills in the time and name text and asks Picasso to load
 * the user picture and the moment picture through RoundedTransformation, with 360 and 30
 * respectively. The adapter keeps the caller's list by reference, so the row count and contents
 * follow that list directly.
 */
package com.zalmenix.swipeme.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.utils.MyActivityData;
import com.zalmenix.swipeme.utils.RoundedTransformation;

import java.util.ArrayList;

public class MyActivityAdapter extends BaseAdapter{
    private Context mContext;
    public Integer[] mThumbIds = new Integer[] {};
    ArrayList<MyActivityData> arlMoments;
    Typeface lBold,lRegular;


    /**
     * The list is stored as given, not copied, so later changes to it by the caller change what
     * getCount and getItem return.
     */
    public MyActivityAdapter(Context c, ArrayList<MyActivityData> myMomentsData) {
        mContext = c;
        arlMoments=myMomentsData;
    }

    @Override
    public int getCount() {
        return arlMoments.size();
    }

    @Override
    public MyActivityData getItem(int position) {
        // The position must lie between 0 and size minus 1, or ArrayList throws
        // IndexOutOfBoundsException.
        return arlMoments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid = convertView;
        // A new Holder is built on every call and never stored on the row, so the findViewById
        // lookups below run again for each bind, even for a recycled row.
        Holder holder = new Holder();
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (grid == null) {
            grid = inflater.inflate(R.layout.my_activity_list_item, null);
        }
        // Both typefaces are created from assets on every getView call, not once per adapter.
        lBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        MyActivityData md = getItem(position);

        holder.txtUserName=(TextView)grid.findViewById(R.id.txtUserName);
        holder.txtTime=(TextView)grid.findViewById(R.id.txtTime);
        holder.lastMessage=(TextView)grid.findViewById(R.id.lastMessage);
        holder.txtUserName.setTypeface(lBold);
        holder.txtTime.setTypeface(lRegular);
        holder.lastMessage.setTypeface(lRegular);
        holder.imgMoment=(ImageView)grid.findViewById(R.id.imgMoment);
        holder.imgUser=(ImageView)grid.findViewById(R.id.imgUser);

        holder.txtTime.setText(md.getTime());
        holder.txtUserName.setText(md.getName());

        try {
            // A non-empty path is loaded from that path; an empty one loads the placeholder
            // drawable itself, so it still passes through the same rounding. A null path makes
            // isEmpty throw, and the empty catch then leaves whatever image the recycled row
            // already showed.
            if(!md.getUserImage().isEmpty()){
                Picasso.with(mContext)
                        .load(md.getUserImage())
                        .transform(new RoundedTransformation(360, 0))
                        .fit()
                        .placeholder(R.drawable.plashholder_profile)
                        .into(holder.imgUser);
            }else {
                Picasso.with(mContext)
                        .load(R.drawable.plashholder_profile)
                        .transform(new RoundedTransformation(360, 0))
                        .fit()
                        .placeholder(R.drawable.plashholder_profile)
                        .into(holder.imgUser);
            }

        }catch (Exception e){}
        try {
            // Same pattern as the user picture, but with img_user as the fallback and 30 as the
            // rounding argument.
            if(!md.getMomentImage().isEmpty()){
                Picasso.with(mContext)
                        .load(md.getMomentImage())
                        .transform(new RoundedTransformation(30, 0))
                        .fit()
                        .placeholder(R.drawable.img_user)
                        .into(holder.imgMoment);
            }else {
                Picasso.with(mContext)
                        .load(R.drawable.img_user)
                        .transform(new RoundedTransformation(30, 0))
                        .fit()
                        .placeholder(R.drawable.img_user)
                        .into(holder.imgMoment);
            }

        }catch (Exception e){}


        return grid;
    }

    /**
     * Holds the view references for one row, filled in by getView.
     */
    public class Holder {
        TextView txtUserName,txtTime,lastMessage;
        ImageView imgUser,imgMoment;


    }
}
