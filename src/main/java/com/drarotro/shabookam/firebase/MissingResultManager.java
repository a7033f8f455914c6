/*
 * Appends a missing-result record under "missing-results" using a key generated by push(). Each
 * call therefore adds a new entry instead of overwriting an existing one.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.model.MissingResult;

import java.util.HashMap;
import java.util.Map;

public class MissingResultManager {

    public static void writeNewMissingResult(MissingResult missingResult) {

        Map<String, Object> childUpdates = new HashMap<>();

        String key = FirebaseCommon.mDatabase.child("missing-results").push().getKey();

        childUpdates.put("/missing-results/" + key, missingResult.toMap());

        FirebaseCommon.mDatabase.updateChildren(childUpdates);
    }

}
