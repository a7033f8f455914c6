/*
 * Shows a two-column grid of the ads received in the intent, scrolled to a start index, and
 * narrows it as the user types in the toolbar search. The search view is found when the menu is
 * built. Its query listener is attached only after the search icon is clicked, and from then on
 * each text change or submit passes the text to the adapter's filter. Tapping a cell opens the
 * detail screen for the ad held in that cell's tag, marked as not the user's own.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.SellingAdViewHolder;
import com.drarotro.shabookam.user.SellingAdDetailActivity;
import com.drarotro.shabookam.utils.ActionCommon;

import java.util.ArrayList;

/**
 * A filterable list of the selling ads passed in LIST_EXTRA, titled TITLE_EXTRA, opened at
 * START_POSITION_EXTRA; a row opens the ad's detail.
 */
public class AdsListActivity extends InstabookActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Created in onCreate over the received ads. The search callbacks call it without a null
     * check, so they rely on onCreate having run.
     */
    private StaticListRecyclerAdapter<SellingAd, SellingAdViewHolder> adapter;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_only);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // The cast assumes the sender stored an ArrayList of SellingAd under this key.
        ArrayList<SellingAd> ads = (ArrayList<SellingAd>) intent.getSerializableExtra("LIST_EXTRA");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(intent.getStringExtra("TITLE_EXTRA"));
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new StaticListRecyclerAdapter<>(this, SellingAdViewHolder.class, R.layout.item_selling_ad_square, ads);
        // The ad is read back from the clicked view's tag, so the tag must be the SellingAd for
        // that row.
        adapter.setItemClickListener(view -> {
            Intent detail = new Intent(this, SellingAdDetailActivity.class);
            detail.putExtra("SELLING_AD_EXTRA", (SellingAd) view.getTag());
            detail.putExtra("IS_MY_AD_EXTRA", false);
            startActivity(detail);
        });
        recyclerView.setAdapter(adapter);
        // Without the extra the list stays at position 0, the top.
        recyclerView.scrollToPosition(intent.getIntExtra("START_POSITION_EXTRA", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_bar, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setOnSearchClickListener(this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(searchView)) {
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting filters with the same text as typing, then closes the keyboard. True marks
        // the submit as handled.
        onQueryTextChange(query);
        ActionCommon.hideKeyboard(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null query becomes an empty filter string. Returning false leaves the SearchView's
        // default handling in place.
        adapter.setFilter(newText == null ? "" : newText);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
