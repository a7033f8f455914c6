/*
 * Shows where a book can be bought, in two sections: external e-commerce offers fetched by an
 * Amazon task, and selling ads from the app's network loaded near the device's last known
 * location. onCreateView starts the offer fetch and then the permission check; a granted location
 * permission leads to loadLocationAndInit, then init, which loads ads within the stored maximum
 * distance. Two empty flags, cleared as results arrive, decide between the results layout and a
 * "no data" placeholder. A settings dialog lets the user hide either section and pick a radius;
 * these choices persist in shared preferences and drive the visibility toggles.
 */
package com.drarotro.shabookam.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarotro.shabookam.InternalBrowserActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.SellingAdManager;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.EcommerceOffer;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.net.amazon.AmazonTask;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.EcommerceViewHolder;
import com.drarotro.shabookam.ui.viewholder.SellingAdViewHolder;
import com.drarotro.shabookam.user.SellingAdDetailActivity;
import com.drarotro.shabookam.utils.Constants;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Implements the click, seek bar and checkbox listeners itself so the settings dialog's controls
 * all route back into this fragment.
 */
@Deprecated
public class BookDetailMarketFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Radius choices in km for the five seek bar positions 0 to 4; -1 means no distance limit and
     * is also the stored default.
     */
    private final static int DISTANCE_DEFAULT = -1;
    private final static int DISTANCE_0 = 10;
    private final static int DISTANCE_1 = 25;
    private final static int DISTANCE_2 = 50;
    private final static int DISTANCE_3 = 100;

    private Activity activity;

    private ArrayList<EcommerceOffer> ecommerceOffers = new ArrayList<>();
    private StaticListRecyclerAdapter<EcommerceOffer, EcommerceViewHolder> ecommerceAdapter;

    private RecyclerView adsRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferencesManager sharedPreferencesManager;

    private View ecommerceLayout;
    private View networkLayout;
    private View dataFoundLayout;
    private View noDataFoundLayout;
    private Book book;
    private FusedLocationProviderClient mFusedLocationClient;
    private AlertDialog dialog;
    private TextView distanceText;
    private SeekBar distanceBar;
    private CheckBox checkBoxEcommerce;
    private CheckBox checkBoxNetwork;

    /**
     * Last known device location; kept between refreshes because init ignores a null location and
     * reuses the previous one.
     */
    private Location myLocation;
    /**
     * Loaded from preferences at view creation and rewritten on every user move of the distance
     * bar.
     */
    private int maxDistanceKm;
    /**
     * Both flags start true and only ever become false; the placeholder shows while both are true.
     */
    private boolean emptyEcommerce = true;
    private boolean emptyNetwork = true;

    public BookDetailMarketFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_book_detail_market, container, false);

        activity = getActivity();
        if (activity != null) {
            CacheManager cache = CacheManager.getInstance(activity);
            sharedPreferencesManager = SharedPreferencesManager.getInstance(activity);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            Intent intent = activity.getIntent();

            adsRecyclerView = view.findViewById(R.id.ads_recycler_view);
            ecommerceLayout = view.findViewById(R.id.ecommerce_layout);
            networkLayout = view.findViewById(R.id.network_layout);

            dataFoundLayout = view.findViewById(R.id.data_found_layout);
            noDataFoundLayout = view.findViewById(R.id.no_data_found_layout);
            ImageView noResultImage = noDataFoundLayout.findViewById(R.id.base_layout_image);
            noResultImage.setImageResource(R.drawable.sorry_404);
            TextView noResultText = noDataFoundLayout.findViewById(R.id.base_layout_text);
            noResultText.setText(R.string.sorry_no_selling_ads);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            // Reverse layout with stack-from-end puts the list's last element at the top.
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);
            adsRecyclerView.setLayoutManager(linearLayoutManager);

            RecyclerView ecommerceOffersRecyclerView = view.findViewById(R.id.ecommerce_recycler_view);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            // Swipe refresh stays off until the first ad load completes and installs a refresh
            // listener.
            swipeRefreshLayout.setEnabled(false);
            LinearLayoutManager ecommerceLayoutManager = new LinearLayoutManager(getActivity());
            ecommerceLayoutManager.setReverseLayout(true);
            ecommerceLayoutManager.setStackFromEnd(true);
            ecommerceOffersRecyclerView.setLayoutManager(ecommerceLayoutManager);

            ecommerceAdapter =
                    new StaticListRecyclerAdapter<>(activity, EcommerceViewHolder.class, R.layout.item_ecommerce_offer, ecommerceOffers);
            // Each offer tap opens its link in the in-app browser, reading the offer from the
            // tapped view's tag.
            ecommerceAdapter.setItemClickListener(offerView -> {
                EcommerceOffer offer = (EcommerceOffer) offerView.getTag();

                Intent browserIntent = new Intent(activity, InternalBrowserActivity.class);
                browserIntent.putExtra("book url", offer.getLinkUrl());
                startActivity(browserIntent);
            });
            ecommerceOffersRecyclerView.setAdapter(ecommerceAdapter);

            View actionSettings = view.findViewById(R.id.action_settings);
            actionSettings.setOnClickListener(this);

            // Read before the settings dialog can be opened, so the bar and text always start from
            // the stored radius.
            maxDistanceKm = sharedPreferencesManager.getInt("cached_max_distance_km", DISTANCE_DEFAULT);

            try {
                book = (Book) intent.getSerializableExtra("requested book");

                if (book != null) {
                    // The Amazon endpoint comes from the cached web-service configuration; the
                    // search uses the book's title and printable authors.
                    new AmazonTask(cache.getCachedWSConfiguration().getAmazonWsEndpoint(), book.getTitle(),
                            book.getPrintableAuthors(), amazonOffer -> {
                        if (amazonOffer != null) {
                            emptyEcommerce = false;
                            ecommerceOffers.add(amazonOffer);
                            // View updates are posted to the UI thread because this callback may
                            // run on a background thread.
                            activity.runOnUiThread(() -> {
                                ecommerceAdapter.setFilter("");
                                ecommerceAdapter.notifyDataSetChanged();
                                toggleEcommerceVisibility();
                                toggleNoDataFoundLayout();
                            });
                        }
                    }).execute();
                }

            } catch (Exception e) {
                Log.e("INFOCAT_INSTABOOK", "error: ", e);
                Toast.makeText(activity, "Ooops! something went wrong :(", Toast.LENGTH_SHORT).show();
            }

            // Passing true makes the toggle also check location permission and start the ad load,
            // or ask for the permission.
            toggleNetworkVisibility(true);
            toggleNoDataFoundLayout();
        }

        return view;
    }

    @SuppressLint("MissingPermission")
    private void loadLocationAndInit() {
        try {
            // The success listener is tied to the activity's lifecycle; a SecurityException,
            // thrown if the permission is missing, silently skips the load.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(activity, this::init);
        } catch (SecurityException ignored) {
        }
    }

    @SuppressLint("MissingPermission")
    private void init(Location location) {

        // getLastLocation can deliver null; the previous location is then kept, and it may still
        // be null on the first load.
        if (location != null) {
            myLocation = location;
        }

        // Ads are filtered by book key, location and maxDistanceKm, where -1 means no limit; each
        // completed load replaces the adapter with a new one built on the returned list.
        SellingAdManager.loadBookAds(book.getPrimaryKey(), myLocation, maxDistanceKm, ads -> {

            if (!ads.isEmpty()) {
                emptyNetwork = false;
            }

            // Passing false only updates visibility, so showing results does not start another
            // permission check and load.
            toggleNetworkVisibility(false);
            toggleNoDataFoundLayout();

            StaticListRecyclerAdapter<SellingAd, SellingAdViewHolder> refAdapter =
                    new StaticListRecyclerAdapter<>(activity, SellingAdViewHolder.class, R.layout.item_book_selling_ad, ads);
            refAdapter.setItemClickListener(view -> {
                SellingAd ad = (SellingAd) view.getTag();

                Intent detailIntent = new Intent(activity, SellingAdDetailActivity.class);
                detailIntent.putExtra("SELLING_AD_EXTRA", ad);
                detailIntent.putExtra("IS_MY_AD_EXTRA", false);
                String transitionName = getString(R.string.transition_book_cover);
                View imageView = view.findViewById(R.id.book_image);
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, transitionName);
                ActivityCompat.startActivity(activity, detailIntent, options.toBundle());

            });
            adsRecyclerView.setAdapter(refAdapter);
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
            // A pull-to-refresh reruns init with the stored location rather than asking for a new
            // one.
            swipeRefreshLayout.setOnRefreshListener(() -> init(this.myLocation));
        });

        // Runs right after the load is requested, before its callback, so it reflects only results
        // already received.
        toggleNoDataFoundLayout();
    }

    private void requestNeededPermissions() {
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, Constants.REQUEST_PERMISSIONS);
    }

    /**
     * Only the first grant result is checked, since a single location permission is requested; a
     * cancelled request gives empty arrays and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == Constants.REQUEST_PERMISSIONS
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted. Continue the action or workflow
            // in your app.
            loadLocationAndInit();
        }
    }

    private void toggleNoDataFoundLayout() {
        if (emptyNetwork && emptyEcommerce) {
            noDataFoundLayout.setVisibility(View.VISIBLE);
            dataFoundLayout.setVisibility(View.GONE);
        } else {
            noDataFoundLayout.setVisibility(View.GONE);
            dataFoundLayout.setVisibility(View.VISIBLE);
        }
    }

    private void toggleEcommerceVisibility() {
        // The section stays hidden when the user turned it off in preferences, even if offers
        // exist.
        boolean ecommerceIntent = sharedPreferencesManager.getBoolean("show_external_ecommerce_ads", true);

        if (ecommerceIntent && !emptyEcommerce) {
            ecommerceLayout.setVisibility(View.VISIBLE);
        } else {
            ecommerceLayout.setVisibility(View.GONE);
        }
    }

    private void toggleNetworkVisibility(boolean checkPermissions) {
        boolean networkIntent = sharedPreferencesManager.getBoolean("show_our_network_ads", true);

        if (networkIntent && !emptyNetwork) {
            networkLayout.setVisibility(View.VISIBLE);
        } else {
            networkLayout.setVisibility(View.GONE);
        }

        // The permission check and load run only when network ads are enabled and the caller asks
        // for them.
        if (networkIntent && checkPermissions) {
            int hasLocationPermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                loadLocationAndInit();
            } else {
                requestNeededPermissions();
            }
        }
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder;

        switch (v.getId()) {

            // The dialog's Cancel and Save buttons also route to this onClick; checkbox states
            // start from preferences.
            case R.id.action_settings:
                builder = new AlertDialog.Builder(activity);

                LayoutInflater inflater = LayoutInflater.from(activity);
                View dialogLayout = inflater.inflate(R.layout.dialog_market_settings, null, false);
                dialogLayout.findViewById(R.id.action_cancel).setOnClickListener(this);
                dialogLayout.findViewById(R.id.action_save).setOnClickListener(this);
                checkBoxEcommerce = dialogLayout.findViewById(R.id.checkbox_ecommerce);
                checkBoxNetwork = dialogLayout.findViewById(R.id.checkbox_network);

                boolean ecommerceIntent = sharedPreferencesManager.getBoolean("show_external_ecommerce_ads", true);
                boolean networkIntent = sharedPreferencesManager.getBoolean("show_our_network_ads", true);
                checkBoxEcommerce.setChecked(ecommerceIntent);
                checkBoxNetwork.setChecked(networkIntent);

                distanceText = dialogLayout.findViewById(R.id.distance_text);
                // The distance text is filled before the bar is looked up, because
                // updateDistanceText needs only distanceText.
                updateDistanceText();
                distanceBar = dialogLayout.findViewById(R.id.distance_bar);
                distanceBar.setOnSeekBarChangeListener(this);
                updateDistanceBar();

                checkBoxNetwork.setOnCheckedChangeListener(this);
                toggleDistanceVisibility(checkBoxNetwork.isChecked());

                builder.setTitle(R.string.choose_what_to_show);
                builder.setView(dialogLayout);
                dialog = builder.show();
                break;

            case R.id.action_save:
                // Preferences are saved before the toggles run, because both toggles read them
                // back.
                sharedPreferencesManager.setBoolean("show_external_ecommerce_ads", checkBoxEcommerce.isChecked());
                sharedPreferencesManager.setBoolean("show_our_network_ads", checkBoxNetwork.isChecked());

                toggleEcommerceVisibility();
                // This call can itself start a location load; with the network box checked, init
                // below also runs at once with the current location.
                toggleNetworkVisibility(true);

                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if (checkBoxNetwork.isChecked()) init(myLocation);
                break;

            case R.id.action_cancel:
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                break;
        }
    }

    private void updateDistanceBar() {
        int bar = 0;

        // Maps the stored radius to a bar position; for example -1 gives position 4 and 50 gives
        // 2. Any other value leaves position 0.
        switch (maxDistanceKm) {
            case DISTANCE_0:
                bar = 0;
                break;
            case DISTANCE_1:
                bar = 1;
                break;
            case DISTANCE_2:
                bar = 2;
                break;
            case DISTANCE_3:
                bar = 3;
                break;
            case DISTANCE_DEFAULT:
                bar = 4;
                break;
        }

        distanceBar.setProgress(bar);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves are handled, so setProgress in updateDistanceBar does not write back.
        // The radius is stored at once, so it persists whether the dialog is saved or cancelled.
        if (fromUser) {
            switch (progress) {
                case 0:
                    maxDistanceKm = DISTANCE_0;
                    break;
                case 1:
                    maxDistanceKm = DISTANCE_1;
                    break;
                case 2:
                    maxDistanceKm = DISTANCE_2;
                    break;
                case 3:
                    maxDistanceKm = DISTANCE_3;
                    break;
                case 4:
                    maxDistanceKm = DISTANCE_DEFAULT;
                    break;
            }

            sharedPreferencesManager.setInt("cached_max_distance_km", maxDistanceKm);
            updateDistanceText();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateDistanceText() {
        String textToDisplay;
        // Positive radii show the radius text, for example 25 km for position 1; -1 shows the
        // no-limit text.
        if (maxDistanceKm > 0) {
            textToDisplay = "Nel raggio di " + maxDistanceKm + " km";
        } else {
            textToDisplay = "Nessun limite di distanza";
        }

        distanceText.setText(textToDisplay);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the network box hides the distance controls, since the radius applies only to
        // network ads.
        if (buttonView.getId() == R.id.checkbox_network) {
            toggleDistanceVisibility(isChecked);
        }
    }

    private void toggleDistanceVisibility(boolean visible) {
        if (visible) {
            distanceText.setVisibility(View.VISIBLE);
            distanceBar.setVisibility(View.VISIBLE);
        } else {
            distanceBar.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }
    }
}
