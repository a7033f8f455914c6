/*
 * Shows a list of authors passed in through the intent, under a given title and starting at a
 * given scroll position, lets the user filter it from the toolbar search, and opens an author's
 * profile when a row is clicked. onClick handles two kinds of click: a click on the SearchView
 * hooks up query listening, and any other view is treated as a row whose tag holds its Author. The
 * profile is opened with a shared-element transition on the author's picture. A banner ad loads
 * only for certain license combinations. Up navigation either rebuilds the parent back stack or
 * finishes with the reverse transition.
 */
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
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.AuthorViewHolder;
import com.drarotro.shabookam.utils.ActionCommon;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Locale;

public class AuthorListActivity extends InstabookActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Intent key for the serialized ArrayList of Author that fills the list.
     */
    public static final String LIST_EXTRA = "LIST_EXTRA";
    public static final String TITLE_EXTRA = "TITLE_EXTRA";
    /**
     * Intent key for the row index brought into view when the screen opens; it defaults to 0, the
     * first author.
     */
    public static final String START_POSITION_EXTRA = "START_POSITION_EXTRA";

    private StaticListRecyclerAdapter<Author, AuthorViewHolder> adapter;
    private SearchView searchView;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_only);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        ArrayList<Author> list = (ArrayList<Author>) intent
                .getSerializableExtra(LIST_EXTRA);
        String title = intent.getStringExtra(TITLE_EXTRA);
        int position = intent.getIntExtra(START_POSITION_EXTRA, 0);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(title);
        }

        // Fill author list RecyclerView
        RecyclerView recycler = findViewById(R.id.recycler_view);
        // Declares that changes to the adapter's contents do not change the RecyclerView's own
        // size.
        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // With stackFromEnd false, the list fills from the top, like a normal vertical list.
        layoutManager.setStackFromEnd(false);
        recycler.setLayoutManager(layoutManager);
        adapter = new StaticListRecyclerAdapter<>(this,
                AuthorViewHolder.class, R.layout.item_author_fullwidth, list);
        // Row clicks arrive in this activity's onClick, which reads the Author from the clicked
        // view's tag.
        adapter.setItemClickListener(this);
        recycler.setAdapter(adapter);
        // Brings the author at the start index into view; for example, an extra of 5 scrolls to
        // the sixth author.
        recycler.scrollToPosition(position);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdRequest adRequest;
        // Because && binds tighter than ||, this reads FREE || (!ADV && !PREMIUM). An ADV-only
        // session gets no ad, a session with no license gets one, and FREE gets one even with
        // PREMIUM.
        if (session.hasLicenseFREE() || !session.hasLicenseADV() && !session.hasLicensePREMIUM()) {
            mAdView = findViewById(R.id.adView);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_bar, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            searchView = (SearchView) item.getActionView();
            searchView.setOnSearchClickListener(this);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // A click on the SearchView itself only attaches the query listener, so filtering begins
        // after the search field is opened.
        if (view.equals(searchView)) {
            // Search view
            searchView.setOnQueryTextListener(this);
        } else {
            // An item clicked
            Author author = (Author) view.getTag();
            if (author != null) {
                Intent intent = new Intent(this, AuthorProfileActivity.class);
                intent.putExtra(AuthorProfileActivity.AUTHOR_EXTRA, author);
                String transitionName = getString(R.string.transition_user_picture);
                // The author_picture view inside the clicked row is shared with the profile screen
                // under this transition name, so the picture animates between the two screens.
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                view.findViewById(R.id.author_picture),   // The view which starts the transition
                                transitionName    // The transitionName of the view we’re transitioning to
                        );
                ActivityCompat.startActivity(this, intent, options.toBundle());
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        ActionCommon.hideKeyboard(this);
        return true;
    }

    private void search(String query) {
        // A null or empty query goes to resetSearch; any other query is lowercased with the
        // default locale before filtering.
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
        // Returning false leaves SearchView's default handling of the text change in place after
        // filtering.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Only the home button is handled here; every other item falls through to the superclass.
        switch (id) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // shouldUpRecreateTask is true when this activity runs outside the app's own task,
                // and then the parent chain is started in a new task.
                if (upIntent != null && NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and above, finishAfterTransition plays the shared picture
                        // transition in reverse; older versions simply finish.
                        finishAfterTransition();
                    } else {
                        finish();
                    }
                }
                handled = true;
                break;
        }
        // When the item was handled, the || short-circuits and the superclass is not called.
        return handled || super.onOptionsItemSelected(item);
    }
}
