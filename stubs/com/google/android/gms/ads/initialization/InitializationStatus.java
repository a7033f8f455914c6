// Stand-in for Google Mobile Ads (needs Play services; no ads here): the outcome of initialisation.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
