// Stand-in for Google Mobile Ads (needs Play services; no ads here): told when initialisation ends.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
