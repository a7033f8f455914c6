/*
 * Reports a selling ad as inappropriate by sending one GET request to the given endpoint. The
 * request carries the user id, the ad id, the reason, and a ticket built by Ticket.from from the
 * seller id and ad date. Nothing is returned to the caller: only the response code is checked, and
 * any I/O error is printed.
 */
package com.drarotro.shabookam.net;

import android.os.AsyncTask;
import android.util.Log;

import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.utils.Ticket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ReportInappropriateWsTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ReportInappropriateWsTask.class.getSimpleName();

    private String wsEndpoint;
    private SellingAd sellingAd;
    private String userId;
    private String reason;

    public ReportInappropriateWsTask(String wsEndpoint, String userId, SellingAd sellingAd, String reason) {
        this.wsEndpoint = wsEndpoint;
        this.userId = userId;
        this.sellingAd = sellingAd;
        this.reason = reason;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            // Encodes the reason so spaces and ampersands cannot break the query string: "spam &
            // scam" becomes "spam+%26+scam".
            reason = URLEncoder.encode(reason, "UTF-8");
            String ticket = Ticket.from(sellingAd.getSellerUid(), sellingAd.getDate());
            URL url = new URL(wsEndpoint + "?userId=" + userId + "&adUid=" + sellingAd.getAdUid() + "&ticket=" + ticket + "&reason=" + reason);

            Log.d(TAG, "Using url: " + url.toString());

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Returns early on any status other than 200, and the finally block still
                // disconnects.
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));


            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // the response body is read but not used
            }

            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // conn stays null when the failure comes before openConnection, such as a malformed
            // URL, which is an IOException.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
