// Stand-in for Google Mobile Ads (needs Play services; no ads here): a request for an ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
