/*
 * Shows one author's picture, biography, follower count and books, and lets the user follow or
 * unfollow them. onCreate reads the Author from the intent and starts an AdvancedBookFinderTask
 * for the author's full name. That task's callback appends to the shared books list and refreshes
 * the adapter on the UI thread. The follower count comes from AuthorProfileManager. The follow
 * button toggles the subscription in CacheManager and then moves the shown count by one locally
 * instead of fetching it again.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.firebase.AuthorProfileManager;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.net.AdvancedBookFinderTask;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.BookViewHolder;
import com.drarotro.shabookam.utils.StringUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;

public class AuthorProfileActivity extends InstabookActivity implements View.OnClickListener {
    public static final String AUTHOR_EXTRA = "author_extra";

    private Author author;
    private CacheManager cacheManager;
    /**
     * The adapter is built over this list, and the finder callback appends to it, so the adapter
     * shows the new books after notifyDataSetChanged.
     */
    private ArrayList<Book> books;
    private TextView followersText;
    /**
     * Null until countFollowers answers; onClick leaves the count alone while it is still null.
     */
    private Long currentCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        author = (Author) intent.getSerializableExtra(AUTHOR_EXTRA);

        // The picture and biography are filled in only when the author is present and available.
        if (null != author && author.isAvailable()) {
            // Set author picture
            ImageView authorPicture = findViewById(R.id.author_picture);
            // Shows the default user icon until the image loads, caches it on disk with
            // DiskCacheStrategy.ALL, and applies no transformation.
            GlideApp.with(this)
                    .load(author.getImgUrl())
                    .placeholder(R.drawable.default_user_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontTransform()
                    .into(authorPicture);

            // Set author biography
            ExpandableTextView bioText = findViewById(R.id.expand_author_biography);
            bioText.setText(author.getBiography());
        }

        // Initialize toolbar
        ActionBar supportActionBar = getSupportActionBar();
        if (null != supportActionBar) {
            supportActionBar.setTitle(author.getFullName());
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Initialize book recyclerView
        RecyclerView recycler = findViewById(R.id.author_books);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // Subscription button
        cacheManager = CacheManager.getInstance(this);
        Button followButton = findViewById(R.id.action_follow);
        // Must come after cacheManager is assigned, because updateText asks it for the
        // subscription state.
        updateText(followButton);
        followButton.setOnClickListener(this);

        // Init list and its adapter
        books = new ArrayList<>();
        StaticListRecyclerAdapter<Book, BookViewHolder> adapter = new StaticListRecyclerAdapter<>(
                this, BookViewHolder.class, R.layout.item_book, books);

        // Set adapter to recyclerView
        recycler.setAdapter(adapter);

        followersText = findViewById(R.id.followers_text);

        // Fetch all author books
        new AdvancedBookFinderTask(session.getCurrentApiKey(), author.getFullName(), list ->
        {
            // The results are appended inside the callback, while the view updates are posted to
            // the UI thread through runOnUiThread.
            books.addAll(list);

            runOnUiThread(() -> {
                // The filter is reset and the data set refreshed so the newly appended books
                // appear; the books label is shown only once results arrive.
                adapter.setFilter("");
                adapter.notifyDataSetChanged();
                findViewById(R.id.author_books_label).setVisibility(View.VISIBLE);
            });
        }
        ).execute();

        // The follower count is requested only when the author has a full name.
        if (null != author.getFullName()) {
            // Count total subscribers
            AuthorProfileManager.countFollowers(author, value -> {
                currentCount = value;
                followersText.setText(StringUtils.formatCount(value));
            });
        }


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_follow) {
            // Toggle follow
            cacheManager.toggleAuthorSubscription(author);
            updateText((Button) v);

            // Break if current count is not fetched yet
            if (null == currentCount) return;

            // Count total subscribers
            currentCount += cacheManager.subscribedTo(author) ? 1 : -1;
            followersText.setText(StringUtils.formatCount(currentCount));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                handled = true;
                break;
        }
        // Items other than home return false without calling the superclass.
        return handled;
    }

    /**
     * The label follows the current state: "disable notifications" while subscribed, "enable
     * notifications" otherwise.
     */
    public void updateText(Button button) {
        if (cacheManager.subscribedTo(author)) {
            button.setText(R.string.disable_notifications);
        } else {
            button.setText(R.string.enable_notifications);
        }
    }
}
