package com.drarotro.shabookam.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class LiveQueryHitFragment extends LiveStatsFragment {

    public LiveQueryHitFragment() {
    }

    @Override
    public Query getQuery(DatabaseReference databaseReference, String language) {
        // Top 25 query-hit entries for the given language by counter. limitToLast delivers them in
        // ascending counter order.
        return databaseReference.child("query-hit-new2").child(language).orderByChild("counter").limitToLast(25);
    }
}
