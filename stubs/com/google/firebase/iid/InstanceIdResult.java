// Stand-in for Firebase Instance ID, which can't be had here; the class comment says what it does.
package com.google.firebase.iid;

/**
 * Stands in for Firebase Instance ID's InstanceIdResult.
 */
public interface InstanceIdResult {

    String getToken();
}
