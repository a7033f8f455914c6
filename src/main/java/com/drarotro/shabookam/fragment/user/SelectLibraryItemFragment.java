/*
 * First page of the ad editor: it lists the signed-in user's library items live, ordered by date,
 * and lets the user pick one for the ad. Picking a row highlights it, copies its book and copy
 * count into the ad from the arguments, and moves the host to the next page. The floating button
 * opens advanced search, and the toolbar search view filters the adapter as the text changes. The
 * adapter listens from onCreateView until onDestroy.
 */
package com.drarotro.shabookam.fragment.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AdvancedSearchActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.FirebaseCommon;
import com.drarotro.shabookam.model.LibraryItem;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.ui.WrapContentLinearLayoutManager;
import com.drarotro.shabookam.ui.adapter.LiveListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.LibraryItemSellViewHolder;
import com.drarotro.shabookam.user.AddOrEditAdActivity;
import com.drarotro.shabookam.utils.ActionCommon;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.Query;

public class SelectLibraryItemFragment extends BaseAdFragment implements
        View.OnClickListener,
        SearchView.OnQueryTextListener {

    private SearchView searchView;
    private LiveListRecyclerAdapter<LibraryItem, LibraryItemSellViewHolder> adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_01_select_library_item, container, false);

        // The cast expects the host to be AddOrEditAdActivity; the row handler, onClick and the
        // keyboard hiding all use it.
        activity = (AddOrEditAdActivity) getActivity();

        Session appSession = null;
        if (activity != null) {
            appSession = (Session) activity.getApplication();
        }

        // Without this, onCreateOptionsMenu is not called and the search bar never appears.
        setHasOptionsMenu(true);

        FloatingActionButton searchButton = view.findViewById(R.id.fab_add);
        searchButton.setOnClickListener(this);

        Bundle arguments = getArguments();
        if (arguments != null) {
            sellingAd = (SellingAd) arguments.getSerializable(AddOrEditAdActivity.Companion.getSELLING_AD_EXTRA());
        }

        RecyclerView itemsRecyclerView = view.findViewById(R.id.items_recycler_view);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
        itemsRecyclerView.setLayoutManager(layoutManager);

        if (appSession != null) {
            // The user's library under their uid, sorted by each item's date child.
            Query userLibrary = FirebaseCommon.mDatabase.child("user-library").child(appSession.getUid()).orderByChild("date");
            // A view made again (the page back in the pager) replaces the adapter of the last one.
            if (adapter != null) {
                adapter.stopListening();
            }
            adapter = new LiveListRecyclerAdapter<LibraryItem, LibraryItemSellViewHolder>(getActivity(), LibraryItem.class, LibraryItemSellViewHolder.class, R.layout.item_book_library_sell, R.layout.item_book_library_sell_highlight,
                    userLibrary,
                    row -> {
                        LibraryItem libraryItem = (LibraryItem) row.getTag();
                        adapter.setHighlighted(libraryItem);
                        adapter.notifyDataSetChanged();
                        sellingAd.setBook(libraryItem.getBook());
                        sellingAd.setMaxCopies(libraryItem.getCopies());
                        activity.scrollRight();
                    }
            );

            // Highlight the book already chosen for the ad
            LibraryItem libraryItem = new LibraryItem();
            // With no ad in the arguments the placeholder item keeps no book.
            if (sellingAd != null) {
                libraryItem.setBook(sellingAd.getBook());
            }
            adapter.setHighlighted(libraryItem);

            itemsRecyclerView.setAdapter(adapter);
        }
        adapter.startListening();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_bar, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
            // Opening the search view calls onClick, and only then is the query listener attached,
            // so this fragment gets no text events before the first open.
            searchView.setOnSearchClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        adapter.stopListening();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(searchView)) {
            searchView.setOnQueryTextListener(this);
        } else if (view.getId() == R.id.fab_add) {
            Intent advancedSearchIntent = new Intent(activity, AdvancedSearchActivity.class);
            // Tells the search screen which fragment started it, by simple class name.
            advancedSearchIntent.putExtra("parent_activity_extra", this.getClass().getSimpleName());
            startActivity(advancedSearchIntent);
        }
    }

    /**
     * Null or empty text clears the filter instead of filtering on an empty string.
     */
    private void search(String text) {
        if (text == null || text.isEmpty()) {
            resetSearch();
        } else {
            adapter.setFilter(text);
        }
    }

    private void resetSearch() {
        adapter.setFilter(null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        ActionCommon.hideKeyboard(activity);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        return false;
    }
}
