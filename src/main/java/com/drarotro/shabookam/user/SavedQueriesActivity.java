/*
 * Lists the user's saved searches from CacheManager in a RecyclerView that handles row gestures
 * and live text filtering. Two lists share the work: filteredList is what the adapter shows,
 * unfilteredList holds every saved query, and search rewrites the first from the second. The
 * activity observes CacheManager, so each cache change reloads unfilteredList, reapplies the
 * current search text and toggles the empty-state layout. The search box's text listener is
 * attached only after the search icon is clicked, and onDestroy drops the observer registrations.
 */
package com.drarotro.shabookam.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.InstabookActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.ui.adapter.QueryAdapter;
import com.drarotro.shabookam.ui.touch.SimpleItemTouchHelperCallback;
import com.drarotro.shabookam.utils.ActionCommon;
import com.github.jorgecastilloprz.FABProgressCircle;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SavedQueriesActivity
        extends InstabookActivity
        implements Observer, View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * This is the static key used to send an optional parameter which is the position
     * of the item to scroll to.
     * <p>
     * Use this key with Intent.putExtra(START_POSITION_EXTRA, &lt;position_int_value&gt;);
     */
    public static final String START_POSITION_EXTRA = "START_POSITION_EXTRA";

    /**
     * Adapter over filteredList; the touch helper also routes row gestures through it.
     */
    private QueryAdapter adapter;

    private CacheManager cacheManager;

    /**
     * Filtering helper reused for every search; it rewrites filteredList in place.
     */
    private ActionCommon<QueryResult> actionCommon = new ActionCommon<>();

    private ArrayList<QueryResult> filteredList;

    private View noDataFoundLayout;

    private View dataFoundLayout;

    private ArrayList<QueryResult> unfilteredList;

    private SearchView searchView;

    // NOTE: TUTORIAL
    private View tutorialMainView;

    /**
     * Only looked up when the tutorial is shown. Otherwise it stays null and onClick never matches
     * it.
     */
    private View dismissTutorial;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_queries);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.mySearches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int startPosition = getIntent().getIntExtra(START_POSITION_EXTRA, 0);
        cacheManager = CacheManager.getInstance(this);
        // After this registration, update runs whenever the cache reports a change; the matching
        // removal is in onDestroy.
        cacheManager.addObserver(this);

        RecyclerView recyclerView = findViewById(R.id.bookRecyclerView);

        // Predictive item animations are turned off, so no pre-layout pass tries to animate item
        // changes. The list is always refreshed wholesale with notifyDataSetChanged.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext()) {

            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        Log.d("INFOCAT_INSTABOOK", "UID: " + session.getUid());

        // filteredList is the adapter's backing list and is only ever mutated in place.
        // unfilteredList is a copy taken here, refreshed on each cache change, and is what a
        // cleared search restores.
        filteredList = cacheManager.getQueries();
        unfilteredList = new ArrayList<>(filteredList);

        noDataFoundLayout = findViewById(R.id.no_data_found_layout);
        dataFoundLayout = findViewById(R.id.data_found_layout);
        ImageView noDataFoundImage = findViewById(R.id.no_data_found_image);
        TextView noDataFoundText = findViewById(R.id.no_data_found_text);
        noDataFoundImage.setImageResource(R.drawable.no_search);
        noDataFoundText.setText(R.string.no_query_found);
        // This must run after both lists exist because it reads unfilteredList.
        showOrHideNoDataFoundLayout();

        FABProgressCircle progressCircle = findViewById(R.id.fabProgressCircle);

        adapter = new QueryAdapter(filteredList, R.layout.item_query, this, currentLanguage, progressCircle);
        recyclerView.setAdapter(adapter);
        // SimpleItemTouchHelperCallback forwards row drag and swipe events to the adapter.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // NOTE: TUTORIAL
        tutorialMainView = findViewById(R.id.tutorialMainView);
        // The overlay is part of the layout from the start and is hidden at once unless the
        // preference still asks for it.
        if (preferencesManager.isShowSavedQueriesTutorial()) {
            dismissTutorial = findViewById(R.id.dismissTutorial);
            dismissTutorial.setOnClickListener(this);
        } else {
            tutorialMainView.setVisibility(View.GONE);
        }

        // Defaults to 0, the top, when the caller passes no start position.
        recyclerView.scrollToPosition(startPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds every row on return to the screen, so data changed while away is shown.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_bar, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The click on the search icon is what hooks up the text listener, in onClick.
            searchView = (androidx.appcompat.widget.SearchView) searchItem.getActionView();
            searchView.setOnSearchClickListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // With no parent declared, Up just closes this screen. With a parent, a new task with
            // a rebuilt back stack is started only when shouldUpRecreateTask says this activity
            // runs outside the app's task; otherwise the screen closes.
            if (upIntent != null) {
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            } else {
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
    protected void onDestroy() {
        super.onDestroy();
        if (cacheManager != null) {
            cacheManager.deleteObserver(this);
        }
        // The adapter is also removed from BookStore's observers, so nothing notifies it after the
        // screen is gone.
        BookStore.getInstance().deleteObserver(adapter);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only CacheManager changes are handled; any other observable is ignored.
        if (observable.equals(cacheManager)) {
            // Posting to the UI thread keeps list and view updates on the main thread, whichever
            // thread sent the notification.
            runOnUiThread(() -> {
                // The copy a cleared search restores follows the cache, and the search text still
                // shown is applied to it again; search notifies the adapter of the whole list.
                unfilteredList.clear();
                unfilteredList.addAll(cacheManager.getQueries());
                search(searchView == null ? null : searchView.getQuery().toString());
                showOrHideNoDataFoundLayout();
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Clicking the search icon registers this activity for query text; repeated clicks only
        // set the same listener again.
        if (view.equals(searchView)) {
            searchView.setOnQueryTextListener(this);
        } else if (view.equals(dismissTutorial)) {
            // Hiding the overlay and clearing the preference keeps the tutorial from showing on
            // later visits.
            tutorialMainView.setVisibility(View.GONE);
            preferencesManager.setShowSavedQueriesTutorial(false);
        }
    }

    private void showOrHideNoDataFoundLayout() {
        // The whole list decides, not what a search filter leaves of it.
        if (unfilteredList.isEmpty()) {
            dataFoundLayout.setVisibility(View.GONE);
            noDataFoundLayout.setVisibility(View.VISIBLE);
        } else {
            dataFoundLayout.setVisibility(View.VISIBLE);
            noDataFoundLayout.setVisibility(View.GONE);
        }
    }

    private void search(final String text) {
        // A null or empty query, for example after clearing the box, restores every saved query.
        // Otherwise filteredList is rebuilt from unfilteredList, so both narrowing and widening
        // the text work from the full set.
        if (text == null || text.isEmpty()) {
            resetSearch();
        } else {
            actionCommon.filter(unfilteredList, filteredList, text);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSearch() {
        // Clear then addAll keeps the same list object the adapter holds, which assigning a new
        // list would not.
        filteredList.clear();
        filteredList.addAll(unfilteredList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        ActionCommon.hideKeyboard(this);
        // Returning true marks the submit as handled once filtering is done and the keyboard is
        // hidden.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        // Filtering runs on every keystroke; returning false leaves the SearchView's default
        // handling in place.
        return false;
    }

}
