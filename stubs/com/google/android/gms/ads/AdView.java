// Stand-in for Google Mobile Ads (needs Play services; no ads here): a banner slot that stays
// empty: loadAd loads nothing and the view takes no room unless its layout gives it some.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
