/*
 * Feeds a grid from a list of ready-made bitmaps, one per cell, keeping each cell's ImageView in a
 * ViewHolder created at inflation so that rebinding only swaps the bitmap. The constructor also
 * records the display height in pixels in a static field.
 */
package com.zalmenix.swipeme.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalmenix.swipeme.R;

import java.util.ArrayList;

public class ImageFilterAdapter extends BaseAdapter {
    private Activity mContext;
    ArrayList<Bitmap> originBitmap;
    LayoutInflater inflater;
    Typeface lBold, lRegular;
    /**
     * Static, so every instance shares one value, and each newly constructed adapter overwrites it
     * with the current display height.
     */
    static int screenHeight;

    public ImageFilterAdapter(Activity c, ArrayList<Bitmap> filter) {
        mContext = c;
        originBitmap = filter;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
    }

    public int getCount() {
        return originBitmap.size();
    }

    public Bitmap getItem(int position) {
        return originBitmap.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

     @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            View view = inflater.inflate(R.layout.grid_item, parent, false);
            vh = ViewHolder.create(view);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.imgFilter.setImageBitmap(getItem(position));

        // Returns the holder's root instead of convertView. For a recycled row that root is the
        // same recycled view, and for a new row it is the freshly inflated one.
        return vh.rootView;
    }


    private static class ViewHolder {
        public final View rootView;
        public final ImageView imgFilter;

        private ViewHolder(View rootView, ImageView imgFilter) {
            this.rootView = rootView;
            this.imgFilter = imgFilter;
        }

        /**
         * Finds the image view once at inflation, so later binds skip the lookup.
         */
        public static ViewHolder create(View rootView) {
            ImageView imgFilter = (ImageView) rootView.findViewById(R.id.imgFilter);
            return new ViewHolder(rootView, imgFilter);
        }

    }
}
