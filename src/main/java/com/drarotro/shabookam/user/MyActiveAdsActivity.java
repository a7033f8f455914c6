/*
 * Lists the signed-in user's own selling ads live from the Firebase Realtime Database and lets the
 * user open, delete with undo, or search them, or post a new ad from the floating button. A
 * LiveListRecyclerAdapter listens to the query from startListening in onCreate until stopListening
 * in onDestroy. Its onChanged callback hides the loading view and switches between the list and
 * the empty-state layout. A delete goes to SellingAdManager immediately, while the ad's photos are
 * removed only when the snackbar closes without its undo action being pressed. Search text is
 * lower-cased with the default locale before it becomes the adapter filter.
 */
package com.drarotro.shabookam.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.InstabookActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseCommon;
import com.drarotro.shabookam.firebase.SellingAdManager;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.ui.adapter.LiveListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.SellingAdViewHolder;
import com.drarotro.shabookam.utils.ActionCommon;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.Query;

import java.util.Locale;

public class MyActiveAdsActivity extends InstabookActivity implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Intent extra key for a start position.
     */
    public static final String START_POSITION_EXTRA = "START_POSITION_EXTRA";

    LiveListRecyclerAdapter<SellingAd, SellingAdViewHolder> adapter;
    View noDataFoundLayout;
    private View dataFoundLayout;

    private SearchView searchView;

    private RecyclerView recyclerView;
    private View loadingView;

    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_my_active_ads);

        //Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        //Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enabling Up / Back navigation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(this);
        }

        // data found / no data found views
        noDataFoundLayout = findViewById(R.id.no_data_found_layout);
        dataFoundLayout = findViewById(R.id.data_found_layout);

        ImageView noDataFoundImage = findViewById(R.id.no_data_found_image);
        TextView noDataFoundText = findViewById(R.id.no_data_found_text);
        // The shared empty-state views are filled with the ads-specific image and text, so the
        // same layout can serve this screen.
        noDataFoundImage.setImageResource(R.drawable.no_ads_found);
        noDataFoundText.setText(R.string.no_ads_found);

        recyclerView = findViewById(R.id.ads_recycler_view);
        // Tells RecyclerView that content changes do not change the RecyclerView's own size,
        // letting it skip a full relayout when items change.
        recyclerView.setHasFixedSize(true);

        // With reverseLayout, position 0 is drawn at the bottom; because the query sorts by
        // ascending date, the ad with the largest date value appears at the top.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stack items from bottom to top
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);

        // Loading view
        loadingView = findViewById(R.id.loading);
        // The loading view stays visible until the adapter's first onChanged hides it.
        loadingView.setVisibility(View.VISIBLE);

        // Ads are read from the user's own branch, sell/user-selling-ad/<uid>, ordered by each
        // ad's date child.
        Query mQuery = FirebaseCommon.mDatabase.child("sell").child("user-selling-ad").child(session.getUid()).orderByChild("date");

        adapter = new LiveListRecyclerAdapter<SellingAd, SellingAdViewHolder>(
                this, SellingAd.class,
                SellingAdViewHolder.class, R.layout.item_user_selling_ad,
                mQuery);

        adapter.setItemClickListener(view -> {
            // The clicked view carries its SellingAd as the tag, so one listener serves both the
            // delete button and a tap anywhere else on the row.
            final SellingAd sellingAd = (SellingAd) view.getTag();

            if (view.getId() == R.id.action_delete) {
                // Delete the selling ad
                SellingAdManager.deleteSellingAd(sellingAd, session.getUid());

                // set a snackbar
                final Snackbar deleteSnackbar = Snackbar.make(recyclerView, R.string.ad_deleted_successfully,
                        Snackbar.LENGTH_LONG);
                deleteSnackbar.setAction(getString(R.string.annulla).toUpperCase(Locale.getDefault()), undoButton ->
                        // Restore the deleted selling ad
                        SellingAdManager.writeSellingAd(sellingAd, session.getUid()))
                        .setActionTextColor(Color.YELLOW);
                deleteSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // delete the ad's photos once the snackbar is gone, unless the delete was undone
                        if (event != DISMISS_EVENT_ACTION)
                            SellingAdManager.deletePhotos(sellingAd, session.getUid());

                        // Re-evaluated when the snackbar closes because the delete may have
                        // emptied the list; only noDataFoundLayout is toggled here, while
                        // dataFoundLayout keeps whatever onChanged last set.
                        if (adapter.getItemCount() > 0) {
                            noDataFoundLayout.setVisibility(View.GONE);
                        } else {
                            noDataFoundLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                deleteSnackbar.show();
            } else {
                // Any click other than delete opens the detail screen with the ad and a flag
                // marking it as the user's own.
                Intent intent = new Intent(this, SellingAdDetailActivity.class);
                intent.putExtra("SELLING_AD_EXTRA", sellingAd);
                intent.putExtra("IS_MY_AD_EXTRA", true);

                // Create the transition animation on the book cover image
                final String IMAGE_TRANSITION_NAME = getString(R.string.transition_book_cover);
                // The book image in the tapped row is the shared element, and
                // IMAGE_TRANSITION_NAME is the name the detail screen's view must use to receive
                // the animation.
                ActivityCompat.startActivity(this, intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this, view.findViewById(R.id.book_image),
                                IMAGE_TRANSITION_NAME).toBundle());
            }
        });

        // On each full data change from the live query the loading state ends and the layouts
        // switch; an empty result, for example, hides the spinner and shows the no-ads layout.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loadingView.setVisibility(View.GONE);
                showOrHideNoDataFoundLayout(adapter.getItemCount() == 0);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (positive dy) hides the button and scrolling up shows it; a dy of
                // 0 leaves it as it is.
                if (dy > 0) {
                    fab.hide();
                } else if (dy < 0) {
                    fab.show();
                }
            }
        });
        // Listening starts after the click, data and scroll listeners are in place, so the first
        // results find them registered; stopListening in onDestroy is the matching call.
        adapter.startListening();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        adapter.stopListening();
        super.onDestroy();
    }

    /**
     * Leaves exactly one of the list and empty-state layouts visible for the given flag.
     */
    private void showOrHideNoDataFoundLayout(boolean noDataFound) {
        if (noDataFound) {
            dataFoundLayout.setVisibility(View.GONE);
            noDataFoundLayout.setVisibility(View.VISIBLE);
        } else {
            dataFoundLayout.setVisibility(View.VISIBLE);
            noDataFoundLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Pressing the search icon wires this activity as the query listener; the FAB click goes
        // to ActionCommon.postAd with a null second argument.
        if (v.equals(searchView)) {
            searchView.setOnQueryTextListener(this);
        } else if (v.getId() == R.id.fab) {
            ActionCommon.postAd(this, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_bar, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // Only a search-click listener is set here; onClick attaches the query listener once
            // the icon is pressed.
            searchView = (SearchView) searchItem.getActionView();
            searchView.setOnSearchClickListener(this);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Check if the right operation was requested
        if (item.getItemId() == android.R.id.home) {
            // Get the parent activity intent
            final Intent parentIntent = NavUtils.getParentActivityIntent(this);

            // A null parent intent falls through to finishing this activity.
            if (parentIntent != null && NavUtils.shouldUpRecreateTask(this, parentIntent)) {

                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(parentIntent)
                        // Navigate up to the closest parent
                        .startActivities();
            } else {
                // Use a different transition for smaller API devices
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        ActionCommon.hideKeyboard(this);
        // Returning true marks the submit as handled after filtering and hiding the keyboard.
        return true;
    }

    private void search(String query) {
        if (query != null && !query.isEmpty()) {
            // A non-empty query is lower-cased in the default locale before filtering, so "Harry"
            // becomes "harry"; a null or empty query clears the filter instead.
            adapter.setFilter(query.toLowerCase(Locale.getDefault()));
        } else {
            resetSearch();
        }
    }

    private void resetSearch() {
        // An empty string clears the filter here, and the keyboard is hidden too, so erasing the
        // search text also dismisses the keyboard.
        adapter.setFilter("");
        // hide keyboard
        ActionCommon.hideKeyboard(this);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        search(query);
        // Returning false lets the SearchView run its default handling after each keystroke.
        return false;
    }
}
