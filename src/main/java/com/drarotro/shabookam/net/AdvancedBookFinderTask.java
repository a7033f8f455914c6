/*
 * Searches for books off the main thread and hands the cleaned result to a FirebaseAsync callback.
 * The constructor used picks the mode: the author-only one searches by author alone, and the other
 * passes title, author, publisher, ISBN and content together. Both use a BookFinder obtained for
 * the given API key.
 */
package com.drarotro.shabookam.net;

import android.os.AsyncTask;

import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.googleapi.BookFinder;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdvancedBookFinderTask extends AsyncTask<Void, Void, Void> {

    private String author;
    private String isbn;
    private String title;
    private String publisher;
    private String content;

    private FirebaseAsync<ArrayList<Book>> async;
    /**
     * True only for the author-only constructor. doInBackground reads it to choose which
     * searchBooks overload runs.
     */
    private boolean exactMatch;
    private BookFinder bookFinder;

    public AdvancedBookFinderTask(String apiKey, String author, FirebaseAsync<ArrayList<Book>> async) {
        this.author = author;
        bookFinder = BookFinder.getInstance(apiKey);
        this.async = async;
        exactMatch = true;
    }

    public AdvancedBookFinderTask(String apiKey, String title, String author, String publisher, String isbn, String content, FirebaseAsync<ArrayList<Book>> async) {
        this.title = title;
        this.author = author;
        this.publisher = publisher;
        this.isbn = isbn;
        this.content = content;
        bookFinder = BookFinder.getInstance(apiKey);
        this.async = async;
        exactMatch = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<Book> bookList;

        try {
            bookList = exactMatch ? bookFinder.searchBooks(author) : bookFinder.searchBooks(title, author, publisher, isbn, content);
        } catch (IOException ex) {
            // An I/O failure yields an empty list rather than an abort, so the callback still
            // fires. Other exceptions are not caught and skip the callback.
            bookList = new ArrayList<>();
        }

        bookList = StringUtils.clean(bookList);
        // Copying into a new ArrayList gives the callback an ArrayList whatever List type clean
        // returns.
        async.callback(new ArrayList<>(bookList));
        return null;
    }
}
