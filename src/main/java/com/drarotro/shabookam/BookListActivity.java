package com.drarotro.shabookam;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.BookViewHolder;
import com.drarotro.shabookam.utils.ActionCommon;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An activity representing a filterable list of Books.
 */
public class BookListActivity extends InstabookActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener {

	/**
	 * Intent extra keys read in onCreate; the list must be a serializable ArrayList of Book.
	 */
	public static final String LIST_EXTRA = "LIST_EXTRA";
	public static final String TITLE_EXTRA = "TITLE_EXTRA";
	public static final String START_POSITION_EXTRA = "START_POSITION_EXTRA";
	public static final String ALTERNATIVE_LAYOUT_EXTRA = "ALTERNATIVE_LAYOUT_EXTRA";

	private StaticListRecyclerAdapter<Book, BookViewHolder> adapter;
	private SearchView searchView;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_only);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();

		ArrayList<Book> bookList = (ArrayList<Book>) intent.getSerializableExtra(LIST_EXTRA);
		String title = intent.getStringExtra(TITLE_EXTRA);
		// With no start position the list opens at the top.
		int startPosition = intent.getIntExtra(START_POSITION_EXTRA, 0);
		boolean alternativeLayout = intent.getBooleanExtra(ALTERNATIVE_LAYOUT_EXTRA, false);

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(title);
		}

		// init recycler view
		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(BookListActivity.this, LinearLayoutManager.VERTICAL, false);
		layoutManager.setStackFromEnd(false);
		recyclerView.setLayoutManager(layoutManager);


		// inizialize adapter
		if (alternativeLayout) {
			// The alternative mode passes the big item layout and a true flag to the adapter
			// alongside the normal item layout.
			adapter = new StaticListRecyclerAdapter<>(
					BookListActivity.this, BookViewHolder.class,
					R.layout.item_book, R.layout.item_book_big,
					true, bookList);

		} else {
			adapter = new StaticListRecyclerAdapter<>(
					BookListActivity.this, BookViewHolder.class,
					R.layout.item_book, bookList);
		}
		recyclerView.setAdapter(adapter);
		// Scrolling happens after the adapter is set so the position refers to the loaded list.
		recyclerView.scrollToPosition(startPosition);






		// Banner
		if (!session.hasLicenseFREE() && (session.hasLicenseADV() || session.hasLicensePREMIUM())) {
			// no ads
			return;
		}

		// Look up the AdView as a resource and load a request.
		mAdView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}


	@Override
	public void onBackPressed() {
		// Only delegates to the default back handling.
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_bar, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
			// The query listener is attached only once the search icon is clicked, in onClick.
			searchView.setOnSearchClickListener(BookListActivity.this);
		}

		return true;
	}

	// View.OnClickListener method
	@Override
	public void onClick(View v) {
		if (v.equals(searchView)) {
			// Text typed in the search view is only filtered after this listener is attached.
			searchView.setOnQueryTextListener(BookListActivity.this);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		search(query);
		ActionCommon.hideKeyboard(BookListActivity.this);
		return true;
	}

	private void search(String query) {
		if (null != query && !query.isEmpty()) {

			// The filter is lowercased with the default locale. A null or empty query clears the
			// filter instead.
			adapter.setFilter(query.toLowerCase(Locale.getDefault()));
		} else {
			resetSearch();
		}
	}

	private void resetSearch() {
		adapter.setFilter("");
		ActionCommon.hideKeyboard(BookListActivity.this);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		search(newText);
		// Returns false to leave the SearchView's default handling in place, while submit returns
		// true.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(BookListActivity.this);
			if (upIntent != null && NavUtils.shouldUpRecreateTask(BookListActivity.this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(BookListActivity.this)
						// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(upIntent)
						// Navigate up to the closest parent
						.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// close it to return to the previous activity.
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
