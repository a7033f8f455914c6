/*
 * Holds a user's account details, location and messaging token as a plain bean with a getter and
 * setter per field. The six-argument constructor fills it from the sign-in account, and the
 * remaining fields are set later through their setters.
 */
package com.drarotro.shabookam.model;

/**
 * An app user, stored under users/uid. uid is the app's own uid, not the sign-in provider's.
 */
public class User {

    private String uid;
    private String email;
    private String username;
    private String displayName;
    private String phoneNumber;
    private String photoUrl;
    private String city;
    /**
     * Stays 0.0 until a location is set, so a user without one reads as lat 0, lng 0; lng works
     * the same way.
     */
    private double lat;
    private double lng;
    /**
     * Stays null until set; neither constructor fills it.
     */
    private String fcmToken;

    /**
     * Leaves every field at its default, for code that builds a User and then fills it field by
     * field.
     */
    public User() {
    }

    /**
     * A new user from the sign-in account's data. username is the name the user signs in with.
     */
    public User(String uid, String email, String username, String displayName, String phoneNumber, String photoUrl) {
        // city, lat, lng and fcmToken are not set here and keep null, 0.0, 0.0 and null.
        this.uid = uid;
        this.email = email;
        this.username = username;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
