/*
 * Shows the caller's list of strings directly, without copying it, so changes to the list appear
 * after notifyDataSetChanged.
 */
package com.zalmenix.swipeme.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmenix.swipeme.R;

import java.util.ArrayList;

/**
 * One plain row per entry of the nationality and religion pickers, in the list's order.
 */
public class NationalityAdapter extends BaseAdapter {

    Activity ac;
    ArrayList<String> items;
    LayoutInflater inflater;
    Typeface lRegular;

    public NationalityAdapter(Activity context, ArrayList<String> items) {
        ac = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        // The font is loaded once per adapter, not once per row.
        lRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and a row is inflated only when none is given. The text and
        // the font are set on every call because a recycled row still shows its previous entry.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nationality_item, parent, false);
        }
        TextView txtNationality = (TextView) convertView.findViewById(R.id.txtNationality);
        txtNationality.setTypeface(lRegular);
        txtNationality.setText(items.get(position));
        return convertView;
    }
}
