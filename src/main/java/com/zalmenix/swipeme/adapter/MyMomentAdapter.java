/*
 * Binds MyMomentsData entries to rows built from my_moments_item. Each row shows the moment image,
 * the total like count, and a play icon for video moments that opens VideoPlayActivity1 with the
 * moment's video URL. The inflater and both fonts are created once in the constructor and reused
 * for every row. Rows are recycled through a ViewHolder kept in the view's tag: getView builds a
 * holder for new rows and reads it back for recycled ones, so every convertView must come from
 * this adapter.
 */
package com.zalmenix.swipeme.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.VideoPlayActivity1;
import com.zalmenix.swipeme.utils.MyMomentsData;

import java.util.ArrayList;

public class MyMomentAdapter extends BaseAdapter {
    private Context mContext;
    public Integer[] mThumbIds = new Integer[] {};
    ArrayList<MyMomentsData> arlMoments;
    Typeface lBold,lRegular;
    LayoutInflater mInflater;

    /**
     * The list is kept by reference, and the fonts are loaded here once rather than per row.
     */
    public MyMomentAdapter(Context c, ArrayList<MyMomentsData> myMomentsData) {
        mContext = c;
        arlMoments=myMomentsData;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");

    }

    @Override
    public int getCount() {
        return arlMoments.size();
    }

    @Override
    public MyMomentsData getItem(int position) {
        return arlMoments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        // A new row is inflated against the parent with attachToRoot false, so the parent's layout
        // params apply while the AdapterView itself adds the view. The cast requires the layout's
        // root to be a LinearLayout.
        if (convertView == null) {
            View view = mInflater.inflate(R.layout.my_moments_item, parent, false);
        vh = ViewHolder.create((LinearLayout)view);
            view.setTag(vh);
        } else {
            // This relies on the tag set above, which makes a recycled row's holder available
            // without new lookups.
            vh = (ViewHolder) convertView.getTag();
        }

        vh.txtTotalLike.setTypeface(lRegular);

        final MyMomentsData md = getItem(position);
        vh.txtTotalLike.setText(md.getTotal_likes());

        // An image load failure is ignored and the placeholder or the previous image stays. A moment
        // without an image path shows the placeholder.
        try {
            Picasso.with(mContext)
                    .load(TextUtils.isEmpty(md.getImage()) ? null : md.getImage())
                    .placeholder(R.drawable.img_user)
                    .into(vh.imgMoments);
        }catch (Exception e){}
        // The comparison is exact and case-sensitive, and it sits outside the try, so a null
        // moment type throws here. Visibility is set in both branches because a recycled row may
        // still carry the previous item's state.
        if(md.getMoment_type().equals("video"))
        {
            vh.imgPlay.setVisibility(View.VISIBLE);
        }else {
            vh.imgPlay.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind and captures this position's md. Clicking
        // therefore opens this item's video, not one from an item that used the recycled row
        // earlier. A GONE icon receives no clicks.
        vh.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(mContext, VideoPlayActivity1.class);
                i.putExtra("VideoUrl",md.getVideoUrl());
                mContext.startActivity(i);
            }
        });


        // rootView is the tagged row itself, so for a recycled row this is the same object as
        // convertView.
        return vh.rootView;
    }
    private static class ViewHolder {
        public final LinearLayout rootView;
        public final ImageView imgMoments;
        public final ImageView imgPlay;
        public final TextView txtLike;
        public final TextView txtTotalLike;

        private ViewHolder(LinearLayout rootView, ImageView imgMoments, ImageView imgPlay, TextView txtLike, TextView txtTotalLike) {
            this.rootView = rootView;
            this.imgMoments = imgMoments;
            this.imgPlay = imgPlay;
            this.txtLike = txtLike;
            this.txtTotalLike = txtTotalLike;
        }

        /**
         * Runs the findViewById lookups once per inflated row; getView then reuses the fields.
         */
        public static ViewHolder create(LinearLayout rootView) {
            ImageView imgMoments = (ImageView) rootView.findViewById(R.id.imgMoments);
            ImageView imgPlay = (ImageView) rootView.findViewById(R.id.imgPlay);
            TextView txtLike = (TextView) rootView.findViewById(R.id.txtLike);
            TextView txtTotalLike = (TextView) rootView.findViewById(R.id.txtTotalLike);
            return new ViewHolder(rootView, imgMoments, imgPlay, txtLike, txtTotalLike);
        }
    }
}
