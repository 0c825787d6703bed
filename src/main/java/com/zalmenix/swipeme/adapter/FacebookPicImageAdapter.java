/*
 * Shows a grid of photos from a list of image addresses. Each cell is a square one third of the
 * screen wide, and Picasso fills it, showing a user placeholder until the photo loads. getView
 * creates a ViewHolder for new cells, sizing the image once at that point, and reuses the holder
 * for recycled cells.
 */
package com.zalmenix.swipeme.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;

import java.util.ArrayList;

public class FacebookPicImageAdapter extends BaseAdapter {
    private Context mContext;
    ArrayList<String> arlMoments;
    Typeface lBold, lRegular;

    public Integer[] mThumbIds = {};

    /**
     * The Context must be an Activity, because createViewHolder casts it to read the display
     * width.
     */
    public FacebookPicImageAdapter(Context c, ArrayList<String> arlMoments) {
        mContext = c;
        this.arlMoments = arlMoments;
    }

    public int getCount() {
        return arlMoments.size();
    }

    public String getItem(int position) {
        return arlMoments.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0, so ids do not tell items apart.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {

            convertView = vi.inflate(R.layout.facebook_pic_image_item, parent, false);

            holder = createViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both typefaces are reloaded from assets on every bind and kept in fields.
        lBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Bold.ttf");
        lRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");

        String md = getItem(position);

        try {

            // The placeholder stays visible until the photo loads, and it remains if the load
            // fails or the address is empty.
            Picasso.with(mContext).load(TextUtils.isEmpty(md) ? null : md)
                    .placeholder(R.drawable.img_user).fit()
                    .into(holder.imgAlbumPhots);
        } catch (Exception ex) {

        }
        return convertView;
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        holder.imgAlbumPhots = (ImageView) v.findViewById(R.id.imgAlbumPhots);

        // The cell size comes from the full display width. For example, a screen 1080 pixels wide
        // gives 360 by 360 pixels, and because integer division drops the remainder, 1000 pixels
        // gives 333.
        holder.imgAlbumPhots.getLayoutParams().height = width / 3;
        holder.imgAlbumPhots.getLayoutParams().width = width / 3;
        return holder;
    }

    public class ViewHolder {
        ImageView imgAlbumPhots;
    }
}
