/*
 * Resolves the current theme's primary or accent colour and tints menu icons, image views and the
 * toolbar's overflow icon with it. It also picks random colours from a fixed palette of eight
 * colour resources to paint quote card backgrounds. themeColor is the only place the boolean flag
 * becomes an attribute, so each tinting method follows the same rule: primary when true, accent
 * otherwise.
 */
package com.drarotro.shabookam.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.drarotro.shabookam.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Random;

/**
 * Tints icons with the theme's colours: the primary colour when primary is true, the accent colour
 * otherwise. Also picks random colours for the quote cards.
 */
public class ColorCommon {

    /**
     * Colour resource ids, not colour values; each is resolved against the caller's activity only
     * when it is drawn.
     */
    private static final int[] RANDOM_COLORS = {R.color.colorPrimary_indigo, R.color.colorPrimary_light_blue,
            R.color.colorPrimary_light_green, R.color.colorPrimary_red, R.color.colorPrimary_green,
            R.color.colorAccent_amber, R.color.colorAccent_teal, R.color.colorAccent_purple};
    /**
     * One generator shared by every call.
     */
    private static final Random RANDOM = new Random();

    /**
     * resolveAttribute with resolveRefs true follows attribute references, so data holds the final
     * colour value and not a reference id.
     */
    private static int themeColor(Context context, boolean primary) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(primary ? R.attr.colorPrimary : R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * A menu item without an icon is left as it is.
     */
    public static void changeColor(Context context, MenuItem item, boolean primary) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // places that share the same icon resource.
            DrawableCompat.setTint(icon.mutate(), themeColor(context, primary));
        }
    }

    public static void changeColor(Activity activity, ImageView imageView, boolean primary) {
        // The int overload of setColorFilter uses SRC_ATOP mode, so the image keeps its shape and
        // takes the theme colour.
        imageView.setColorFilter(themeColor(activity, primary));
    }

    public static void whiteColor(Context context, FloatingActionButton fab) {
        // White regardless of the theme.
        fab.setColorFilter(Color.WHITE);
    }

    public static void setOverflowButtonColor(Activity activity, Toolbar toolbar, boolean primary) {
        Drawable icon = toolbar.getOverflowIcon();
        if (icon != null) {
            // The toolbar may have no overflow icon. mutate() keeps the tint local, as in the menu
            // item case.
            DrawableCompat.setTint(icon.mutate(), themeColor(activity, primary));
        }
    }

    /**
     * One of the app's theme colours, at random.
     */
    public static int nextRandomColor(Activity activity) {
        // nextInt(8) returns 0 to 7, so the index always falls inside the palette.
        return ContextCompat.getColor(activity, RANDOM_COLORS[RANDOM.nextInt(RANDOM_COLORS.length)]);
    }

    /**
     * A faint diagonal gradient between two random theme colours.
     */
    public static Drawable nextRandomQuoteBackground(Activity activity) {
        // Two independent picks can land on the same colour, which gives a flat wash. Alpha 40 of
        // 255 is about 16 % opacity. TL_BR runs from top-left to bottom-right.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ColorUtils.setAlphaComponent(nextRandomColor(activity), 40),
                ColorUtils.setAlphaComponent(nextRandomColor(activity), 40)});
    }
}
