/*
 * Lets the user report a book missing from search results. onCreate reads the last query from the
 * BookStore singleton and shows it in printable form, and the floating button stores a
 * MissingResult with the typed title, authors and that query through MissingResultManager. The
 * screen closes once the thank-you snackbar is dismissed.
 */
package com.drarotro.shabookam;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.firebase.MissingResultManager;
import com.drarotro.shabookam.model.MissingResult;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;

public class HelpUsActivity extends InstabookActivity implements View.OnClickListener{

    private EditText titleEditText;
    private EditText authorsEditText;
    private FloatingActionButton fab;
    private String searchedQuote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_us);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleEditText = findViewById(R.id.title_edit_text);
        authorsEditText = findViewById(R.id.authors_edit_text);
        TextView quote = findViewById(R.id.quote);
        QueryResult queryResult = BookStore.getInstance().getQueryResult();
        // The base query is preferred; the complex query is shown only when no base query exists.
        if (queryResult.getBaseQuery() == null) {
            searchedQuote = StringUtils.getPrintableQuery(queryResult.getComplexQuery(), HelpUsActivity.this);
        } else {
            searchedQuote = StringUtils.getPrintableQuery(queryResult.getBaseQuery(), HelpUsActivity.this);
        }
        quote.setText(searchedQuote);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.equals(fab)) {
            String title = titleEditText.getText().toString();
            String authors = authorsEditText.getText().toString();
            // At least one field must have text. Whitespace counts as text, because isEmpty checks
            // only length.
            if (title.isEmpty() && authors.isEmpty()) {
                showSnackbar(R.string.fill_at_least_one);
            } else {
                saveOnFirebase(title, authors, searchedQuote);
                // The activity finishes in onDismissed, so the long snackbar stays visible until
                // it times out or is swiped away.
                showSnackbar(R.string.thanks_for_helping).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        HelpUsActivity.this.finish();
                    }
                });
            }
        }
    }


    private void saveOnFirebase(String title, String authors, String quote) {
        MissingResult result = new MissingResult();
        result.setAuthor(authors);
        result.setTitle(title);
        result.setDate(new Date());
        result.setQuote(quote);
        // Records the platform that sent the report.
        result.setSystem("Android");
        MissingResultManager.writeNewMissingResult(result);
    }

    private Snackbar showSnackbar(int msg) {
        // Anchored to the title field so the snackbar can find a parent view. It is returned so
        // the caller can attach a callback.
        Snackbar snackbar = Snackbar.make(titleEditText, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
        return snackbar;
    }
}
