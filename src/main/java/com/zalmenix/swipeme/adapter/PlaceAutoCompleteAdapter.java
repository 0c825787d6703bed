package com.zalmenix.swipeme.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Place suggestions for a hometown field. Made with the field's current text, it becomes the
 * field's adapter (suggestions from the first character) and asks the place service for the names
 * that contain the text; picking a suggestion fills the field with it.
 * The service's address is the system property "swipeme.places.url", by default the backend
 * server's "/places". GET ?input=text answers {"predictions":[{"description":"City, Country"}]}.
 */
public class PlaceAutoCompleteAdapter extends ArrayAdapter<String> {

    private static final String TAG = "PlaceAutoComplete";

    String input;
    Filter filter;

    public PlaceAutoCompleteAdapter(Context context, String input, AutoCompleteTextView textView) {
        // The list starts empty and is filled only by publishResults.
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        this.input = input;
        // Picking a suggestion sets the field's text, which makes the caller build another
        // adapter; that one stays unattached so the list does not open again.
        if (textView.isPerformingCompletion()) {
            return;
        }
        textView.setThreshold(1);
        textView.setAdapter(this);
        // The field filtered the previous adapter for this key press, so this one filters itself
        // and the field shows the answer when it comes.
        getFilter().filter(input, textView);
    }

    static String placesUrl() {
        String server = System.getProperty("swipeme.server", "http://127.0.0.1:8765").replaceAll("/+$", "");
        // swipeme.places.url, when set, replaces the whole address, not just the server part.
        return System.getProperty("swipeme.places.url", server + "/places");
    }

    /**
     * Blocking GET of the place names that contain the text; empty on any failure. Runs on the
     * filter's worker thread.
     */
    static ArrayList<String> fetchPlaces(String text) {
        ArrayList<String> places = new ArrayList<String>();
        HttpURLConnection connection = null;
        try {
            // The text is sent URL-encoded as UTF-8, so a space becomes "+".
            URL url = new URL(placesUrl() + "?input=" + URLEncoder.encode(text, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            // The connect and read steps each wait up to 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // A body without "predictions" gives an empty list.
            JSONArray predictions = new JSONObject(out.toString("UTF-8")).optJSONArray("predictions");
            if (predictions != null) {
                for (int i = 0; i < predictions.length(); i++) {
                    // A prediction without "description" adds an empty string.
                    places.add(predictions.getJSONObject(i).optString("description"));
                }
            }
        } catch (Exception e) {
            // Any place names added before the failure are still returned.
            Log.e(TAG, "places for " + text + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return places;
    }

    @Override
    public Filter getFilter() {
        // Each adapter makes one filter, the first time it is asked for.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Empty text sends no request and clears the suggestions.
                    ArrayList<String> places = constraint == null || constraint.length() == 0
                            ? new ArrayList<String>() : fetchPlaces(constraint.toString());
                    results.values = places;
                    results.count = places.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Change notices are turned off while clearing and adding, so the field gets
                    // one notice at the end.
                    setNotifyOnChange(false);
                    clear();
                    if (results != null && results.values != null) {
                        addAll((ArrayList<String>) results.values);
                    }
                    // Invalidating the data when nothing was found closes the dropdown.
                    if (getCount() > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return filter;
    }
}
