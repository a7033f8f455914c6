/*
 * Represents a photo item that moves from LOCAL to UPLOADED once a remote URI is set. It also
 * provides a shared ADD_PHOTO_ITEM placeholder that marks an "add photo" entry. Identity rests
 * only on photoId, which defaults to the creation time in milliseconds, so equals and hashCode
 * ignore the URIs, type and progress. Upload progress is excluded from Firebase, and the filter
 * keeps every photo.
 */
package com.drarotro.shabookam.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;

public class Photo implements Serializable, Filterable {

    /**
     * Possible values of type: the placeholder, a photo not yet uploaded, and one with a remote
     * URI.
     */
    public static final int ADD_PHOTO = 1;
    public static final int LOCAL = 2;
    public static final int UPLOADED = 3;
    private static final long ADD_PHOTO_ID = -1L;

    /**
     * A single shared placeholder with id -1, which a creation timestamp never produces, so it
     * equals no real photo.
     */
    public static final Photo ADD_PHOTO_ITEM;

    static {
        ADD_PHOTO_ITEM = new Photo();
        ADD_PHOTO_ITEM.type = ADD_PHOTO;
        ADD_PHOTO_ITEM.photoId = ADD_PHOTO_ID;
    }


    private String localUri;
    private String remoteUri;
    private int type = LOCAL;
    private long photoId;
    private int progress = 0;

    public Photo() {
        super();
        // Two photos created in the same millisecond get the same id and therefore compare equal.
        photoId = System.currentTimeMillis();
    }

    public int getType() {
        return type;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
        // Setting a remote URI always marks the photo as uploaded, whatever its previous type.
        this.type = UPLOADED;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Photo photo = (Photo) o;

        return photoId == photo.photoId;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, consistent with
        // equals.
        return (int) (photoId ^ (photoId >>> 32));
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Exclude
    public int getProgress() {
        return this.progress;
    }

    @Override
    public String toString() {
        return "Photo{" +
                "localUri='" + localUri + '\'' +
                ", remoteUri='" + remoteUri + '\'' +
                ", type=" + type +
                ", photoId=" + photoId +
                ", progress=" + progress +
                '}';
    }

    @Override
    public boolean isCompliant(String filter) {
        // Always true, so any filter text keeps every photo.
        return true;
    }
}
