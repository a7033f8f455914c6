/*
 * Looks up an e-commerce offer for a book on a background thread and passes it to a callback. The
 * URL is the endpoint with the URL-encoded author and title appended as query parameters. Only an
 * HTTP 200 body is read, and Gson parses it into an EcommerceOffer. An offer with a link URL gets
 * a fixed logo. Every other case reaches the callback as null, including a missing link, an
 * IOException and a JSON parse error.
 */
package com.drarotro.shabookam.net.amazon;

import android.os.AsyncTask;
import android.util.Log;

import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.EcommerceOffer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AmazonTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = AmazonTask.class.getSimpleName();
    private String amazonWsEndpoint;
    private String title;
    private String author;
    private FirebaseAsync<EcommerceOffer> async;

    public AmazonTask(String amazonWsEndpoint, String title, String author, FirebaseAsync<EcommerceOffer> async) {
        this.amazonWsEndpoint = amazonWsEndpoint;
        this.title = title;
        this.author = author;
        this.async = async;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Stays null unless a parsed offer with a link URL is produced; a non-200 response, an
        // IOException or a malformed body also leave it null.
        EcommerceOffer result = null;
        HttpURLConnection conn = null;
        try {

            // Encode the query values (spaces become '+')
            author = URLEncoder.encode(author, "UTF-8");
            title = URLEncoder.encode(title, "UTF-8");


            URL url = new URL(amazonWsEndpoint + "?author=" + author + "&title=" + title);
            Log.d(TAG, "Using url: " + url.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            // Any status other than 200 is turned into an IOException, so it takes the same catch
            // path and leaves the result null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder output = new StringBuilder();

            String line = br.readLine();

            // The lines are joined without separators, which a JSON parser does not need.
            while (line != null) {
                output.append(line);
                line = br.readLine();
            }

            String json = output.toString();

            Gson gson = new GsonBuilder().create();

            // An empty body makes Gson return null, which the check below also treats as no offer.
            result = gson.fromJson(json, EcommerceOffer.class);

            if(result != null && result.getLinkUrl() != null){
                result.setEcommerceLogo("https://firebasestorage.googleapis.com/v0/b/example-bucket/o/static%2Famazon.png?alt=media&token=YOUR_STORAGE_TOKEN");
            }else{
                result = null;
            }

            conn.disconnect();

        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            // This also releases the connection when reading or parsing throws.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The callback runs on the AsyncTask worker thread rather than the UI thread. It is
        // reached after caught exceptions too.
        async.callback(result);

        return null;
    }
}
