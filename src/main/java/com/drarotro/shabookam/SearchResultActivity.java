/*
 * Shows the current search's books from the shared BookStore, filters them from the toolbar
 * search, and asks for the next page when the user scrolls to the last row. The activity observes
 * the store. A background BookFinderTask fetches more, and the store's notification clears the
 * loading flag, then either refreshes the filtered list and empty state or shows an error
 * snackbar. At start it checks the user's votes for the base query. When a web-service
 * configuration is cached, it also fetches vote totals to float a most-voted notice. The observer
 * is removed in onDestroy.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.firebase.BookVoteManager;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.Config;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.net.BookFinderTask;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.ui.FloatingNotificationView;
import com.drarotro.shabookam.ui.WrapContentLinearLayoutManager;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.BookViewHolder;
import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

/**
 * Lists the books of the last search held by the BookStore, loads the next page while the search
 * has more, shows the user's earlier votes and the most-voted book, and links to the report of a
 * missing result.
 */
public class SearchResultActivity extends InstabookActivity
        implements Observer, View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * A singleton shared beyond this screen. Its book list is handed to the adapter.
     */
    private final BookStore bookStore = BookStore.getInstance();
    private StaticListRecyclerAdapter<Book, BookViewHolder> adapter;
    private LinearLayoutManager layoutManager;
    private SearchView searchView;
    private View dismissTutorial;
    private View tutorialMainView;
    /**
     * Set when a page request starts and cleared on any store notification, so further scrolling
     * cannot start a second request while one is running.
     */
    private boolean loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        QueryResult queryResult = bookStore.getQueryResult();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(StringUtils.getPrintableQuery(queryResult.getComplexQuery(), this));
        }

        RecyclerView recyclerView = findViewById(R.id.bookRecyclerView);
        layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StaticListRecyclerAdapter<>(this, BookViewHolder.class, R.layout.item_book, bookStore.getBooks());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Fires once the last row is visible. For example, with 20 rows a last visible
                // index of 19 meets 19 >= 19. Repeated scroll events call loadMore again, and its
                // own checks keep them from starting extra requests.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadMore();
                }
            }
        });

        ((ImageView) findViewById(R.id.no_data_found_image)).setImageResource(R.drawable.book_nothing);
        ((TextView) findViewById(R.id.no_data_found_text)).setText(R.string.no_result_found);
        // Must run after the adapter is set, because it reads the adapter's item count.
        showOrHideNoDataFoundLayout();
        showOrHideTutorial();

        bookStore.addObserver(this);
        // The vote check runs whether or not a configuration is cached. The totals request below
        // needs both a cached configuration and a non-null base query.
        BookVoteManager.checkVotesAsync(queryResult.getBaseQuery(), session.getUid(), currentLanguage);
        Config config = CacheManager.getInstance(this).getCachedWSConfiguration();
        if (config != null && queryResult.getBaseQuery() != null) {
            // The most-voted book is posted to the UI thread before the notice is built.
            BookVoteManager.loadVotesAggAsync(config.getVoteWsEndpoint(), queryResult.getBaseQuery(), currentLanguage,
                    book -> runOnUiThread(() -> showMostVoted(book)));
        }
    }

    private void loadMore() {
        // No page is requested while one is already loading, when the query result reports no
        // more, or while any filter text is set. A null filter counts as empty.
        if (!loadingMore && bookStore.getQueryResult().isLoadMore() && TextUtils.isEmpty(adapter.getFilter())) {
            loadingMore = true;
            new BookFinderTask().execute(this);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        runOnUiThread(() -> {
            loadingMore = false;
            // For argument 3, the adapter's current filter is re-applied, with null passed as
            // empty, and the empty state is recomputed. Constants.ERROR shows a snackbar instead.
            // Any other argument only clears the loading flag.
            if (Integer.valueOf(3).equals(o)) {
                adapter.setFilter(adapter.getFilter() == null ? "" : adapter.getFilter());
                showOrHideNoDataFoundLayout();
            } else if (Integer.valueOf(Constants.ERROR).equals(o)) {
                Snackbar.make(findViewById(R.id.main_layout), R.string.service_not_available, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void showMostVoted(Book book) {
        // Skipped when no book came back or the screen is already closing, since the callback
        // arrives asynchronously.
        if (book == null || isFinishing()) return;
        CoordinatorLayout mainLayout = findViewById(R.id.main_layout);
        FloatingNotificationView.make(mainLayout, getString(R.string.most_voted_book, book.getTitle()),
                FloatingNotificationView.SLOW).show(false);
    }

    private void showOrHideTutorial() {
        tutorialMainView = findViewById(R.id.tutorialMainView);
        // The tutorial shows until the user dismisses it. Dismissing stores false, so later visits
        // hide it at once.
        if (preferencesManager.isShowSearchResultTutorial()) {
            dismissTutorial = findViewById(R.id.dismissTutorial);
            dismissTutorial.setOnClickListener(this);
            ((TextView) findViewById(R.id.tutorialText)).setText(R.string.search_result_tutorial);
        } else {
            tutorialMainView.setVisibility(View.GONE);
        }
    }

    private void showOrHideNoDataFoundLayout() {
        // Exactly one of the two layouts is visible: the list when the adapter has any item, the
        // empty state when it has none.
        boolean dataFound = adapter.getItemCount() != 0;
        findViewById(R.id.data_found_layout).setVisibility(dataFound ? View.VISIBLE : View.GONE);
        findViewById(R.id.no_data_found_layout).setVisibility(dataFound ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_result, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            searchView = (SearchView) item.getActionView();
            searchView.setOnSearchClickListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_help_us) {
            startActivity(new Intent(this, HelpUsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The query listener is attached only when the search icon is clicked, so typing filters
        // only from then on.
        if (view.equals(searchView)) {
            searchView.setOnQueryTextListener(this);
        } else if (view.equals(dismissTutorial)) {
            tutorialMainView.setVisibility(View.GONE);
            preferencesManager.setShowSearchResultTutorial(false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting filters exactly as typing does, then hides the keyboard. True marks the
        // submit as handled.
        onQueryTextChange(query);
        ActionCommon.hideKeyboard(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Null becomes an empty filter. Returning false leaves the SearchView's default handling
        // in place.
        adapter.setFilter(newText == null ? "" : newText);
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row each time the screen comes back to the front.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // java.util.Observable keeps a reference to each observer, and the store outlives this
        // activity. Without removal, the store would keep holding and notifying a destroyed
        // screen.
        bookStore.deleteObserver(this);
        super.onDestroy();
    }
}
