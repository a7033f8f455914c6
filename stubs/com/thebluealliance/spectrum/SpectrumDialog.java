// Stand-in for thebluealliance's Spectrum colour picker (its served build needs the old support
// library): an AndroidX dialog of round colour swatches from an array resource, the selected one
// ringed. Tapping a swatch selects it; it is reported at once (and the dialog closed) with
// setDismissOnColorSelected(true), otherwise on OK. Cancel reports false with the selection.
package com.thebluealliance.spectrum;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Keeps its settings in plain fields filled by Builder, whereas the library's builder hands them
 * to the fragment as arguments.
 */
public class SpectrumDialog extends DialogFragment {
    private Context context;
    private int colorsId;
    private int selected;
    private boolean dismissOnSelected;
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(boolean positiveResult, int color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridLayout grid = new GridLayout(context);
        // Always four columns here, whereas the library's palette fits the column count to the
        // available width unless a fixed count is set.
        grid.setColumnCount(4);
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        TypedArray colors = context.getResources().obtainTypedArray(colorsId);
        for (int i = 0; i < colors.length(); i++) {
            int color = colors.getColor(i, 0);
            View swatch = new View(context);
            swatch.setTag(color);
            paint(swatch);
            swatch.setOnClickListener(v -> {
                selected = color;
                for (int j = 0; j < grid.getChildCount(); j++) {
                    paint(grid.getChildAt(j));
                }
                if (dismissOnSelected) {
                    listener.onColorSelected(true, color);
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(swatch, params);
        }
        colors.recycle();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onColorSelected(false, selected));
        if (!dismissOnSelected) {
            builder.setPositiveButton(android.R.string.ok, (d, w) -> listener.onColorSelected(true, selected));
        }
        return builder.create();
    }

    private void paint(View swatch) {
        int color = (int) swatch.getTag();
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        if (color == selected) {
            circle.setStroke((int) (4 * context.getResources().getDisplayMetrics().density), Color.DKGRAY);
        }
        swatch.setBackground(circle);
    }

    public static class Builder {
        private final SpectrumDialog dialog = new SpectrumDialog();

        public Builder(Context context) {
            dialog.context = context;
        }

        public Builder setColors(int colorsId) {
            dialog.colorsId = colorsId;
            return this;
        }

        public Builder setSelectedColor(int color) {
            dialog.selected = color;
            return this;
        }

        public Builder setDismissOnColorSelected(boolean dismiss) {
            dialog.dismissOnSelected = dismiss;
            return this;
        }

        public Builder setOnColorSelectedListener(OnColorSelectedListener listener) {
            dialog.listener = listener;
            return this;
        }

        public SpectrumDialog build() {
            return dialog;
        }
    }
}
