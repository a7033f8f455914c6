/*
 * Shows a book's detail info from the host activity's intent: title, description, publisher, an
 * optional search snippet, a preview marker and a horizontal row of author cards. Each non-empty
 * author name starts an asynchronous profile load. The results, or placeholder authors when no
 * profile exists, are appended to a list shared with the row's adapter. Tapping a card opens the
 * author profile screen using the activity captured during view creation.
 */
package com.drarotro.shabookam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AuthorProfileActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SearchResultActivity;
import com.drarotro.shabookam.firebase.AuthorProfileManager;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.viewholder.AuthorViewHolder;
import com.drarotro.shabookam.utils.Constants;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fragment is its own click listener, so the author adapter hands item clicks back to onClick.
 */
public class BookDetailInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView and reused by onClick to build the intent and the transition.
     */
    private Activity activity;
    private JustifiedTextView bookDescription;

    /**
     * Shared with the author adapter and filled only by profile callbacks, so it starts empty and
     * grows as loads complete.
     */
    private ArrayList<Author> authors;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BookDetailInfoFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_book_detail_info, container, false);

        // All content comes from the host's intent, so without an activity the inflated layout is
        // returned unfilled.
        activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();

            try {
                Book book = (Book) intent.getSerializableExtra("requested book");
                String parentActivityName = intent.getStringExtra("parent activity name");

                authors = new ArrayList<>();
                RecyclerView authorsRecyclerView = view.findViewById(R.id.authors_recycler_view);
                LinearLayoutManager manager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
                authorsRecyclerView.setLayoutManager(manager);
                // The adapter holds the same authors instance the callbacks append to, so
                // notifying it is enough to show new entries.
                StaticListRecyclerAdapter<Author, AuthorViewHolder> adapter = new StaticListRecyclerAdapter<>(
                        activity, AuthorViewHolder.class, R.layout.item_author, authors);
                authorsRecyclerView.setAdapter(adapter);
                adapter.setItemClickListener(this);

                // Names are counted synchronously because the layout choice below runs before any
                // callback has delivered an author.
                int authorsNum = 0;
                if (!book.getAuthors().isEmpty()) {

                    for (String authorName : book.getAuthors()) {

                        if (!TextUtils.isEmpty(authorName)) {

                            authorsNum++;

                            AuthorProfileManager.loadProfile(authorName, new FirebaseAsync<Author>() {
                                @Override
                                public void callback(Author author) {
                                    // With no stored profile, a request is filed and a placeholder
                                    // marked unavailable shows just the name.
                                    if (author == null) {
                                        AuthorProfileManager.addRequest(authorName);
                                        author = new Author();
                                        author.setFullName(authorName);
                                        author.setAvailable(false);
                                    }
                                    // An available profile whose expire date has passed is still
                                    // shown but re-requested; an unparsable date skips this check.
                                    if (author.isAvailable()) {
                                        try {
                                            Date expire = Constants.FIREBASE_DATE_FORMATTER.parse(author.getExpireDate());
                                            if (expire.before(new Date())) {
                                                AuthorProfileManager.addRequest(authorName);
                                            }
                                        } catch (ParseException e) {
                                        }
                                    }

                                    authors.add(author);
                                    adapter.setFilter("");
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                }

                // Example: names ["A", "", "B", "C"] give authorsNum 3, so the row is constrained
                // to the right of the title; 0 hides the row, and 1 or 2 keep the layout's own
                // constraints.
                if (authorsNum == 0) {
                    authorsRecyclerView.setVisibility(View.GONE);
                } else if (authorsNum > 2) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) authorsRecyclerView.getLayoutParams();
                    params.leftToRight = R.id.book_title;
                    params.startToEnd = R.id.book_title;
                    authorsRecyclerView.setLayoutParams(params);
                }

                TextView bookTitle = view.findViewById(R.id.book_title);
                bookDescription = view.findViewById(R.id.expandable_text);
                ImageView googlePreview = view.findViewById(R.id.google_preview);
                TextView bookSnippet = view.findViewById(R.id.bookSnippet);
                TextView bookEditor = view.findViewById(R.id.book_editor);

                bookTitle.setText(book.getTitle());
                bookDescription.setText(book.getDescription());
                bookEditor.setText(book.getPublisher());

                // The snippet is shown only when opened from search results: newlines become
                // spaces and the text is wrapped in ellipses, so "a\nb" shows as "...a b...". A
                // blank snippet leaves the view empty but visible.
                if (SearchResultActivity.class.getSimpleName().equals(parentActivityName)) {
                    String snippet = "";
                    if (book.getSnippet() != null && !book.getSnippet().trim().equals("")) {
                        String shortText = book.getSnippet().replace("\n", " ");
                        snippet = snippet.concat("...").concat(shortText).concat("...");
                    }
                    bookSnippet.setText(snippet);
                } else {
                    bookSnippet.setVisibility(View.GONE);
                }

                if (book.getSource() != null && book.getSource().equals("Google")) {
                    googlePreview.setVisibility(View.VISIBLE);
                } else {
                    if (googlePreview != null) {
                        googlePreview.setVisibility(View.INVISIBLE);
                    }
                }

            } catch (Exception e) {
                // Any exception while reading extras or filling views is logged and a toast is
                // shown; the partly filled view is still returned.
                Log.e("INFOCAT_INSTABOOK", "error: ", e);
                Toast.makeText(activity, "Ooops! something went wrong :(", Toast.LENGTH_SHORT).show();
            }

        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // The tapped item's tag is read as an Author; a null tag ends the click without
        // navigation.
        Author author = (Author) view.getTag();

        if (author == null) {
            return;
        }

        Intent intent = new Intent(activity, AuthorProfileActivity.class);
        intent.putExtra("author_extra", author);
        String transitionName = activity.getString(R.string.transition_user_picture);
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, transitionName);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
