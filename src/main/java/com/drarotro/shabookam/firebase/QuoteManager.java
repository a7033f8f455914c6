package com.drarotro.shabookam.firebase;

import android.util.Log;

import com.drarotro.shabookam.model.Quote;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class QuoteManager {

    /**
     * Countries with their own quote node. getCurrentDailyQuote reads "default" for any other
     * country.
     */
    private static List<String> availableCountry = new ArrayList<>(Arrays.asList("ES", "FR", "IT", "US"));

    /**
     * Reads all quotes once and picks a child of the country node, or of "default", uniformly at
     * random. The result is null when the chosen node has no children.
     */
    public static void readRandomQuote(final FirebaseAsync<Quote> callback, final String country) {

        ValueEventListener quoteListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String currentCountry= country;

                if (!dataSnapshot.hasChild(country)) {
                    currentCountry = "default";
                }

                DataSnapshot countrySnapshot = dataSnapshot.child(currentCountry);

                Quote quote = null;
                // Required because Random.nextInt throws on a bound of zero.
                if (countrySnapshot.getChildrenCount() > 0) {

                    // Position lies in [0, count), e.g. 0 to 4 for five quotes. The loop then
                    // walks children until the index matches.
                    int quotePosition = new Random().nextInt((int) countrySnapshot.getChildrenCount());
                    int index = 0;

                    for (DataSnapshot postSnapshot: countrySnapshot.getChildren()) {

                        if (index == quotePosition) {

                            quote = postSnapshot.getValue(Quote.class);

                            break;
                        }
                        index++;

                    }

                }

                // Return of the read data
                callback.callback(quote);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("INFOCAT_INSTABOOK","onCancelled  - readRandomQuote - not implemented");
            }
        };

        FirebaseCommon.mDatabase.child("quote").addListenerForSingleValueEvent(quoteListener);

    }

    public static void getCurrentDailyQuote(final FirebaseAsync<Quote> callback, String country) {

        String currentCountry;

        // Unlike readRandomQuote, the fallback follows the fixed list instead of checking which
        // country nodes exist.
        if (!availableCountry.contains(country)) {
            currentCountry = "default";
        } else {
            currentCountry = country;
        }


        // Returns at most one quote flagged dailyQuote true. addValueEventListener keeps
        // listening, so the callback fires again whenever the matching data changes, unless no
        // quote is left flagged.
        FirebaseCommon.mDatabase.child("quote").child(currentCountry).orderByChild("dailyQuote").equalTo(true).limitToFirst(1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // No quote flagged for the country (or its flag removed since): the callback is
                // not called, so a quote already shown stays.
                if (!dataSnapshot.hasChildren()) {
                    return;
                }

                // Get the first daily quote
                DataSnapshot dataSnap = dataSnapshot.getChildren().iterator().next();


                Quote quote = dataSnap.getValue(Quote.class);

                callback.callback(quote);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting quote failed, log a message
                Log.d("INFOCAT_INSTABOOK", databaseError.getDetails());

            }

        });

    }
}
