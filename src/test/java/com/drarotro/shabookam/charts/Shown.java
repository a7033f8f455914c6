/*
 * Test helpers: one opens a drawer entry on the home screen; the other gathers the text of every
 * visible TextView under a view, one per line, after forcing each RecyclerView to lay out at a
 * large fixed size so off-screen rows are included.
 */
package com.drarotro.shabookam.charts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.google.android.material.navigation.NavigationView;


/** Test helpers: the home screen and its drawer, and the texts a view shows with its lists laid out in full. */
public final class Shown {

    private Shown() {
    }

    public static void drawer(MainActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof RecyclerView) {
            // A RecyclerView binds rows only for its visible area. Measuring and laying it out at
            // 1080 × 20000 px binds the rows below the screen too; anything past 20000 px is still
            // left out.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 20000);
        }
        // Empty texts still add a line.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
