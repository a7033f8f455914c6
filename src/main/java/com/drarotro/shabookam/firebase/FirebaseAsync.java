/*
 * A single-method callback through which the managers deliver the results of asynchronous database
 * reads.
 */
package com.drarotro.shabookam.firebase;

public interface FirebaseAsync<T> {

    public void callback(T result);

}
