/*
 * Holds every field of a book ad, from the book and copy counts to price, location and seller
 * contact, and turns it into a keyed map for storage through toMap. The static helpers map an ad
 * type id to its label and its color by indexing two parallel arrays with that id. Observers
 * registered through Observable are notified only by setBook and setMaxCopies; every other setter
 * changes its field without notice.
 */
package com.drarotro.shabookam.model;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.drarotro.shabookam.R;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

/**
 * An ad to sell, exchange or give away copies of a book. The ad type id is the position in
 * R.array.ad_type_array. Observers are told when the book or the maximum number of copies changes.
 */
public class SellingAd extends Observable implements Filterable {

    /**
     * The link prefix that SellingAdDetailActivity opens.
     */
    private static final String AD_URL = "http://www.booksale.example/ads?uid=";
    /**
     * Indexed by adTypeId in the same order as R.array.ad_type_array: id 0 gives
     * colorPrimary_green, 1 light blue, 2 amber; an id outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TYPE_COLORS = {R.color.colorPrimary_green,
            R.color.colorPrimary_light_blue, R.color.colorAccent_amber};

    private String adUid;
    private Book book;
    private int copies;
    private int maxCopies;
    private double pricePerCopy;
    private int adTypeId;
    private String bookStatus;
    /**
     * Defaults to the empty string, so toMap writes an empty value rather than null when no
     * edition is entered; notes works the same way.
     */
    private String edition = "";
    private String notes = "";
    private String city;
    /**
     * Defaults to 0.0 when no location is set, which is a real coordinate rather than a marker for
     * a missing one; lng behaves the same.
     */
    private double lat;
    private double lng;
    private String date;
    private String sellerUid;
    private String sellerName;
    private String sellerEmail;
    private String sellerPhone;
    private boolean showPhone;
    private ArrayList<Photo> images = new ArrayList<>();

    /**
     * Picks the label at position adTypeId in the string array, so id 1 gives the second entry; an
     * id past the array's end throws.
     */
    public static String obtainType(Context context, int adTypeId) {
        return context.getResources().getStringArray(R.array.ad_type_array)[adTypeId];
    }

    public static int obtainTypeColor(Context context, int adTypeId) {
        return ContextCompat.getColor(context, TYPE_COLORS[adTypeId]);
    }

    /**
     * The share link of this ad.
     */
    public String generateUrl() {
        // String concatenation turns a null adUid into the text null at the end of the link.
        return AD_URL + adUid;
    }

    public String getAdUid() {
        return adUid;
    }

    public void setAdUid(String adUid) {
        this.adUid = adUid;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        // setChanged must come before notifyObservers: Observable only calls its observers when
        // the changed flag is set, and clears the flag after the call.
        this.book = book;
        setChanged();
        notifyObservers();
    }

    /**
     * The key of the ad's book, under which the ad is indexed. Derived, so not stored as a field.
     */
    @Exclude
    public String getBookPrimaryKey() {
        // Needs a non-null book; with no book set this throws NullPointerException.
        return book.getPrimaryKey();
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        // Unlike setMaxCopies, this does not notify observers.
        this.copies = copies;
    }

    public int getMaxCopies() {
        return maxCopies;
    }

    public void setMaxCopies(int maxCopies) {
        this.maxCopies = maxCopies;
        setChanged();
        notifyObservers();
    }

    public double getPricePerCopy() {
        return pricePerCopy;
    }

    public void setPricePerCopy(double pricePerCopy) {
        this.pricePerCopy = pricePerCopy;
    }

    public int getAdTypeId() {
        return adTypeId;
    }

    public void setAdTypeId(int adTypeId) {
        this.adTypeId = adTypeId;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public void setBookStatus(String bookStatus) {
        this.bookStatus = bookStatus;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSellerUid() {
        return sellerUid;
    }

    public void setSellerUid(String sellerUid) {
        this.sellerUid = sellerUid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerEmail() {
        return sellerEmail;
    }

    public void setSellerEmail(String sellerEmail) {
        this.sellerEmail = sellerEmail;
    }

    public String getSellerPhone() {
        return sellerPhone;
    }

    public void setSellerPhone(String sellerPhone) {
        this.sellerPhone = sellerPhone;
    }

    public boolean isShowPhone() {
        return showPhone;
    }

    public void setShowPhone(boolean showPhone) {
        this.showPhone = showPhone;
    }

    public ArrayList<Photo> getImages() {
        return images;
    }

    public void setImages(ArrayList<Photo> images) {
        this.images = images;
    }

    /**
     * Keys are the bean property names, so the stored ad reads back as a SellingAd.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("adUid", adUid);
        // The book is nested as its own map, while images goes in as the list object itself.
        result.put("book", book.toMap());
        result.put("copies", copies);
        result.put("maxCopies", maxCopies);
        result.put("pricePerCopy", pricePerCopy);
        result.put("adTypeId", adTypeId);
        result.put("bookStatus", bookStatus);
        result.put("edition", edition);
        result.put("notes", notes);
        result.put("city", city);
        result.put("lat", lat);
        result.put("lng", lng);
        result.put("date", date);
        result.put("sellerUid", sellerUid);
        result.put("sellerName", sellerName);
        result.put("sellerEmail", sellerEmail);
        result.put("sellerPhone", sellerPhone);
        result.put("showPhone", showPhone);
        result.put("images", images);
        return result;
    }

    /**
     * Matches the book's title, description or authors, ignoring case.
     */
    @Override
    public boolean isCompliant(String filter) {
        // Lowercased in the default locale before it is handed to Book.isCompliant, so the book
        // must be set.
        return book.isCompliant(filter.toLowerCase(Locale.getDefault()));
    }
}
