package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.MissingResult;

import java.util.HashMap;
import java.util.Map;

public class MissingResultManager {

    public static void writeNewMissingResult(MissingResult mr) {

        Map<String, Object> updatedMatchResults = new HashMap<>();

        Map<String, Object> missingResultObj = mr.toMap();

        // push() only generates a unique, time-ordered key locally. The data itself is written by
        // updateChildren below.
        String key = FirebaseCommon.mDatabase.child("missing-results").push().getKey();

        updatedMatchResults.put("/missing-results/" + key, missingResultObj);

        FirebaseCommon.mDatabase.updateChildren(updatedMatchResults);
    }

}
