// Stand-in for Google Play services location (no Play services here): hands out the
// LocationManager-backed FusedLocationProviderClient.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
