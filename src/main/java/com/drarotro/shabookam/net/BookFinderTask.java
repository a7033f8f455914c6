package com.drarotro.shabookam.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.googleapi.BookFinder;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.net.HttpURLConnection;
import java.util.List;

public class BookFinderTask extends AsyncTask<Activity, Void, Void> {

    private String queryText;
    private String queryAuthor;

    public BookFinderTask() {
    }

    public BookFinderTask(String queryText, String queryAuthor) {
        this.queryText = queryText;
        this.queryAuthor = queryAuthor;
    }

    @Override
    protected Void doInBackground(Activity... params) {
        // The first parameter must be an Activity whose Application is a Session, otherwise this
        // throws ClassCastException.
        Session session = (Session)params[0].getApplication();
        find(session);
        return null;
    }

    private void find(Session session) {
        BookFinder bookFinder = BookFinder.getInstance(session.getCurrentApiKey());
        // A null query text or author leaves the finder's current value in place rather than
        // clearing it.
        if (queryText != null) {
            bookFinder.queryText = queryText;
        }
        if (queryAuthor != null) {
            bookFinder.author = queryAuthor;
        }
        try {
            bookFinder.find();
            BookStore.getInstance().notify(3);
        } catch (GoogleJsonResponseException e) {
            // On HTTP 403 the next key in the pool becomes current and the search is retried
            // recursively. With three keys starting at index 0, at most two retries happen. At the
            // last key nothing more is tried and the error is set, as for any other failure. A
            // current key missing from the pool gives index -1, so retries start at the first key.
            if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                Log.d("INFOCAT_INSTABOOK", "API key satura, proviamo la successiva");
                String currentApiKey = session.getCurrentApiKey();
                List<String> apiKeyPool = session.getApiKeyPool();
                if (apiKeyPool != null && !apiKeyPool.isEmpty()) {
                    int indexOf = apiKeyPool.indexOf(currentApiKey);
                    if (indexOf < apiKeyPool.size() - 1) {
                        session.setCurrentApiKey(apiKeyPool.get(indexOf + 1));
                        find(session);
                    } else {
                        BookStore.getInstance().setError(true);
                    }
                } else {
                    BookStore.getInstance().setError(true);
                }
            } else {
                BookStore.getInstance().setError(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            BookStore.getInstance().setError(true);
        }
    }
}
