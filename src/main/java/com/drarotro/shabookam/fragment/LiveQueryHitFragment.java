package com.drarotro.shabookam.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class LiveQueryHitFragment extends LiveStatsFragment {

    public LiveQueryHitFragment() {
    }

    @Override
    public Query getQuery(DatabaseReference databaseReference, String yesterdayDay) {
        // Top 25 query-hit entries of the given day by counter. limitToLast delivers them in
        // ascending counter order.
        return databaseReference.child("query-hit-new2").child(yesterdayDay).orderByChild("counter").limitToLast(25);
    }
}
