// Stand-in for Google Mobile Ads (needs Play services; no ads here): a full-screen ad; the app only
// declares one.
package com.google.android.gms.ads;

public class InterstitialAd {
}
