// Stand-in for markormesher's android_fab (not served): one entry of a speed-dial menu, its icon
// and label.
package uk.co.markormesher.android_fab;

import android.content.Context;

public class SpeedDialMenuItem {
    private final Context context;
    int icon;
    String label;

    public SpeedDialMenuItem(Context context) {
        this.context = context;
    }

    public void setIcon(int iconId) {
        icon = iconId;
    }

    public void setLabel(int labelId) {
        label = context.getString(labelId);
    }
}
