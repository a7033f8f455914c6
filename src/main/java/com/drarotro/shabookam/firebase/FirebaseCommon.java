/*
 * Holds the database root and storage references shared by the managers here, created once when
 * the class is first loaded. It also offers a helper that builds a lowercase query key from
 * keywords and an author.
 */
package com.drarotro.shabookam.firebase;

import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.Locale;

public class FirebaseCommon {

    public static DatabaseReference mDatabase;
    public static FirebaseStorage storage;
    public static StorageReference storageRef;

    static {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
    }

    /**
     * Example: keywords "Rose" and author "Eco" give "rose-eco"; an empty author gives just the
     * keywords, and empty keywords give just the author. A null author leaves the key null before
     * generateFirebasePath, even when keywords are present.
     */
    static String calculateQueryPrimaryKey(String keywords, String author) {

        boolean authorMissing = (author == null || author.isEmpty());
        boolean keywordsMissing = (keywords == null || keywords.isEmpty());

        String queryPrimaryKey = null;

        if (author != null) {

            if (keywordsMissing) {
                queryPrimaryKey = author.toLowerCase(Locale.getDefault());
            } else if (authorMissing) {
                queryPrimaryKey = keywords.toLowerCase(Locale.getDefault());
            } else {
                queryPrimaryKey = keywords.toLowerCase(Locale.getDefault()) + "-" + author.toLowerCase(Locale.getDefault());
            }

        }

        queryPrimaryKey = StringUtils.generateFirebasePath(queryPrimaryKey);

        return queryPrimaryKey;
    }
}
