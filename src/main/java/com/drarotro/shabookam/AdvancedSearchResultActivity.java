/*
 * Shows a list of books passed in through the launching intent, lets the user filter it from the
 * toolbar search field, and offers a route to adding a book by hand. onCreate reads the serialized
 * list, copies it into the adapter, picks either the results layout or the empty-result layout
 * from the adapter count, then sets up the tutorial card and the floating notification. The search
 * action view makes this activity its query listener only after the user opens the search field.
 * From then on, each submitted or changed query is lowercased and sent to the adapter filter, and
 * a null or empty query goes to resetSearch instead.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.ui.FloatingNotificationView;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.BookViewHolder;
import com.drarotro.shabookam.user.AddManuallyActivity;
import com.drarotro.shabookam.user.MyLibraryActivity;
import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdvancedSearchResultActivity extends InstabookActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Intent key for the serialized ArrayList of Book that onCreate reads.
     */
    public static final String BOOK_LIST_EXTRA = "book_list_extra";

    private StaticListRecyclerAdapter<Book, BookViewHolder> adapter;
    /**
     * Simple class name of the launching activity, taken from "parent_activity_extra";
     * showTopSnackbar compares it with MyLibraryActivity's simple name.
     */
    private String parentActivityName;
    private View dataFoundLayout;
    private View noDataFoundLayout;
    private View dismissTutorial;
    private View tutorialMainView;
    private SearchView searchView;
    /**
     * Null until showTopSnackbar builds it; the null check there stops a second notification from
     * being created.
     */
    private FloatingNotificationView notificationView;
    private CoordinatorLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The extra is cast to ArrayList<Book> and passed through StringUtils.clean before the
        // adapter gets a copy of it.
        List<Book> bookList = StringUtils.clean((ArrayList<Book>) intent.getSerializableExtra(BOOK_LIST_EXTRA));
        // Clone it to editable list
        ArrayList<Book> adapterList = new ArrayList<>(bookList);
        parentActivityName = intent.getStringExtra("parent_activity_extra");

        // Fill book RecyclerView
        RecyclerView bookRecyclerView = findViewById(R.id.bookRecyclerView);
        // Predictive item animations are switched off for this list's layout manager.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        bookRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new StaticListRecyclerAdapter<>(this,
                BookViewHolder.class, R.layout.item_book, adapterList);
        bookRecyclerView.setAdapter(adapter);

        noDataFoundLayout = findViewById(R.id.no_data_found_layout);
        dataFoundLayout = findViewById(R.id.data_found_layout);
        ImageView noDataFoundImage = findViewById(R.id.no_data_found_image);
        TextView noDataFoundText = findViewById(R.id.no_data_found_text);
        noDataFoundImage.setImageResource(R.drawable.book_nothing);
        noDataFoundText.setText(R.string.no_result_found);
        // Must run after the adapter is set, because it reads adapter.getItemCount(); in this
        // class it is called only here, so the choice of layout follows the initial list, not
        // later filters.
        showOrHideNoDataFoundLayout();

        showOrHideTutorial();
        showTopSnackbar();
    }

    private void showOrHideTutorial() {
        tutorialMainView = findViewById(R.id.tutorialMainView);
        // When the preference is on, the tutorial stays visible and its dismiss button is wired to
        // onClick; otherwise the whole tutorial view is hidden.
        if (preferencesManager.isShowSearchResultTutorial()) {
            dismissTutorial = findViewById(R.id.dismissTutorial);
            dismissTutorial.setOnClickListener(this);
            TextView tutorialText = findViewById(R.id.tutorialText);
            tutorialText.setText(R.string.search_result_tutorial);
        } else {
            tutorialMainView.setVisibility(View.GONE);
        }
    }

    private void showTopSnackbar() {
        runOnUiThread(() -> {
            // Skips the notification unless this screen was opened from MyLibraryActivity, or if
            // one was already made.
            if (!MyLibraryActivity.class.getSimpleName().equals(parentActivityName) ||
                    notificationView != null) return;

            mainLayout = findViewById(R.id.main_layout);
            String text = getString(R.string.you_didnt_find);
            notificationView = FloatingNotificationView.make(
                    mainLayout,
                    text,
                    FloatingNotificationView.MEDIUM);

            final String add_manually = getString(R.string.add_manually);
            // The action opens AddManuallyActivity and finishes this screen, so pressing back from
            // manual entry does not come back to these results.
            notificationView.setAction(add_manually, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AdvancedSearchResultActivity.this, AddManuallyActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show(false);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the rows each time the activity returns to the foreground.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_bar, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            // The menu item's action view is the SearchView, and clicking its search icon calls
            // this activity's onClick.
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
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The query listener is attached only once the search field is opened, so filtering starts
        // after that first tap.
        if (view.equals(searchView)) {
            // Search view
            searchView.setOnQueryTextListener(this);
        } else if (view.equals(dismissTutorial)) {
            // Disable tutorial
            tutorialMainView.setVisibility(View.GONE);
            // Saving false makes showOrHideTutorial hide the tutorial on later launches.
            preferencesManager.setShowSearchResultTutorial(false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        ActionCommon.hideKeyboard(this);
        // Returning true tells SearchView that the submit was handled here.
        return true;
    }

    private void search(String query) {
        // A null or empty query goes to resetSearch; any other query is lowercased with the
        // default locale, so "Tolkien" is filtered as "tolkien".
        if (query == null || query.isEmpty()) {
            resetSearch();
        } else {
            adapter.setFilter(query.toLowerCase(Locale.getDefault()));
        }
    }

    private void resetSearch() {
        adapter.setFilter("");
        ActionCommon.hideKeyboard(this);
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        // Filters on every keystroke, then returns false so SearchView keeps its default handling
        // of the text change.
        return false;
    }

    private void showOrHideNoDataFoundLayout() {
        // A count of zero hides the list and shows the no-data layout; any other count does the
        // reverse.
        boolean dataFound = adapter.getItemCount() != 0;
        if (!dataFound) {
            dataFoundLayout.setVisibility(View.GONE);
            noDataFoundLayout.setVisibility(View.VISIBLE);
        } else {
            dataFoundLayout.setVisibility(View.VISIBLE);
            noDataFoundLayout.setVisibility(View.GONE);
        }
    }
}
