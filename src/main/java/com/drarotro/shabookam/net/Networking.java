/*
 * Reports whether the device lacks a connected network, answering true unless some network from
 * ConnectivityManager is in the CONNECTED state.
 */
package com.drarotro.shabookam.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Networking {

    public static boolean networkNotAvailable(Context context) {
        // Starts true, so a missing ConnectivityManager, or a network list with nothing connected,
        // counts as offline.
        boolean noNetwork = true;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            for (NetworkInfo networkInfo : info) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    noNetwork = false;
                    break;
                }
            }
        }
        return noNetwork;
    }
}
