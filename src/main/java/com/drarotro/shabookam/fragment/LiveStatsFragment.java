/*
 * Shows a live list fed by a Firebase query that each subclass builds from the database root and
 * the default language. onCreateView inflates the shared list layout, reads the item type from the
 * arguments, takes the database root and shows the loading view. onActivityCreated needs those
 * views and that reference: it builds the adapter for the chosen type, hooks an observer that
 * swaps the loading view for the list or the empty state, and starts listening. onDestroy stops
 * that listening.
 */
package com.drarotro.shabookam.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.model.BookClick;
import com.drarotro.shabookam.model.QueryHit;
import com.drarotro.shabookam.ui.adapter.LiveListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.BookClickViewHolder;
import com.drarotro.shabookam.ui.viewholder.QueryHitViewHolder;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

public abstract class LiveStatsFragment extends Fragment {

    private static final String TAG = "LiveStatsFragment";

    private DatabaseReference mDatabase;

    private RecyclerView recyclerView;
    private LiveListRecyclerAdapter adapter;
    private View loadingView, noDataFound;

    /**
     * Item type read from ADAPTER_TYPE_EXTRA; it stays 0 (book clicks) when the fragment has no
     * arguments.
     */
    private int adapterType;

    /**
     * Subclasses return the query the adapter listens to; it is called on each onActivityCreated
     * with the root reference from onCreateView and the default language.
     */
    public abstract Query getQuery(DatabaseReference databaseReference, String language);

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
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();

        recyclerView = rootView.findViewById(R.id.items_recycler_view);
        recyclerView.setHasFixedSize(true);

        loadingView = rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);
        noDataFound = rootView.findViewById(R.id.no_data_found_layout);
        noDataFound.setVisibility(View.GONE);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh stays off here; the list changes only through the adapter's listener.
        swipeRefreshLayout.setEnabled(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up Layout Manager, reverse layout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Reversed order draws the highest adapter position first, at the top, and position 0
        // last.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        String language = StringUtils.getDefaultLanguage();
        Query postsQuery = getQuery(mDatabase, language);

        // A view made again (back from the back stack) replaces the adapter of the last one.
        if (adapter != null) {
            adapter.stopListening();
        }

        // 1: quote hits, 0: book clicks
        switch (adapterType) {
            case 1:
                adapter = new LiveListRecyclerAdapter<QueryHit, QueryHitViewHolder>(
                        getActivity(),
                        QueryHit.class,
                        QueryHitViewHolder.class,
                        R.layout.item_quote,
                        postsQuery
                );
                break;
            case 0:
                // Book clicks pass two row layouts where quote hits pass one; which layout a row
                // gets is decided inside the adapter.
                adapter = new LiveListRecyclerAdapter<BookClick, BookClickViewHolder>(
                        getActivity(),
                        BookClick.class,
                        BookClickViewHolder.class,
                        R.layout.item_book,
                        R.layout.item_book_big,
                        postsQuery
                );
                break;
        }

        // On each full data change the loading view is hidden, then the list scrolls to its
        // highest position (drawn at the top here) or the empty state shows. For example, 5 items
        // scroll to position 4, while 0 items show noDataFound.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                Log.v(TAG, "onChanged");
                loadingView.setVisibility(View.GONE);
                if (adapter.getItemCount() > 0) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    noDataFound.setVisibility(View.GONE);
                } else {
                    noDataFound.setVisibility(View.VISIBLE);
                }

                super.onChanged();
            }
        });

        // Listening starts only after the observer and the RecyclerView are attached, so the first
        // data change already updates these views.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    @Override
    public void onDestroy() {
        // Matches startListening in onActivityCreated, which ties the listener's life to the
        // fragment rather than to its view.
        adapter.stopListening();
        super.onDestroy();
    }
}
