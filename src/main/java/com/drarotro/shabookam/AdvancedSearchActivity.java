/*
 * Collects five search fields and, once at least one holds non-blank text, starts a background
 * book lookup with the session's current API key. An indefinite searching snackbar stays up until
 * the lookup reports back. The callback then dismisses it on the UI thread and opens the results
 * screen. It passes along the books and the parent screen name taken from this screen's own
 * intent.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.drarotro.shabookam.net.AdvancedBookFinderTask;
import com.drarotro.shabookam.utils.ActionCommon;
import com.google.android.material.snackbar.Snackbar;

/**
 * Search form by title, author, publisher, ISBN and keywords. The books found open in
 * AdvancedSearchResultActivity, which is told the screen that opened this one.
 */
public class AdvancedSearchActivity extends InstabookActivity implements View.OnClickListener {

    private EditText title;
    private EditText author;
    private EditText publisher;
    private EditText isbn;
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        title = findViewById(R.id.search_title_widget);
        author = findViewById(R.id.search_author_widget);
        publisher = findViewById(R.id.search_publisher_widget);
        isbn = findViewById(R.id.search_isbn_widget);
        content = findViewById(R.id.search_content_widget);
        findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each field is trimmed, so a field of only spaces counts as empty.
        String titleText = title.getText().toString().trim();
        String authorText = author.getText().toString().trim();
        String publisherText = publisher.getText().toString().trim();
        String isbnText = isbn.getText().toString().trim();
        String contentText = content.getText().toString().trim();
        // The concatenation is empty only when all five fields are empty. For example, a title of
        // three spaces with nothing else still shows the warning and starts no search.
        if ((titleText + authorText + publisherText + isbnText + contentText).isEmpty()) {
            Snackbar.make(view, R.string.fill_at_least_one, Snackbar.LENGTH_LONG).show();
            return;
        }
        ActionCommon.hideKeyboard(this);
        Snackbar searching = Snackbar.make(view, R.string.searching, Snackbar.LENGTH_INDEFINITE);
        searching.show();
        new AdvancedBookFinderTask(session.getCurrentApiKey(), titleText, authorText, publisherText, isbnText, contentText,
                books -> runOnUiThread(() -> {
                    searching.dismiss();
                    Intent intent = new Intent(this, AdvancedSearchResultActivity.class);
                    intent.putExtra(AdvancedSearchResultActivity.BOOK_LIST_EXTRA, books);
                    // Forwards the caller's parent_activity_extra unchanged, or null if it was not
                    // given.
                    intent.putExtra("parent_activity_extra", getIntent().getStringExtra("parent_activity_extra"));
                    startActivity(intent);
                })).execute();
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
