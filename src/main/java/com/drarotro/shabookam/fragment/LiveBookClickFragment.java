package com.drarotro.shabookam.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class LiveBookClickFragment extends LiveStatsFragment {

    public LiveBookClickFragment() {
    }

    @Override
    public Query getQuery(DatabaseReference databaseReference, String yesterdayDay) {
        // Top 25 book-click entries of the given day by counter. limitToLast delivers them in
        // ascending counter order.
        return databaseReference.child("book-click-new").child(yesterdayDay).orderByChild("counter").limitToLast(25);
    }
}
