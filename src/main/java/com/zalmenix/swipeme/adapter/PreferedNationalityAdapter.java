/*
 * Presents PreferedNationalityData entries as CheckedTextView rows and toggles their checked flags
 * when a row is clicked. The entry at index 0 is kept in sync as the "All" choice. The model list
 * holds the state: a click changes flags in the list and then calls notifyDataSetChanged, which
 * redraws every row from those flags. Rows are recycled through a ViewHolder stored in the view
 * tag.
 */
package com.zalmenix.swipeme.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.utils.PreferedNationalityData;

import java.util.List;

/**
 * Shows nationality choices as checkable rows. Index 0 acts as "All".
 */
public class PreferedNationalityAdapter extends BaseAdapter{
    Typeface lRegular;

    private Activity context;
    private final List<PreferedNationalityData> arr_nationality;
    /**
     * The list is stored without copying, so the selections made in the rows are written into the
     * caller's own list object.
     */
    public PreferedNationalityAdapter(Activity c, List<PreferedNationalityData> arl) {
        this.context = c;
        this.arr_nationality = arl;
        lRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return arr_nationality.size();
    }

    @Override
    public PreferedNationalityData getItem(int position) {
        return arr_nationality != null ? arr_nationality.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means any recycled row fits any position, since all rows share one
        // layout.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        final PreferedNationalityData nationality = getItem(position);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = vi.inflate(R.layout.prefered_choos_nationality_item, parent,false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.txtFriendName.setText(nationality.getNationality());
        holder.txtFriendName.setTypeface(lRegular);
        // The checked state is read from the model on every bind, so a recycled row never keeps
        // the previous item's check mark.
        holder.txtFriendName.setChecked(nationality.isChecked());
        holder.txtFriendName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The "All" row is detected by its displayed text, not by its position, so the
                // index 0 entry's label must be exactly "All". This branch only checks items and
                // never unchecks them. Because index 0 was just set, the inner test is always
                // true. Example: with [All, A, B, C] and only A checked, a click on All checks all
                // four.
                if(holder.txtFriendName.getText().equals("All"))
                {
                    arr_nationality.get(0).setChecked(true);
                    for(int i=1;i<arr_nationality.size();i++)
                    {
                        if(arr_nationality.get(0).isChecked()){
                            arr_nationality.get(i).setChecked(true); }
                    }
                }
                else {
                    // The clicked entry and its view are toggled together. "All" is then cleared,
                    // and it is only restored by the count below.
                    if(holder.txtFriendName.isChecked())
                    {
                        arr_nationality.get(position).setChecked(false);
                        holder.txtFriendName.setChecked(false);
                    }else{
                        arr_nationality.get(position).setChecked(true);
                        holder.txtFriendName.setChecked(true);
                    }
                    arr_nationality.get(0).setChecked(false);

                    // Counts the checked entries from index 1 onward. Example: with [All, A, B, C]
                    // and A and B checked, checking C gives a total of 3, which equals 4 minus 1,
                    // so All becomes checked again. Unchecking any one entry leaves All unchecked.
                    int totalCheck=0;
                    for(int i=1;i<arr_nationality.size();i++)
                    {
                        if(arr_nationality.get(i).isChecked()){
                            totalCheck++;
                        }
                    }

                    if(totalCheck==arr_nationality.size()-1)
                    {
                        arr_nationality.get(0).setChecked(true);
                    }
                }
                // This redraws every visible row, including the "All" row, from the flags just
                // changed in the list.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
    /**
     * Only the CheckedTextView is looked up; it carries both the label and the check state.
     */
    private ViewHolder createViewHolder(View v)
    {
        ViewHolder holder = new ViewHolder();
        holder.txtFriendName=(CheckedTextView)v.findViewById(R.id.txtFriendName);
        return holder;

    }
    private static class ViewHolder
    {
        public CheckedTextView txtFriendName;
    }
}
