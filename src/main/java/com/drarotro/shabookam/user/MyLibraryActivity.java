/*
 * Lists the user's library items live from the Firebase Realtime Database under
 * user-library/<uid>, with search and with removal that can be undone. A floating button opens
 * AdvancedSearchActivity. The LiveListRecyclerAdapter listens from startListening at the end of
 * onCreate until stopListening in onDestroy. An ItemTouchHelper built on
 * SimpleItemTouchHelperCallback acts on the adapter, and each onItemRangeRemoved event from the
 * adapter removes the adapter's last removed item through UserManager and offers an undo snackbar
 * that adds it back. A null filter means no search, and while any filter is set the empty-state
 * layout stays hidden.
 */
package com.drarotro.shabookam.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarotro.shabookam.AdvancedSearchActivity;
import com.drarotro.shabookam.InstabookActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.FirebaseCommon;
import com.drarotro.shabookam.firebase.UserManager;
import com.drarotro.shabookam.model.LibraryItem;
import com.drarotro.shabookam.ui.WrapContentLinearLayoutManager;
import com.drarotro.shabookam.ui.adapter.LiveListRecyclerAdapter;
import com.drarotro.shabookam.ui.touch.SimpleItemTouchHelperCallback;
import com.drarotro.shabookam.ui.viewholder.LibraryItemViewHolder;
import com.drarotro.shabookam.utils.ActionCommon;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.Query;

import java.util.Locale;

public class MyLibraryActivity extends InstabookActivity implements View.OnClickListener, SearchView.OnQueryTextListener {

    private static final String TAG = "MyLibraryActivity";

    private SearchView searchView;

    private LiveListRecyclerAdapter<LibraryItem, LibraryItemViewHolder> adapter;

    private View loadingView;

    private FloatingActionButton fab;

    private View noDataFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_library);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enabling Up / Back navigation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.items_recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));

        // Items are read from the user's own branch, user-library/<uid>, ordered by each item's
        // date child.
        Query mQuery = FirebaseCommon.mDatabase.child("user-library").child(session.getUid()).orderByChild("date");

        adapter = new LiveListRecyclerAdapter<>(
                this, LibraryItem.class,
                LibraryItemViewHolder.class, R.layout.item_book_library,
                mQuery);
        recyclerView.setAdapter(adapter);

        loadingView = findViewById(R.id.loading);
        // Loading is shown and the empty state hidden until the adapter's first onChanged, so an
        // empty library does not flash the no-data layout before data arrives.
        loadingView.setVisibility(View.VISIBLE);

        noDataFound = findViewById(R.id.no_data_found_layout);
        noDataFound.setVisibility(View.GONE);

        // Swipe to refresh
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Disable swipe to refresh
        swipeRefreshLayout.setEnabled(false);

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                Log.v(TAG, "onChanged");

                loadingView.setVisibility(View.GONE);

                // The no-data layout appears only when the list is empty and no filter is set; a
                // search that matches nothing leaves a blank list instead, because search sets a
                // non-null filter and only resetSearch sets it back to null.
                if (adapter.getItemCount() > 0 || adapter.getFilter() != null) {
                    noDataFound.setVisibility(View.GONE);
                } else {
                    noDataFound.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                Log.v(TAG, "onItemRangeRemoved");

                // get the removed library item
                final LibraryItem lastRemoved = adapter.getLastRemoved();

                // remove book from user library
                UserManager.removeFromLibrary(session.getUid(), lastRemoved);

                // Show a Snackbar with an undo button
                final Snackbar removeItemSnackbar = Snackbar.make(recyclerView,
                        R.string.item_removed,
                        Snackbar.LENGTH_LONG);
                removeItemSnackbar
                        .setAction(getString(R.string.annulla).toUpperCase(Locale.getDefault()), view -> {
                            // add library item back
                            UserManager.addToLibrary(session.getUid(), lastRemoved);
                        })
                        // set snackbar text color
                        .setActionTextColor(Color.YELLOW);
                removeItemSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Re-evaluated when the snackbar closes, since the removal may have
                        // emptied the list or the undo may have refilled it.
                        if (adapter.getItemCount() > 0) {
                            noDataFound.setVisibility(View.GONE);
                        } else {
                            noDataFound.setVisibility(View.VISIBLE);
                        }
                    }
                });
                removeItemSnackbar.show();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    fab.hide();
                } else if (dy < 0) {
                    fab.show();
                }
            }
        });

        //set item touch helper
        SimpleItemTouchHelperCallback itemTouchHelperCallback = new SimpleItemTouchHelperCallback(adapter);
        // The callback is built around the adapter, so the gestures it handles act on the adapter
        // directly and reach onItemRangeRemoved above.
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        // Listening starts last, after the data observer, scroll listener and touch helper are in
        // place, so the first onChanged finds them registered.
        adapter.startListening();
    }

    @Override
    protected void onDestroy() {
        adapter.stopListening();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_bar, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            // Only a search-click listener is set here; onClick attaches the query listener once
            // the icon is pressed.
            searchView.setOnSearchClickListener(this);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(searchView)) {
            searchView.setOnQueryTextListener(this);
        } else if (v.getId() == R.id.fab) {
            Intent intent = new Intent(this, AdvancedSearchActivity.class);
            // Passes this class's simple name, "MyLibraryActivity", under the
            // parent_activity_extra key.
            intent.putExtra("parent_activity_extra", this.getClass().getSimpleName());
            startActivity(intent);
        }
    }

    private void search(String query) {
        if (query != null && !query.isEmpty()) {
            // The query is passed to the adapter exactly as typed.
            adapter.setFilter(query);
        } else {
            resetSearch();
        }
    }

    private void resetSearch() {
        // Null, not an empty string, marks no active filter; onChanged checks for null to decide
        // whether an empty list means an empty library.
        adapter.setFilter(null);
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
        // Returning false lets the SearchView run its default handling after each keystroke.
        return false;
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
}
