// Stand-in for the old support library's ViewCompat (replaced by AndroidX here): the two calls
// that fabprogresscircle 1.01, built on the support library, makes.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static float getElevation(View view) {
        return view.getElevation();
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
