package com.google.firebase.iid;

/**
 * Stands in for Firebase Instance ID's InstanceIdResult.
 */
public interface InstanceIdResult {

    String getToken();
}
