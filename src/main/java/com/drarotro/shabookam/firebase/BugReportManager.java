/*
 * Stores a bug report under "reports", keyed by a lowercase form of the screen name and the
 * description. writeReport validates both inputs, builds the key with calculateReportPrimaryKey,
 * reads the whole reports node once and writes the report only if that key is absent, so identical
 * reports are stored once.
 */
package com.drarotro.shabookam.firebase;

import android.util.Log;

import com.drarotro.shabookam.model.Report;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BugReportManager {

    /**
     * A null or empty screen or description throws before any database access.
     */
    public static void writeReport(String screen, String description) throws Exception {

        boolean screenMissing = (screen == null || screen.isEmpty());
        boolean descriptionMissing = (description == null || description.isEmpty());

        // it should not happens
        if (screenMissing || descriptionMissing)
            throw new Exception("writeReport - Dati in ingresso non valorizzati correttamente");

        // Key example: screen "Search" with description "No Results" becomes "search - no results"
        // before StringUtils.generateFirebasePath is applied.
        final String primaryKey = calculateReportPrimaryKey(screenMissing, screen, description);



        ValueEventListener reportListener = new ValueEventListener() {


            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Reports that differ only in letter case share a key, so a repeat only logs a
                // warning.
                if (!snapshot.hasChild(primaryKey)) {

                    // Entrance is not yet exists
                    // Create new report
                    Map<String, Object> childUpdates = new HashMap<>();

                    Report report = new Report();
                    report.setDate(new Date());
                    report.setScreen(screen);
                    report.setDescription(description);

                    // The report is stored at reports/key, with its date set to the time of the
                    // write.
                    childUpdates.put("/reports/" + primaryKey, report.toMap());

                    FirebaseCommon.mDatabase.updateChildren(childUpdates);

                } else {

                    Log.w("writeReport", "Report gia' segnalato");

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Read the entity value from the database
        // with single value
        FirebaseCommon.mDatabase.child("reports").addListenerForSingleValueEvent(reportListener);


    }

    /**
     * Lowercasing uses the device's default locale, so the same text can yield different keys on
     * devices with different locales.
     */
    private static String calculateReportPrimaryKey(boolean screenMissing, String screen, String description) {

        String primaryKey = null;

        if (screenMissing) {
            primaryKey = description.toLowerCase(Locale.getDefault());
        }
        else {
            primaryKey = screen.toLowerCase(Locale.getDefault()) + " - " + description.toLowerCase(Locale.getDefault());
        }

        primaryKey = StringUtils.generateFirebasePath(primaryKey);

        return primaryKey;

    }
}
