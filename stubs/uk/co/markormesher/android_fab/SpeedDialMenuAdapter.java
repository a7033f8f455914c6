// Stand-in for markormesher's android_fab (not served): the entries of a speed-dial menu and what
// a click on one does.
package uk.co.markormesher.android_fab;

import android.content.Context;

public abstract class SpeedDialMenuAdapter {
    public abstract int getCount();

    public abstract SpeedDialMenuItem getMenuItem(Context context, int position);

    /** Returns true when the click is handled (the menu then closes). */
    public boolean onMenuItemClick(int position) {
        return true;
    }
}
