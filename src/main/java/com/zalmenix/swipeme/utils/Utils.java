package com.zalmenix.swipeme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmenix.swipeme.model.CardModel;

/**
 * Static fields hold one value for the whole process; each new value replaces the last.
 */
public class Utils {

    /** The person whose card or profile was opened last; screens hand it on through here. */
    public static CardModel modal;

    /** The picture being edited, handed between the photo editor and the filter screen. */
    public static Bitmap filter;

    /** Applies font to every TextView (buttons and edit texts included) anywhere below group. */
    public static void setFont(ViewGroup group, Typeface font) {
        // Recurses into nested groups. A TextView is not searched further, and other views are
        // left alone.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(font);
            } else if (child instanceof ViewGroup) {
                setFont((ViewGroup) child, font);
            }
        }
    }

    public static void ShowTost(Context context, String msg) {
        // Toasts must be made on a thread with a Looper, normally the main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** True when the device has an active network that is connected or connecting. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; that counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // This reports a network, not that a server is reachable. Connecting already counts as
        // online.
        return info != null && info.isConnectedOrConnecting();
    }

    public static class ColorUtils {

        /** The palette the colour picker offers, in display order. */
        public static int[] colorChoice(Context context) {
            // The order here is the picker's order. parseColor throws on a malformed entry.
            String[] palette = {
                    "#ED462F", "#F57C00", "#FBC02D", "#7EB234", "#388E3C", "#00ACC1",
                    "#1E88E5", "#3949AB", "#8E24AA", "#D81B60", "#6D4C41", "#757575",
                    "#26A69A", "#000000", "#FFFFFF"
            };
            int[] colors = new int[palette.length];
            for (int i = 0; i < palette.length; i++) {
                colors[i] = Color.parseColor(palette[i]);
            }
            return colors;
        }
    }
}
