/*
 * Sells three in-app products, ad removal, microphone and colour themes, through the Play Billing
 * library and keeps the owned licenses in preferencesManager. onCreate loads the stored license
 * set, hides the buttons for products already owned and connects the BillingClient. Once setup
 * succeeds, readyToPurchase is set and updatePrices fetches SkuDetails, which are kept per product
 * and appended to the button labels. A button tap launches the billing flow with those details.
 * onPurchasesUpdated passes each purchase through manageProductPurchased and
 * manageProductOnSharedPreferences, which update the set, the buttons, the stored licenses and the
 * summary text.
 */
package com.drarotro.shabookam;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InAppPurchasesActivity extends InstabookActivity implements View.OnClickListener, PurchasesUpdatedListener {

    /**
     * A purchase with this SKU grants every product at once as "license premium" in
     * manageProductPurchased.
     */
    private static final String PRODUCT_ID_TEST = "android.test.purchased";

    private BillingClient billingClient;
    private TextView currentLicense;
    /**
     * Holds license names such as "license free", "license color", "license microphone", "license
     * remove adv" and "license premium". onCreate replaces it with the stored set.
     */
    private Set<String> licenseSet = new HashSet<>();
    private Button unlockThemes;
    private Button unlockMic;
    private Button unlockAds;
    private PopupWindow popupWindow;
    private Toolbar toolbar;
    /**
     * Each stays null until updatePrices receives details with a matching SKU; upgradeLicense
     * hands them to the billing flow.
     */
    private SkuDetails adsDetails;
    private SkuDetails themeDetails;
    private SkuDetails micDetails;

    private String adsId;
    private String micId;
    private String themeId;
    /**
     * False until billing setup reports OK, so tapping a product before then only shows the
     * billing error snackbar.
     */
    private Boolean readyToPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchases);
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_manage_license);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        unlockAds = findViewById(R.id.upgradeAdv);
        unlockThemes = findViewById(R.id.upgradeTheme);
        unlockMic = findViewById(R.id.upgradeMic);
        currentLicense = findViewById(R.id.current_license);

        licenseSet = preferencesManager.getLicense();
        readyToPurchase = false;

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    readyToPurchase = true;
                    updatePrices();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with this same listener, so a later successful setup runs
                // updatePrices again.
                billingClient.startConnection(this);
            }
        });

        // These SKUs are queried in updatePrices and compared with the returned details and with
        // purchased product ids.
        adsId = getString(R.string.billing_remove_adv);
        micId = getString(R.string.billing_unlock_mic);
        themeId = getString(R.string.billing_unlock_theme);

        unlockAds.setOnClickListener(this);
        unlockThemes.setOnClickListener(this);
        unlockMic.setOnClickListener(this);

        // Premium hides every button, and free shows every button whatever else the set holds.
        // Otherwise each owned product hides its own button, so {license color, license
        // microphone} leaves only the ad-removal button.
        if (licenseSet.contains("license premium")) {
            unlockAds.setVisibility(View.GONE);
            unlockThemes.setVisibility(View.GONE);
            unlockMic.setVisibility(View.GONE);
        } else if (licenseSet.contains("license free")) {
            unlockAds.setVisibility(View.VISIBLE);
            unlockThemes.setVisibility(View.VISIBLE);
            unlockMic.setVisibility(View.VISIBLE);
        } else {
            if (licenseSet.contains("license color")) {
                unlockThemes.setVisibility(View.GONE);
            }

            if (licenseSet.contains("license microphone")) {
                unlockMic.setVisibility(View.GONE);
            }

            if (licenseSet.contains("license remove adv")) {
                unlockAds.setVisibility(View.GONE);
            }
        }

        currentLicense.setText(buildLicenseText());
    }

    private void updatePrices() {
        List<String> skuList = new ArrayList<>();
        skuList.add(adsId);
        skuList.add(micId);
        skuList.add(themeId);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The first lambda parameter is a BillingResult. Each returned detail is matched to its
        // product field, and " - " plus the price is appended to the current button label.
        billingClient.querySkuDetailsAsync(builder.build(), (responseCode, skuDetailsList) -> {
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        String buttonText;
                        String price = details.getPrice();
                        if (details.getSku().equals(adsId)) {
                            adsDetails = details;
                            buttonText = unlockAds.getText().toString() + " - " + price;
                            unlockAds.setText(buttonText);
                        } else if (details.getSku().equals(micId)) {
                            micDetails = details;
                            buttonText = unlockMic.getText().toString() + " - " + price;
                            unlockMic.setText(buttonText);
                        } else if (details.getSku().equals(themeId)) {
                            themeDetails = details;
                            buttonText = unlockThemes.getText().toString() + " - " + price;
                            unlockThemes.setText(buttonText);
                        }
                    }
                }
            }
        });
    }

    //BILLING

    /**
     * Build the text that is shown on a window allowing the user to view the products
     * already bought.
     *
     * @return The final text to be displayed
     */
    private String buildLicenseText() {
        // "license free" overrides everything else in the set. Otherwise a header is followed by
        // one dash line per product. For {license color} the result is the header, a blank line
        // and "- " with the theme product name. Premium adds lines for all three products.
        String out;
        if (licenseSet.contains("license free")) {
            out = getString(R.string.no_purchased_products);
        } else {
            out = getString(R.string.purchased_products) + "\n\n";

            if (licenseSet.contains("license color")) {
                out += "- " + getString(R.string.product_theme) + "\n";
            }

            if (licenseSet.contains("license microphone")) {
                out += "- " + getString(R.string.product_mic) + "\n";
            }

            if (licenseSet.contains("license remove adv")) {
                out += "- " + getString(R.string.product_ads) + "\n";
            }

            if (licenseSet.contains("license premium")) {
                out += "- " + getString(R.string.product_theme) + "\n";
                out += "- " + getString(R.string.product_mic) + "\n";
                out += "- " + getString(R.string.product_ads) + "\n";
            }
        }
        return out;
    }


    @Override
    public void onClick(View v) {
        if (v.equals(unlockAds)) {
            upgradeLicense("license remove adv");
        } else if (v.equals(unlockThemes)) {
            upgradeLicense("license color");
        } else if (v.equals(unlockMic)) {
            upgradeLicense("license microphone");
        }
    }

    private void upgradeLicense(String id) {
        if (readyToPurchase) {
            // Maps the license name to its stored SkuDetails; an unmatched name launches nothing.
            switch (id) {
                case "license remove adv":
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(adsDetails).build();
                    billingClient.launchBillingFlow(this, flowParams);
                    break;
                case "license microphone":
                    flowParams = BillingFlowParams.newBuilder().setSkuDetails(micDetails).build();
                    billingClient.launchBillingFlow(this, flowParams);
                    break;
                case "license color":
                    flowParams = BillingFlowParams.newBuilder().setSkuDetails(themeDetails).build();
                    billingClient.launchBillingFlow(this, flowParams);
                    break;
            }
        } else {
            Snackbar.make(currentLicense, R.string.billing_error, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_in_app_purchases, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow navigates up to the parent activity.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else if (id == R.id.action_info) {
            togglePopupWindow();
        }
        // The info item also falls through to the superclass handler instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    private void togglePopupWindow() {
        // The popup is built on the first toggle and reused afterwards; each tap shows or hides
        // it.
        if (popupWindow == null) {
            createPopupWindow();
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // The toolbar supplies the window token, and the popup is centred on the screen.
            popupWindow.showAtLocation(toolbar, Gravity.CENTER, 0, 0);
        }
    }

    private void createPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.popup_in_app_products, null);
        }
        // With no inflater the popup gets a null view, and the close button wiring below is
        // skipped.
        popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        if (view != null) {
            TextView closeButton = view.findViewById(R.id.popup_close);
            closeButton.setOnClickListener(v -> {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            });
        }
    }


    //BILLING LISTENER

    public void onProductPurchased(Purchase purchase) {
        // Only the PURCHASED state is handled, so pending purchases, which the client allows,
        // change nothing here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            manageProductPurchased(purchase.getSku());
            manageProductOnSharedPreferences();
            Snackbar.make(currentLicense, R.string.congratulations_premium_user, Snackbar.LENGTH_LONG).show();
            updateLicenseText();
        }
    }

    /**
     * Product ids are compared with the same string resources as the SKU fields; the test SKU
     * hides all three buttons.
     */
    private void manageProductPurchased(String productId) {
        if (productId.equals(getString(R.string.billing_unlock_theme))) {
            unlockThemes.setVisibility(View.GONE);
            licenseSet.add("license color");
        } else if (productId.equals(getString(R.string.billing_remove_adv))) {
            unlockAds.setVisibility(View.GONE);
            licenseSet.add("license remove adv");
        } else if (productId.equals(getString(R.string.billing_unlock_mic))) {
            unlockMic.setVisibility(View.GONE);
            licenseSet.add("license microphone");
        }  else if (productId.equals(PRODUCT_ID_TEST)) {
            unlockAds.setVisibility(View.GONE);
            unlockMic.setVisibility(View.GONE);
            unlockThemes.setVisibility(View.GONE);
            licenseSet.add("license premium");
        }
    }

    private void manageProductOnSharedPreferences() {
        // Three entries without "license free" mean all three products are owned, so {license
        // color, license microphone, license remove adv} collapses to {license premium}. A set
        // such as {license free, license color, license microphone} is left as it is.
        if (licenseSet.size() == 3 && !licenseSet.contains("license free")) {
            licenseSet.clear();
            licenseSet.add("license premium");
        }
        // Drops "license free" from the set returned by preferencesManager, then stores
        // licenseSet.
        preferencesManager.getLicense().remove("license free");
        preferencesManager.setLicense(licenseSet);
    }

    private void updateLicenseText() {
        currentLicense.setText(buildLicenseText());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // An OK result processes every purchase in the list. A user cancel shows nothing, and any
        // other code is logged with its number and reported in a snackbar.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                onProductPurchased(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            String errorCode = "onBillingError: " + billingResult.getResponseCode();
            Log.e("INFOCAT_INSTABOOK", "errorCode: " + errorCode);
            Snackbar.make(currentLicense, R.string.billing_error, Snackbar.LENGTH_LONG).show();
        }
    }
}
