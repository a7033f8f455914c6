package com.drarotro.shabookam.net;

import android.os.AsyncTask;
import android.util.Log;

import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Book;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class VoteWsTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = VoteWsTask.class.getSimpleName();

    private String voteWsEndpoint;
    private String query;
    private String language;
    private FirebaseAsync<Book> async;

    public VoteWsTask(String voteWsEndpoint, String query, String language, FirebaseAsync<Book> async) {
        this.voteWsEndpoint = voteWsEndpoint;
        this.query = query;
        this.language = language;
        this.async = async;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Book book = null;
        HttpURLConnection conn = null;
        try {
            // Only query is URL-encoded. language is appended as given.
            query = URLEncoder.encode(query, "UTF-8");
            URL url = new URL(voteWsEndpoint + "?query=" + query + "&language=" + language);

            Log.d(TAG, "Using url: " + url.toString());

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            // A non-200 response, I/O errors, a body that is not a JSON object and a missing book
            // all call back with null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

            StringBuilder output = new StringBuilder();
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                output.append(line);
            }

            String jsonString = output.toString();
            // An '=' right after a quoted name becomes ':' before JSON parsing; one inside a string
            // value stays.
            jsonString = jsonString.replaceAll("\"=", "\":");
            Gson gson = new GsonBuilder().create();
            // A body that does not parse as a JSON object throws Gson's unchecked exception, caught
            // below. An empty body gives no object.
            JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
            JsonElement bookElement = jsonObject != null ? jsonObject.get("book") : null;
            // A response without a "book" member leaves book null, and the callback receives null.
            if (bookElement != null) {
                book = gson.fromJson(bookElement, Book.class);
            }
            conn.disconnect();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The callback runs on the background thread of doInBackground.
        async.callback(book);
        return null;
    }
}
