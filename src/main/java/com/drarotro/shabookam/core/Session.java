package com.drarotro.shabookam.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.multidex.MultiDex;

import com.drarotro.shabookam.BuildConfig;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.dao.UIDProperty;
import com.drarotro.shabookam.model.Quote;
import com.drarotro.shabookam.model.User;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.utils.AdMobUtility;
import com.drarotro.shabookam.utils.ClipboardUtility;
import com.orm.SugarApp;

import java.util.List;
import java.util.UUID;

/**
 * Application class owning the session state
 *
 *
 */
public class Session extends SugarApp{

    /**
     * This is the Application subclass. Its fields live for the whole process and are shared by
     * every screen.
     */
    private AlertDialog popupWindow;
    private AdMobUtility adMobUtility;
    private SharedPreferencesManager sharedPreferencesManager;
    private List<String> apiKeyPool;
    private String currentApiKey;
    private String uid;
    private User currentUser;
    private TextView randomQuote;
    private TextView quoteAuthors;
    private Integer sharedGalleryPosition;
    private Button copyClip;

    @Override
    public void onCreate() {
        super.onCreate();
        adMobUtility = new AdMobUtility(false ,false ,false);
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this);
        apiKeyPool = sharedPreferencesManager.getApiKeyPool();
        currentApiKey = sharedPreferencesManager.getCurrentApiKey();
        // The gallery position is not persisted, so it starts at 0 on every process start.
        sharedGalleryPosition = 0;
    }

    public AdMobUtility getAdMobUtility() {
        return adMobUtility;
    }

    public void setAdMobUtility(AdMobUtility adMobUtility) {
        this.adMobUtility = adMobUtility;
    }

    public Boolean hasLicenseMIC(){
        // Licenses are checked by substring. The feature counts as licensed if the stored license
        // text contains the phrase anywhere.
        return sharedPreferencesManager.getLicense().contains("license microphone");
    }

    public Boolean hasLicenseADV(){
        return sharedPreferencesManager.getLicense().contains("license remove adv");
    }

    public Boolean hasLicenseTHEME(){
        return sharedPreferencesManager.getLicense().contains("license color");
    }

    public Boolean hasLicensePREMIUM(){
        return sharedPreferencesManager.getLicense().contains("license premium");
    }

    public Boolean hasLicenseFREE(){
        return sharedPreferencesManager.getLicense().contains("license free");
    }

    public Boolean shakeEnable(){
        return sharedPreferencesManager.isEnableShake();
    }

    /**
     * Get method for ApiKeyPool
     * @return List<String> -> the api key Pool
     */
    public List<String> getApiKeyPool() {
        // The value is re-read from preferences only when the cache is null. The setter updates
        // both the cache and preferences, so they stay in step.
        if (apiKeyPool == null)
            apiKeyPool = sharedPreferencesManager.getApiKeyPool();
        return apiKeyPool;
    }

    /**
     * Get method for Current ApiKey
     * @return String -> the current api Key
     */

    public String getCurrentApiKey() {
        if (currentApiKey == null)
            currentApiKey = sharedPreferencesManager.getCurrentApiKey();
        return currentApiKey;
    }

    /**
     * Set method for Api Key Pool
     * @param apiKeyPool for the user list of Api key
     */
    public void setApiKeyPool(List<String> apiKeyPool) {
        this.apiKeyPool = apiKeyPool;
        sharedPreferencesManager.setApiKeyPool(apiKeyPool);
    }

    /**
     * Set method for Current Api Key
     * @param currentApiKey for the user current Api Key
     */
    public void setCurrentApiKey(String currentApiKey) {
        this.currentApiKey = currentApiKey;
        sharedPreferencesManager.setCurrentApiKey(currentApiKey);
    }

    /**
     * Get method for UID
     * @return String -> the user UID
     */
    public String getUid() {
        // The UID is resolved once per process and then served from memory.
        if (uid == null){
            this.uid = loadUidFromDbOrGenerateNewOne();
        }
        return uid;
    }

    /**
     * Set method for the UID
     * @param uid for the user UID
     */
    public void setUid(String uid){
        this.uid = uid;
        writeOnDb(uid);
    }

    /**
     * The method for load or generate the new UID
     * @return String -> uid
     */
    private String loadUidFromDbOrGenerateNewOne(){
        List<UIDProperty> list = UIDProperty.listAll(UIDProperty.class);

        // On the first run or with an empty table, a random UUID is generated and stored, so later
        // launches return the same value.
        if (list == null || list.isEmpty()) {
            String uuid = String.valueOf(UUID.randomUUID());
            Log.v("INFOCAT_INSTABOOK", "UID Generato: " + uuid);

            writeOnDb(uuid);

            return uuid;
        } else {
            // Only the first row is read. writeOnDb keeps the table at one row.
            UIDProperty property = list.get(0);
            Log.v("INFOCAT_INSTABOOK", "UID Recuperato da SQLite: " + property.getUuid());
            return property.getUuid();
        }
    }

    /**
     * Method for write in the Db
     * @param uuid for the user uiid
     */
    private void writeOnDb(String uuid){
        // Every row is deleted before the save, so the table never holds more than one UID.
        UIDProperty.deleteAll(UIDProperty.class);
        UIDProperty uidProperty = new UIDProperty();
        uidProperty.setAppVersion(BuildConfig.VERSION_CODE);
        uidProperty.setUuid(uuid);
        uidProperty.save();
    }


    /**
     * Method to show and Hide the Custom AlertDialog
     * @param context -> the Activity context, for Inflate the CustomAlertDialog View
     * @param quote the quote to show in the View
     */
    public AlertDialog togglePopupWindowRandomQuote(Context context, Quote quote) {

        // A single dialog is reused. An open one is dismissed, then refilled with the new quote
        // and shown again.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // A dialog made for another activity (one since finished) is built again for this one.
        if (popupWindow == null || popupWindow.getOwnerActivity() != context) {
            createPopupRandomQuote(context);
        }

        randomQuote.setText((quote.getQuote() != null) ? quote.getQuote() : "");
        // The listeners are replaced on every call so that copying uses the quote currently shown,
        // not an earlier one. A null quote text or author is shown and copied as an empty string.
        randomQuote.setOnLongClickListener(view -> {
            ClipboardUtility.copyToClipboard(context, (quote.getQuote() != null) ? quote.getQuote() : "");
            return true;
        });
        quoteAuthors.setText((quote.getAuthor() != null) ? quote.getAuthor() : "");
        copyClip.setOnClickListener( v -> ClipboardUtility.copyToClipboard(context, (quote.getQuote() != null) ? quote.getQuote() : ""));
        popupWindow.show();
        return popupWindow;
    }
    /**
     * Method to create the AlertDialog Quote with close and clip button for the user
     * @param context -> the Activity context
     */
    @SuppressLint("InflateParams")
    private void createPopupRandomQuote(Context context){

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = null;
        if (layoutInflater != null) {
            // The view is inflated without a parent because the dialog supplies its own container.
            // The lint warning about this is suppressed above.
            popupView = layoutInflater.inflate(R.layout.popup_random_quotes, null);
        }
        if (popupView != null) {
            AlertDialog.Builder popupWindowDialog = new AlertDialog.Builder(context);
            randomQuote = popupView.findViewById(R.id.random_quote);
            quoteAuthors = popupView.findViewById(R.id.quoteAuthors);
            Button btnDismiss = popupView.findViewById(R.id.popup_close);
            copyClip = popupView.findViewById(R.id.copyClipboard);
            btnDismiss.setOnClickListener(v -> {
                if (popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            });

            popupWindowDialog.setView(popupView);
            popupWindow = popupWindowDialog.create();
            popupWindow.setOwnerActivity((Activity) context);
            // Cancelable lets Back or a touch outside close the dialog as well as the close
            // button.
            popupWindow.setCancelable(true);
        }
    }

    /**
     * Get method for the Current User
     * @return User -> the current user
     */
    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Set method for the Current User
     * @param currentUser the current user
     */
    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate, so that classes in the
        // secondary dex files can be loaded.
        MultiDex.install(this);
    }

    /**
     * Get method for the Shared gallery Position
     * @return Integer -> the shared gallery position
     */
    public Integer getSharedGalleryPosition() {
        return sharedGalleryPosition;
    }
    /**
     * Set method for the Shared gallery Position
     * @param sharedGalleryPosition the shared gallery picture position
     */
    public void setSharedGalleryPosition(Integer sharedGalleryPosition) {
        this.sharedGalleryPosition = sharedGalleryPosition;
    }

}
