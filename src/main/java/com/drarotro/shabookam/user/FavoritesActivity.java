/*
 * Shows the user's favorite books from CacheManager in a RecyclerView, with a search filter, an
 * optional banner ad and a tutorial overlay that can be dismissed for good. The constructor
 * registers the activity as an Observer of both BookStore and CacheManager, and onDestroy removes
 * both registrations. update acts only on CacheManager notifications: it prunes a book that is no
 * longer a favorite and re-applies the current filter. Filtering flows from onCreateOptionsMenu to
 * onClick, where the query listener is attached, then through onQueryTextChange or
 * onQueryTextSubmit into search and adapter.setFilter. currentFilter is shared between search and
 * update, so pruning keeps the user's query.
 */
package com.drarotro.shabookam.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.ShakeActivity;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.BookViewHolder;
import com.drarotro.shabookam.utils.ActionCommon;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class FavoritesActivity extends ShakeActivity implements Observer, View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Intent extra key for the adapter position to scroll to once the list is built; when the
     * extra is missing, getIntExtra returns 0, the top of the list.
     */
    public static final String START_POSITION_EXTRA = "START_POSITION_EXTRA";

    private StaticListRecyclerAdapter<Book, BookViewHolder> adapter;
    /**
     * The list handed to the adapter in onCreate; update removes entries from it in place with an
     * iterator and then asks the adapter to refresh.
     */
    private ArrayList<Book> favoriteBooks;

    private CacheManager cacheManager;
    /**
     * Last query applied to the adapter, where an empty string means no filter; update re-applies
     * it after a removal so the user's search survives the refresh.
     */
    private String currentFilter;

    private View noDataFoundLayout, dataFoundLayout;
    private SearchView searchView;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    private View tutorialMainView, dismissTutorial;

    /**
     * Registration happens when the activity object is created; onDestroy undoes both, so the two
     * singletons' observer lists do not keep a finished activity reachable.
     */
    public FavoritesActivity() {
        BookStore bookStore = BookStore.getInstance();
        cacheManager = CacheManager.getInstance(this);

        // Observable
        bookStore.addObserver(this);
        cacheManager.addObserver(this);

        // initialize search parameters
        currentFilter = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_books);

        // Find the toolbar view inside the activity layout
        toolbar = findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set the title
            actionBar.setTitle(getString(R.string.my_books));
            // Enabling Up / Back navigation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Intent intent = getIntent();

        final int startPosition = intent.getIntExtra(START_POSITION_EXTRA, 0);

        final RecyclerView recyclerView = findViewById(R.id.bookRecyclerView);
        // Returning false makes RecyclerView skip predictive item animations for this list, which
        // is refreshed wholesale with notifyDataSetChanged.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });

        // The adapter is built from the cached favorites at creation time; later changes reach it
        // only through update and onResume.
        favoriteBooks = cacheManager.getFavoriteBooks();
        adapter = new StaticListRecyclerAdapter<>(this, BookViewHolder.class,
                R.layout.item_book, favoriteBooks);
        recyclerView.setAdapter(adapter);

        // data found / no data found views
        noDataFoundLayout = findViewById(R.id.no_data_found_layout);
        dataFoundLayout = findViewById(R.id.data_found_layout);
        // Must run after the adapter is created, because it picks the visible layout from
        // adapter.getItemCount.
        showOrHideNoDataFoundLayout();

        // Initialize the Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // A banner is requested when the session has the FREE license, or when it has neither ADV
        // nor PREMIUM; for example, a session holding only PREMIUM gets no request and mAdView
        // stays null.
        if (session.hasLicenseFREE() || (!session.hasLicenseADV() && !session.hasLicensePREMIUM())) {
            // Banner Ad
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // tutorial UI
        tutorialMainView = findViewById(R.id.tutorialMainView);
        // The dismiss listener and tutorial text are set only when the preference asks for the
        // tutorial; otherwise the overlay is hidden at once and dismissTutorial stays null, so
        // onClick can never match it.
        if (preferencesManager.isShowFavoriteBooksTutorial()) {
            dismissTutorial = findViewById(R.id.dismissTutorial);
            dismissTutorial.setOnClickListener(this);

            TextView tutorialText = findViewById(R.id.tutorialText);
            tutorialText.setText(R.string.favorite_books_tutorial);
        } else {
            tutorialMainView.setVisibility(View.GONE);
        }

        // RecyclerView is scrolled to a specified position
        recyclerView.scrollToPosition(startPosition);
    }

    /**
     * Leaves exactly one of the two layouts visible after each call; a count of 0, for example
     * after the last favorite is removed, shows the no-data layout.
     */
    private void showOrHideNoDataFoundLayout() {
        if (adapter.getItemCount() == 0) {
            dataFoundLayout.setVisibility(View.GONE);
            noDataFoundLayout.setVisibility(View.VISIBLE);
        } else {
            dataFoundLayout.setVisibility(View.VISIBLE);
            noDataFoundLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only CacheManager changes are handled; BookStore notifications reach this method but are
        // ignored.
        if (o.equals(cacheManager)) {
            // The favorite books in the cache have changed: drop the first one no longer marked as favorite
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Iterator<Book> iterator = favoriteBooks.iterator();
                    while (iterator.hasNext()) {
                        Book book = iterator.next();

                        // The break below stops at the first match, so each notification removes
                        // at most one book; the iterator's remove is used because removing from
                        // the list directly while iterating over it would throw
                        // ConcurrentModificationException.
                        if (!cacheManager.isFavoriteBook(book)) {
                            iterator.remove();
                            // The filter is re-applied before the refresh so the shortened list is
                            // shown through the same query the user typed.
                            adapter.setFilter(currentFilter);
                            // Reset the book view adapter
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    // show no data found layout
                    showOrHideNoDataFoundLayout();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Rebinds every row each time the activity returns to the foreground, so the rows show the
        // current state of their Book objects.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_bar, menu);

        // Only a search-click listener is set here; the query listener is attached later, in
        // onClick, once the search icon is pressed.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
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

            // A null parent intent, meaning no parent is declared, falls through to finishing this
            // activity.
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
    public void onClick(View v) {
        // Pressing the search icon makes this activity the query listener, from which point each
        // text change calls search.
        if (v.equals(searchView)) {
            searchView.setOnQueryTextListener(this);
        } else if (v.equals(dismissTutorial)) {
            tutorialMainView.setVisibility(View.GONE);
            // Clearing the preference keeps the tutorial hidden on later visits, since onCreate
            // checks it.
            preferencesManager.setShowFavoriteBooksTutorial(false);
        }
    }

    /**
     * Stores the query first, even when it is null or empty; resetSearch then overwrites it with
     * an empty string, so currentFilter is never left null for update to re-apply.
     */
    private void search(String query) {
        currentFilter = query;
        if (query != null && !query.isEmpty()) {
            adapter.setFilter(currentFilter);
        } else {
            resetSearch();
        }
    }

    private void resetSearch() {
        currentFilter = "";
        adapter.setFilter(currentFilter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        ActionCommon.hideKeyboard(this);
        // Returning true marks the submit as handled after filtering and hiding the keyboard.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        search(query);
        // Returning false lets the SearchView run its default handling after filtering on each
        // keystroke.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Unregister this object from CacheManager
        if (cacheManager != null) {
            cacheManager.deleteObserver(this);
        }
        // and from BookStore, which the constructor registers with too
        BookStore.getInstance().deleteObserver(this);
        super.onDestroy();
    }
}
