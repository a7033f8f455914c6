/*
 * Manages selling ads kept in four parallel indexes: by ad id, by book key, by user and by city.
 * The private write puts one value at all four paths in a single updateChildren call, so saving
 * (the ad's map) and deleting (null) change every index together. The loaders each read one index
 * once and deliver results through FirebaseAsync: a user's ads, a single ad, a book's ads
 * optionally within a radius, or up to a maximum number of ads overall. Photo deletion removes
 * uploaded images from Firebase Storage.
 */
package com.drarotro.shabookam.firebase;

import android.location.Location;

import com.drarotro.shabookam.model.Photo;
import com.drarotro.shabookam.model.SellingAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SellingAdManager {

    /**
     * Main table keyed by ad id; the other three tables repeat the same ad under a book key, a
     * user id or a city, each followed by the ad id.
     */
    private static final String TABLE = "sell/selling-ad";
    private static final String BOOK_TABLE = "sell/book-selling-ad";
    private static final String USER_TABLE = "sell/user-selling-ad";
    private static final String CITY_TABLE = "sell/city-selling-ad";

    public static void writeSellingAd(SellingAd sellingAd, String uid) {

        // Saving rewrites the ad in all four indexes, replacing any earlier copy with the same ad
        // id.
        SellingAdManager.write(sellingAd, uid, sellingAd.toMap());
    }

    public static void loadAds(String uid, final FirebaseAsync<ArrayList<SellingAd>> firebaseAsync) {

        ValueEventListener adListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ArrayList<SellingAd> adList = new ArrayList<>();

                for (DataSnapshot snap: dataSnapshot.getChildren()) {


                    SellingAd sellingAd = snap.getValue(SellingAd.class);

                    adList.add(sellingAd);


                }

                firebaseAsync.callback(adList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // orderByChild("date") makes the children arrive in ascending date order, and the list
        // keeps that order.
        FirebaseCommon.mDatabase.child(USER_TABLE).child(uid).orderByChild("date").addListenerForSingleValueEvent(adListener);

    }

    public static void loadAd(String adUid, final FirebaseAsync<SellingAd> firebaseAsync) {

        ValueEventListener adListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                SellingAd ad = dataSnapshot.getValue(SellingAd.class);

                firebaseAsync.callback(ad);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        FirebaseCommon.mDatabase.child(TABLE).child(adUid).addListenerForSingleValueEvent(adListener);

    }

    /**
     * A distanceKm of zero or less disables the radius filter. With a positive distance and a null
     * location, no ad passes, so the callback receives an empty list.
     */
    public static void loadBookAds(String primaryKey, final Location location, final int distanceKm, final FirebaseAsync<ArrayList<SellingAd>> firebaseAsync) {

        ValueEventListener adListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ArrayList<SellingAd> adList = new ArrayList<>();

                for (DataSnapshot snap: dataSnapshot.getChildren()) {

                    SellingAd sellingAd = snap.getValue(SellingAd.class);

                    if (sellingAd != null) {

                        if (distanceKm > 0) {

                            // Location.distanceBetween writes the distance in metres into
                            // distance[0].
                            float[] distance = new float[1];

                            if (location != null) {

                                // Data Sorgente
                                // Point 1
                                double lat1 = location.getLatitude();
                                double lon1 = location.getLongitude();

                                // Point 2                          :
                                double lat2 = sellingAd.getLat();
                                double lon2 = sellingAd.getLng();

                                Location.distanceBetween(lat1, lon1, lat2, lon2, distance);

                                // The radius is in kilometres: distanceKm 5 gives a limit of 5000
                                // m, so an ad 4.2 km away is kept and one 5.3 km away is dropped.
                                if (distance[0] <= (distanceKm * 1000) ) {
                                    adList.add(sellingAd);
                                }

                            }

                        } else {

                            adList.add(sellingAd);
                        }



                    }

                }

                firebaseAsync.callback(adList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        FirebaseCommon.mDatabase.child(BOOK_TABLE).child(primaryKey).orderByChild("date").addListenerForSingleValueEvent(adListener);

    }



    /**
     * Keeps at most maxSellingAd ads in ascending date order. adCount grows only when an ad is
     * added, so ads outside the radius do not use up the limit. A maxSellingAd of 0 yields an
     * empty list.
     */
    public static void loadAds(final Location location, final int distanceKm, final int maxSellingAd, final FirebaseAsync<ArrayList<SellingAd>> firebaseAsync) {

        ValueEventListener adListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ArrayList<SellingAd> adList = new ArrayList<>();

                int adCount = 0;

                for (DataSnapshot snap: dataSnapshot.getChildren()) {

                    SellingAd sellingAd = snap.getValue(SellingAd.class);

                    if (sellingAd != null && adCount < maxSellingAd) {

                        if (distanceKm > 0) {

                            float[] distance = new float[1];

                            // A null location with a positive radius skips every ad, as in
                            // loadBookAds.
                            if (location == null) continue;

                            // Data Sorgente
                            // Point 1
                            double lat1 = location.getLatitude();
                            double lon1 = location.getLongitude();

                            // Point 2                          :
                            double lat2 = sellingAd.getLat();
                            double lon2 = sellingAd.getLng();

                            Location.distanceBetween(lat1, lon1, lat2, lon2, distance);

                            // Same kilometre-to-metre comparison as in loadBookAds; only an ad
                            // within range adds to adCount.
                            if (distance[0] <= (distanceKm * 1000) ) {
                                adList.add(sellingAd);
                                adCount++;
                            }

                        } else {

                            adList.add(sellingAd);
                            adCount++;
                        }



                    }

                }

                firebaseAsync.callback(adList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        FirebaseCommon.mDatabase.child(TABLE).orderByChild("date").addListenerForSingleValueEvent(adListener);

    }

    /**
     * Writing null removes the entry at each of the four paths. The ad's id, book key and city
     * must equal the values used when it was saved, or entries in the other indexes remain.
     */
    public static void deleteSellingAd(SellingAd sellingAd, String uid) {
        SellingAdManager.write(sellingAd, uid, null);
    }

    private static void write(SellingAd sellingAd, String uid, Object value) {

        Map<String, Object> updatedResults = new HashMap<>();
        // Every path ends with the ad id, so one ad occupies exactly one entry per index.
        updatedResults.put("/" + TABLE + "/" + sellingAd.getAdUid(), value);

        updatedResults.put("/" + BOOK_TABLE + "/" + sellingAd.getBookPrimaryKey()+ "/" +  sellingAd.getAdUid(), value);

        updatedResults.put("/" + USER_TABLE + "/" + uid + "/" + sellingAd.getAdUid(), value);

        updatedResults.put("/" + CITY_TABLE + "/" + sellingAd.getCity() + "/" + sellingAd.getAdUid(), value);

        // All four paths go into one updateChildren call, so they are applied as a single update.
        FirebaseCommon.mDatabase.updateChildren(updatedResults);

    }

    /**
     * Each image is passed to deletePhoto, which acts only on uploaded photos.
     */
    public static void deletePhotos(SellingAd sellingAd, String uid) {
        for (Photo photo: sellingAd.getImages()) {
            deletePhoto(photo, sellingAd, uid);
        }
    }

    /**
     * The storage path ads/uid/adUid/photoId.jpg must match the one used at upload; the result of
     * delete is not observed.
     */
    public static void deletePhoto(Photo photo, SellingAd sellingAd, String uid) {
        // Only custom photos are kept in the storage
        if (photo.getType() == Photo.UPLOADED) {

            // Create a reference to the file to delete
            StorageReference photoRef = FirebaseCommon.storageRef.child("ads/"+uid+ "/" + sellingAd.getAdUid() + "/" + photo.getPhotoId() + ".jpg");


            // Delete the file
            photoRef.delete();

        }


    }



}
