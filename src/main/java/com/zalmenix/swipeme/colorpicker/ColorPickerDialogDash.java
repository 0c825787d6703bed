/*
 * newInstance puts every setting into the arguments bundle, so the framework can rebuild the
 * dialog after recreation, and onCreateDialog builds the grid from that bundle each time. The
 * listener is a plain field outside the bundle: after recreation it is null until set again, and a
 * tap then only closes the dialog.
 */
package com.zalmenix.swipeme.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridLayout;

/**
 * Colour swatches in a grid of the given column count; the selected colour has a ring. A tap
 * reports the colour to the listener and closes the dialog.
 */
public class ColorPickerDialogDash extends DialogFragment {

    static final String KEY_TITLE = "title_id";
    static final String KEY_COLORS = "colors";
    static final String KEY_SELECTED = "selected_color";
    static final String KEY_COLUMNS = "columns";

    OnColorSelectedListener mListener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * A titleResId of 0 means no title.
     */
    public static ColorPickerDialogDash newInstance(int titleResId, int[] colors, int selectedColor, int columns) {
        ColorPickerDialogDash dialog = new ColorPickerDialogDash();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selected = args.getInt(KEY_SELECTED);
        // The sizes are in dp converted to pixels; at density 2, a swatch is 96 px with a 16 px
        // margin.
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        GridLayout grid = new GridLayout(getActivity());
        // A column count of 0 or below becomes 1.
        grid.setColumnCount(Math.max(1, args.getInt(KEY_COLUMNS)));
        grid.setPadding(margin, margin, margin, margin);
        // A null colour array gives an empty grid.
        if (colors != null) {
            for (final int color : colors) {
                View swatch = new View(getActivity());
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(color);
                // The match is exact integer equality, alpha included. A selected colour that is
                // not in the array gets no ring, and duplicates of it each get one.
                if (color == selected) {
                    // The chosen colour gets a thick ring in a contrasting shade.
                    circle.setStroke((int) (4 * density), isDark(color) ? Color.LTGRAY : Color.DKGRAY);
                }
                swatch.setBackground(circle);
                swatch.setSelected(color == selected);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onColorSelected(color);
                        }
                        // The dialog closes after a tap even when no listener is set.
                        dismiss();
                    }
                });
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = size;
                lp.height = size;
                lp.setMargins(margin, margin, margin, margin);
                grid.addView(swatch, lp);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(grid);
        // A title of 0 is skipped, so the dialog shows only the grid.
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        }
        return builder.create();
    }

    private static boolean isDark(int color) {
        // Weighted brightness of the colour. Pure red gives 76.2, which counts as dark and gets a
        // light grey ring; yellow (255, 255, 0) gives 225.9, which counts as light and gets a dark
        // grey ring.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 128;
    }
}
