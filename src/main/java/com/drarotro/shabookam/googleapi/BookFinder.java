/*
 * Runs book searches against the Google Books API through one shared client and turns the returned
 * volumes into Book lists. getInstance creates the single instance lazily, and it builds the
 * client only when a non-null key different from the current one arrives, so booksApi stays null
 * until that happens and no search can run before it. The two searchBooks methods are one-shot
 * queries that return a new list. find() is the paged search: callers first set queryText and
 * author, then each call merges a page of plain results and the quoted-title matches into the
 * QueryResult held by BookStore. The startIndex field carries the paging position from one find()
 * call to the next.
 */
package com.drarotro.shabookam.googleapi;

import android.text.TextUtils;
import android.util.Log;

import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.net.NoSSLv3Factory;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.books.Books;
import com.google.api.services.books.BooksRequestInitializer;
import com.google.api.services.books.model.Volumes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/*Classe singleton utilizzata per realizzare la ricerca libri di per sé*/
public class BookFinder {
    private static final String APPLICATION_NAME = "com.drarotro.shabookam";
    private static final String TAG = BookFinder.class.getSimpleName();
    /**
     * Built only by init(), which runs from getInstance; every search method calls through it.
     */
    private Books booksApi; //Oggetto istanziato per effettuare le ricerche (Google Books API)
    /**
     * Created lazily by getInstance and then reused for every later caller.
     */
    private static BookFinder instance;
    /**
     * Read by find() on each call; a null or empty author drops the inauthor filter.
     */
    public String author; //Parametri della ricerca da effettuare con find()
    public String queryText;
    /**
     * Compared in getInstance to decide whether the client must be rebuilt.
     */
    private String apiKey;
    /**
     * Counts only raw results of the plain query: it is set to 0 on a new query and advanced after
     * each find() call.
     */
    private long startIndex; //Quanti risultati della query semplice sono già stati letti

    /**
     * Its QueryResult keeps the previous query, the merged book list and the loadMore flag between
     * find() calls.
     */
    private BookStore bookStore = BookStore.getInstance(); //Recuperiamo il nostro store

    //Init semplice.
    private void init() {
        // initialize the transport
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        //Disabilitiamo il vecchio protocollo SSLv3 che fa boom
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());

