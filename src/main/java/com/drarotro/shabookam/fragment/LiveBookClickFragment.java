package com.drarotro.shabookam.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class LiveBookClickFragment extends LiveStatsFragment {

    public LiveBookClickFragment() {
    }

    @Override
    public Query getQuery(DatabaseReference databaseReference, String language) {
        // Top 25 book-click entries for the given language by counter. limitToLast delivers them in
        // ascending counter order.
        return databaseReference.child("book-click-new").child(language).orderByChild("counter").limitToLast(25);
    }
}
