/*
 * Builds a message-and-spinner dialog through the static show, which is the only way to create one
 * since the constructor is private. The returned dialog is already on screen, and the caller keeps
 * it in order to dismiss it.
 */
package com.zalmenix.swipeme.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalmenix.swipeme.R;

/**
 * A small progress dialog: a spinner and an optional message on a dark box. It has no progress
 * value to show, so the spinner always turns, whatever indeterminate says.
 */
public class ProgressHUD extends Dialog {

    private ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // Must run before setContentView, since a window feature cannot be requested once content
        // has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_hud);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.progressHudMessage);
        // A null or empty message hides the text view, so only the spinner shows.
        if (message == null || message.length() == 0) {
            txtMessage.setVisibility(View.GONE);
        } else {
            txtMessage.setText(message);
        }
        dialog.setCancelable(cancelable);
        // Touches outside never cancel; only the back key can, and only when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(0.2f);
        }
        dialog.show();
        return dialog;
    }
}
