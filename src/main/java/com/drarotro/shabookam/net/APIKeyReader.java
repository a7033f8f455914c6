/*
 * Loads API keys in the background and installs them as the session's key pool. The
 * ApiKeyManager.readApikey callback copies each non-null key string into a fresh list, then passes
 * it to setApiKeyPool.
 */
package com.drarotro.shabookam.net;

import android.os.AsyncTask;
import android.util.Log;

import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.ApiKeyManager;
import com.drarotro.shabookam.model.ApiKey;

import java.util.ArrayList;
import java.util.List;

public class APIKeyReader extends AsyncTask<Session, Void, Void> {

    @Override
    protected Void doInBackground(final Session... params) {
        // The task must be executed with a Session, because this line runs outside the try.
        final Session session = params[0];
        Log.d("INFOCAT_INSTABOOK", "calling APIKeyReader");
        try {
            ApiKeyManager.readApikey(apiKeyList -> {
                List<String> apiKeyPool = new ArrayList<>();
                if (apiKeyList != null && !apiKeyList.isEmpty()) {
                    for (ApiKey key : apiKeyList) {
                        if (key.getKey() != null) {
                            apiKeyPool.add(key.getKey());
                        }
                    }
                    session.setApiKeyPool(apiKeyPool);
                } else {
                    // A null or empty list leaves the existing pool as it was. A list whose keys
                    // are all null still installs an empty pool.
                    Log.w("Warning", "api key filteredList empty o null");
                }
            });
        } catch (Throwable tr) {
            Log.e("Error", "APIKeyReader doInBackground", tr);
        }
        return null;
    }
}
