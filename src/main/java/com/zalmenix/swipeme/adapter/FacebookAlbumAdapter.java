/*
 * Lists Facebook albums as rows that show the album name in Lato Bold, a photo count in Lato
 * Regular and a rounded cover image loaded with Picasso. getView inflates a row and caches a
 * ViewHolder for it when there is nothing to recycle, and reuses the cached holder for recycled
 * rows. Each row's data is read by position from the list passed to the constructor.
 */
package com.zalmenix.swipeme.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.utils.FacebookAlbumData;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.RoundedTransformation;

import java.util.ArrayList;
import java.util.List;

public class FacebookAlbumAdapter extends BaseAdapter {

    /**
     * Kept by reference; getDataSource returns this same list, so changes made through it show
     * after the next notifyDataSetChanged.
     */
    private List<FacebookAlbumData> dataSource;
    private LayoutInflater inflater;
    Activity ac;
    Typeface lBold, lRegular;
    Preferences pf;
    ArrayList<String> arr_unRead;

    public FacebookAlbumAdapter(List<FacebookAlbumData> dataSource, Activity ctx) {
        this.dataSource = dataSource;
        inflater = LayoutInflater.from(ctx);
        ac = ctx;
        pf = new Preferences(ac);
        arr_unRead = new ArrayList<String>();
    }

    public List<FacebookAlbumData> getDataSource() {
        return dataSource;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public FacebookAlbumData getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.facebook_album_item, null);
            holder = new ViewHolder();

            // The typefaces are loaded only when a row is inflated, but they are stored in adapter
            // fields, so rows bound through a recycled view use the fonts from the most recent
            // inflation.
            lBold = Typeface.createFromAsset(ac.getAssets(),
                    "fonts/Lato-Bold.ttf");

            lRegular = Typeface.createFromAsset(ac.getAssets(),
                    "fonts/Lato-Regular.ttf");

            holder.txtAlbumName = (TextView) convertView.findViewById(R.id.txtAlbumName);
            holder.txtAlbumCount = (TextView) convertView.findViewById(R.id.txtAlbumCount);
            holder.imgAlbumImage = (ImageView) convertView.findViewById(R.id.imgAlbumImage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.txtAlbumName.setTypeface(lBold);
        holder.txtAlbumCount.setTypeface(lRegular);
        FacebookAlbumData Data = getItem(position);


        holder.txtAlbumName.setText(Data.getName());
        // The count is joined to a fixed suffix; for example, a count of 12 reads "12 photos".
        holder.txtAlbumCount.setText(Data.getCount() + " photos");
        // Image load failures are swallowed, so the name and count still show. An album without a
        // cover address clears the row's image.
        try {

            Picasso.with(ac).load(TextUtils.isEmpty(Data.getImage()) ? null : Data.getImage())
                    .transform(new RoundedTransformation(30, 0)).fit()
                    .into(holder.imgAlbumImage);

        } catch (Exception e) {

        }

        return convertView;
    }

    private static class ViewHolder {
        TextView txtAlbumName, txtAlbumCount;
        ImageView imgAlbumImage;
    }
}
