/*
 * Shows a standard two-button AlertDialog in one call, with each button's text and click listener
 * taken straight from the arguments.
 */
package com.zalmenix.swipeme.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogFactory {

    /**
     * Shows a two-button alert at once. A null negative listener just closes the dialog.
     */
    public static void alertDialog(Context context, String title, String message, String positiveText,
                                   String negativeText, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnClickListener negativeListener) {
        // show() needs the UI thread and a Context that can host a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
