/*
 * Shows a ranked list, either top quotes or trending books, for the month or for all time, chosen
 * by the adapter type and period type arguments. onCreateView reads the arguments, takes the cache
 * manager and wires pull-to-refresh. onActivityCreated picks the Firebase table and cache key for
 * the period, then shows the cached list or, when nothing is cached, calls refreshItems.
 * refreshItems loads that table for the default language, writes the result back under the same
 * key and swaps in a new adapter. Because it reads the table and key fields, it depends on
 * onActivityCreated having set them first. Unlike the live list, this one changes only on a load
 * or a refresh.
 */
package com.drarotro.shabookam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.TopQuotesManager;
import com.drarotro.shabookam.firebase.TrendingBooksManager;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.TopQuoteViewHolder;
import com.drarotro.shabookam.ui.viewholder.TrendingBookViewHolder;
import com.drarotro.shabookam.utils.StringUtils;

import java.util.ArrayList;

public class StaticStatsFragment extends Fragment {

    private static final String TAG = "StaticStatsFragment";

    /**
     * Values of the FIREBASE_PERIOD_TYPE argument; any value other than FIREBASE_PERIOD_MONTH
     * selects the all-time table and cache key.
     */
    public static final int FIREBASE_PERIOD_MONTH = 0, FIREBASE_PERIOD_ALL = 1;
    public static final String FIREBASE_PERIOD_TYPE = "period type";

    private RecyclerView recyclerView;
    private StaticListRecyclerAdapter adapter;
    private View loadingView;

    private int adapterType;
    private int periodType;
    /**
     * List position to scroll to once the list is set up; it defaults to -1, and only values above
     * 0 cause a scroll.
     */
    private int startingPosition;

    private CacheManager cacheManager;

    /**
     * Read once, when the fragment object is built, and used for every load.
     */
    private String language = StringUtils.getDefaultLanguage();

    /**
     * These are set in onActivityCreated according to the period, and refreshItems reads them;
     * they stay null until then.
     */
    private String trendingBooksTable;
    private String trendingBooksCacheKey;
    private String topQuotesTable;
    private String topQuotesCacheKey;

    public StaticStatsFragment() {

    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_firebase_list, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            adapterType = arguments.getInt("ADAPTER_TYPE_EXTRA", 0);
            // Missing period defaults to the monthly lists.
            periodType = arguments.getInt(FIREBASE_PERIOD_TYPE, FIREBASE_PERIOD_MONTH);
            startingPosition = arguments.getInt("START_POSITION_EXTRA", -1);
        }

        cacheManager = CacheManager.getInstance(getActivity());

        recyclerView = rootView.findViewById(R.id.items_recycler_view);
        recyclerView.setHasFixedSize(true);

        loadingView = rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // A swipe starts a new load; the spinner is cleared as soon as refreshItems returns,
        // whether or not the list has arrived.
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    refreshItems();
                    swipeRefreshLayout.setRefreshing(false);
                }
        );

        return rootView;
    }


    /**
     * Starts a load for the current type and period. Each callback builds a fresh adapter from the
     * returned list and stores that list under the period's cache key, so the next
     * onActivityCreated can show it without loading. It then replaces the RecyclerView's adapter.
     */
    private void refreshItems() {
        // 1: top quotes, 0: trending books
        switch (adapterType) {
            case 1:
                TopQuotesManager.loadTopQuotes(topQuotesTable, language, list -> {
                    // The callback can come after the fragment has left its activity; with no
                    // activity the list is dropped without caching or touching any view.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        adapter = new StaticListRecyclerAdapter<>(
                                activity,
                                TopQuoteViewHolder.class,
                                R.layout.item_quote,
                                list
                        );
                        cacheManager.cacheTopQuotes(list, topQuotesCacheKey);
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setAdapter(adapter);
                    }
                });
                break;

            case 0:
                TrendingBooksManager.loadTrendingBooks(trendingBooksTable, language, list -> {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        adapter = new StaticListRecyclerAdapter<>(
                                activity,
                                TrendingBookViewHolder.class,
                                R.layout.item_book,
                                R.layout.item_book_big,
                                false,
                                list
                        );

                        // Same key onActivityCreated reads, so a monthly load refills only the
                        // monthly cache.
                        cacheManager.cacheTrendingBooks(list, trendingBooksCacheKey);

                        loadingView.setVisibility(View.GONE);
                        recyclerView.setAdapter(adapter);
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up Layout Manager, reverse layout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Use the cached list when present, otherwise load it from Firebase
        switch (adapterType) {
            case 1:
                // A null result means nothing is cached under the key, which leads to a Firebase
                // load instead.
                ArrayList topQuotes;
                if (periodType == FIREBASE_PERIOD_MONTH) {
                    topQuotes = cacheManager.getCachedTopQuotes("cached_top_quotes_monthly");
                    topQuotesTable = "top-quotes-monthly";
                    topQuotesCacheKey = "cached_top_quotes_monthly";
                } else {
                    topQuotes = cacheManager.getCachedTopQuotes("cached_top_quotes_all");
                    topQuotesTable = "top-quotes-all";
                    topQuotesCacheKey = "cached_top_quotes_all";
                }

                // With a null cache the loading view stays up until the refreshItems callback
                // hides it.
                if (topQuotes == null) {
                    refreshItems();
                } else {
                    adapter = new StaticListRecyclerAdapter<>(
                            getActivity(),
                            TopQuoteViewHolder.class,
                            R.layout.item_quote,
                            topQuotes
                    );
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setAdapter(adapter);
                }


                break;

            case 0:
                // Same pattern as the quotes branch: the period picks the key and table, and the
                // cache is tried first.
                ArrayList trendingBooks;
                if (periodType == FIREBASE_PERIOD_MONTH) {
                    trendingBooks = cacheManager.getCachedTrendingBooks("cached_trending_books_monthly");
                    trendingBooksTable = "trending-books-monthly";
                    trendingBooksCacheKey = "cached_trending_books_monthly";
                } else {
                    trendingBooks = cacheManager.getCachedTrendingBooks("cached_trending_books_all");
                    trendingBooksTable = "trending-books-all";
                    trendingBooksCacheKey = "cached_trending_books_all";
                }
                if (trendingBooks == null) {
                    refreshItems();
                } else {
                    adapter = new StaticListRecyclerAdapter<>(
                            getActivity(),
                            TrendingBookViewHolder.class,
                            R.layout.item_book,
                            R.layout.item_book_big,
                            false,
                            trendingBooks
                    );
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setAdapter(adapter);
                }
                break;
        }

        // A start position of 0, or the -1 default, leaves the list where the layout manager
        // places it.
        if (startingPosition > 0) {
            recyclerView.scrollToPosition(startingPosition);
        }


    }
}