        // set up global Books instance
        booksApi = new Books.Builder(AndroidHttp
                .newCompatibleTransport(), jsonFactory, null)
                .setRootUrl(System.getProperty("books.api.root", Books.DEFAULT_ROOT_URL))
                .setApplicationName(APPLICATION_NAME)
                .setGoogleClientRequestInitializer(new BooksRequestInitializer(apiKey))
                .build();
    }

    //Costruttore privato, da usare SOLO per l'istanziazione di BookFinder attraverso getInstance
    private BookFinder() {
    }

    //Reinizializza il client solo se la chiave cambia.
    public static BookFinder getInstance(String apiKey) {
        // The constructor does not build the client; that happens only in the key check below.
        if (instance == null) {
            instance = new BookFinder();

        }

        // Passing null, or the key already in use, returns the existing client unchanged; for
        // example getInstance("k1") twice builds only once.
        if (apiKey != null && !apiKey.equals(instance.apiKey)) {
            instance.apiKey = apiKey;
            // init() replaces the process-wide default HttpsURLConnection socket factory with
            // NoSSLv3Factory. It takes the root URL from the "books.api.root" system property,
            // falling back to Books.DEFAULT_ROOT_URL, and attaches the key to every request.
            instance.init();
        }
        return instance;
    }

    /**
     * Joins the non-empty arguments with "+" in a fixed order: free text, then intitle:,
     * inauthor:, inpublisher: and isbn:. For example, title "Dune" and author "Herbert" give
     * "intitle:Dune+inauthor:Herbert".
     */
    public ArrayList<Book> searchBooks(String title,
                                       String author,
                                       String publisher,
                                       String isbn,
                                       String queryText) throws IOException {
        String queryString = "";

        if (!TextUtils.isEmpty(queryText)) {
            queryString = queryString + queryText;
        }

        if (!TextUtils.isEmpty(title)) {
            // A "+" is added only after an earlier part, so the query never starts with a
            // separator.
            if (!queryString.isEmpty()) {
                queryString = queryString + "+";
            }
            queryString = queryString + "intitle:" + title;
        }

        if (!TextUtils.isEmpty(author)) {
            if (!queryString.isEmpty()) {
                queryString = queryString + "+";
            }
            queryString = queryString + "inauthor:" + author;
        }

        if (!TextUtils.isEmpty(publisher)) {
            if (!queryString.isEmpty()) {
                queryString = queryString + "+";
            }
            queryString = queryString + "inpublisher:" + publisher;
        }

        if (!TextUtils.isEmpty(isbn)) {
            if (!queryString.isEmpty()) {
                queryString = queryString + "+";
            }
            queryString = queryString + "isbn:" + isbn;
        }



        Log.v(TAG, "Using query: " + queryString);
        // The request blocks the calling thread, and an IOException from it reaches the caller.
        Volumes volumes = booksApi.volumes().list(queryString).execute();
        // Converted results pass through StringUtils.clean before being copied into a new
        // ArrayList.
        List<Book> books = StringUtils.clean(InstabookUtility.INSTANCE.convertToBook(volumes.getItems()));
        return new ArrayList<>(books);
    }

    /**
     * Expects queryText and author to be set beforehand. Repeating the same text and author loads
     * the next page, while anything else starts over.
     */
    public void find() throws Exception {
        //Query col titolo e con autore
        String query = this.queryText;
        if (this.author != null && !author.isEmpty()) {
            // The filter is joined with a space here, not with "+": "dune" and "herbert" give
            // "dune inauthor:herbert".
            query = query + " inauthor:" + this.author;
        }

        QueryResult queryResult = bookStore.getQueryResult();

        Log.d("INFOCAT_INSTABOOK", "Using api key: [hidden]");

        Books.Volumes.List request = booksApi.volumes().list(query);


        // When the query matches the last one, the next page starts after the plain results
        // already read, whatever the quoted-title matches added. With 20 read, startIndex is 20.
        if (query.equals(queryResult.getComplexQuery())) {
            //Stiamo caricando altri libri dalla stessa ricerca. Impostiamo l'index correttamente.
            Log.d("INFOCAT_INSTABOOK", "BookFinder - Stiamo caricando altri libri dalla stessa ricerca");
            // startIndex is the count left by the previous call with this same query.
            request.setStartIndex(startIndex);
        } else {
            //E' una nuova richiesta. Ripartiamo da 0.
            Log.d("INFOCAT_INSTABOOK", "BookFinder - Nuova ricerca. Azzeriamo");
            Log.d("INFOCAT_INSTABOOK", "current: " + query + " - previous: " + queryResult.getComplexQuery());
            // Emptying the merged list and the offset makes this page the first one.
            queryResult.clear();
            startIndex = 0;
            request.setStartIndex(0L);
        }

        Log.v("INFOCAT_INSTABOOK", "Query: " + query);
        Volumes volumes = request.execute();

        List<Book> books = InstabookUtility.INSTANCE.convertToBook(volumes.getItems());
        // Taken before the quoted matches are added and before cleaning, so the offset follows
        // only the plain query's own results.
        int read = books.size();

        Log.v("INFOCAT_INSTABOOK", "Caricati " + books.size() + " ");
        Log.v("INFOCAT_INSTABOOK", "Totale disponibile: " + volumes.getTotalItems());

        // Stored before the second request so the next find() with the same text and author counts
        // as a continuation.
        queryResult.setComplexQuery(query);
        queryResult.setBaseQuery(this.queryText);
        queryResult.setBaseAuthor(this.author);

        //Per il secondo giro - titolo tra virgolette
        query = StringUtils.encloseInQuotes(this.queryText);
        if (this.author != null && !author.isEmpty()) {
            // Uses the same author suffix as the plain query, so both requests target the same
            // author.
            query = query + " inauthor:" + this.author;
        }

        request = booksApi.volumes().list(query);
        // The quoted query always starts at 0, so each call fetches the same first quoted matches
        // again; the duplicate check below drops them.
        request.setStartIndex(0L);
        volumes = request.execute();
        List<Book> newBooks = InstabookUtility.INSTANCE.convertToBook(volumes.getItems());
        // Inserting at index 0 puts the quoted matches ahead of the plain ones, so they are
        // appended to the merged list first.
        books.addAll(0, newBooks);
        books = StringUtils.clean(books);


        Log.v("INFOCAT_INSTABOOK", "Query: " + query);
        Log.v("INFOCAT_INSTABOOK", "Caricati " + newBooks.size() + " ");
        Log.v("INFOCAT_INSTABOOK", "Totale disponibile: " + volumes.getTotalItems());

        //Ok, costruiamo il finale.
        List<Book> bookFinalList = queryResult.getBookList();
        // Counts only books not already present; Book.equals compares the authors-and-title key.
        int added = 0; //Quanti nuovi ne abbiamo caricati? se 0, smettiamola.
        for (Book b : books) {
            if (!bookFinalList.contains(b)) {
                bookFinalList.add(b);
                added++;
            }
        }
        // If a page brings nothing new, for example only repeats of books already shown, loading
        // more is turned off.
        if (added == 0) {
            queryResult.setLoadMore(false);
            Log.v("INFOCAT_INSTABOOK", "0 risultati - Non carichiamo più");
        } else {
            queryResult.setLoadMore(true);
        }
        // The offset advances by the plain count even when added is 0.
        startIndex += read;
    }


    /**
     * Unlike getInstance, it stores the key without calling init(), so the client keeps the key it
     * was built with.
     */
    private void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Treats the argument as an author name searched as an exact phrase: "Umberto Eco" gives
     * inauthor:"Umberto Eco". Empty input sends an empty query.
     */
    public ArrayList<Book> searchBooks(String queryText) throws IOException {
        String queryString = "";

        if (!TextUtils.isEmpty(queryText)) {
            queryString = "inauthor:\"" + queryText + "\"";
        }


        Log.v(TAG, "Using query: " + queryString);
        Volumes volumes = booksApi.volumes().list(queryString).execute();
        List<Book> books = StringUtils.clean(InstabookUtility.INSTANCE.convertToBook(volumes.getItems()));
        return new ArrayList<>(books);
    }
}
