/*
 * Keeps the app's per-user data (favorites, recent searches, book and author subscriptions,
 * suggestion lists) in memory, backed by an on-disk JSON cache, and caches dated content such as
 * the chart, news, daily quote, top quotes, trending books and web-service configuration.
 * rebuild() loads each user set from disk and, when it is missing or empty, fetches it from the
 * Firebase managers asynchronously and writes the result back. Toggle and add/remove methods
 * update the in-memory set, push the change to the matching Firebase manager, rewrite the disk
 * entry and notify observers with a Constants action code. Dated entries are wrapped in
 * TimedObject, and reads return their content only while the stored date string still passes a
 * comparison against CacheConstants.TODAY. setUid and setCountry must run before rebuild or any
 * user-set change, since those calls pass the fields on as they are.
 */
package com.drarotro.shabookam.storage;

import android.content.Context;
import android.util.Log;

import com.drarotro.shabookam.BuildConfig;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.firebase.UserFavoritesManager;
import com.drarotro.shabookam.firebase.UserSearchesManager;
import com.drarotro.shabookam.firebase.UserSubscriptionsManager;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.AuthorSubscription;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.BookSubscription;
import com.drarotro.shabookam.model.Config;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.model.Quote;
import com.drarotro.shabookam.model.TimedObject;
import com.drarotro.shabookam.model.TopQuote;
import com.drarotro.shabookam.model.TrendingBook;
import com.drarotro.shabookam.utils.CacheConstants;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.JsonSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

public class CacheManager extends Observable {

    /**
     * Lazily created singleton; the Context given on the first getInstance call builds the disk
     * cache and later contexts are ignored.
     */
    private static CacheManager instance;
    /**
     * Disk-only store built in the constructor; every get and put here goes through the JSON
     * serializer to disk.
     */
    private DualCache<Serializable> cache;

    /**
     * In-memory mirrors of the user data; they stay null until rebuild() or a first toggle/add
     * creates them, and the invalidate methods set two of them back to null.
     */
    private HashSet<Book> favoriteBooks;
    private HashSet<QueryResult> recentQueries;
    private HashSet<BookSubscription> followedBooks;
    private HashSet<AuthorSubscription> followedAuthors;
    /**
     * The two suggestion lists are only created in rebuild(), so addSuggestion and
     * addAuthorSuggestion need rebuild() to have run first.
     */
    private LinkedList<String> querySuggestions;
    private LinkedList<String> authorsSuggestions;

    private String uid;
    private String country;

    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }
    
    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Each user set follows the same pattern: a disk read that throws IllegalStateException falls
     * back to an empty set, and a null or empty set triggers a remote fetch whose callback
     * replaces the field later, so callers may briefly see the empty value.
     */
    public void rebuild() {
        try {
            favoriteBooks = (HashSet<Book>) cache.get("favorites");
        } catch (IllegalStateException e) {
            favoriteBooks = new HashSet<>();
        }
        if (favoriteBooks == null || favoriteBooks.isEmpty())
            UserFavoritesManager.retrieveAll(uid, country, new FirebaseAsync<HashSet<Book>>() {
                @Override
                public void callback(HashSet<Book> result) {
                    // setChanged() must come before notifyObservers(), otherwise
                    // java.util.Observable skips the notification.
                    favoriteBooks = result;
                    cacheSet(favoriteBooks, "favorites");
                    setChanged();
                    notifyObservers(Constants.FAVORITES_ACTION);
                }
            });

        try {
            recentQueries = (HashSet<QueryResult>) cache.get("recent_queries");
        } catch (IllegalStateException e) {
            recentQueries = new HashSet<>();
        }
        if (recentQueries == null || recentQueries.isEmpty())
            UserSearchesManager.retrieveAll(uid, country, new FirebaseAsync<HashSet<QueryResult>>() {
                @Override
                public void callback(HashSet<QueryResult> result) {
                    recentQueries = result;
                    cacheRecentQueries();
                    setChanged();
                    notifyObservers(Constants.QUERIES_ACTION);
                }
            });

        try {
            followedBooks = (HashSet<BookSubscription>) cache.get("cached_book_subscriptions");
        } catch (IllegalStateException e) {
            followedBooks = new HashSet<>();
        }
        if (followedBooks == null || followedBooks.isEmpty())
            UserSubscriptionsManager.retrieveUserBookSubscriptions(uid, new FirebaseAsync<HashSet<BookSubscription>>() {
                @Override
                public void callback(HashSet<BookSubscription> result) {
                    // Subscription callbacks restore the subscriptions through InstabookUtility
                    // instead of notifying observers, unlike the favorites and queries callbacks.
                    followedBooks = result;
                    cacheBookSubscriptionSet(followedBooks, "cached_book_subscriptions");
                    InstabookUtility.INSTANCE.restoreBookSubscriptions(followedBooks);
                }
            });

        try {
            followedAuthors = (HashSet<AuthorSubscription>) cache.get("cached_author_subscriptions");
        } catch (IllegalStateException e) {
            followedAuthors = new HashSet<>();
        }
        if (followedAuthors == null || followedAuthors.isEmpty())
            UserSubscriptionsManager.retrieveUserAuthorSubscriptions(uid, new FirebaseAsync<HashSet<AuthorSubscription>>() {
                @Override
                public void callback(HashSet<AuthorSubscription> result) {
                    followedAuthors = result;
                    cache.put("cached_author_subscriptions", followedAuthors);
                    InstabookUtility.INSTANCE.restoreAuthorSubscriptions(followedAuthors);
                }
            });

        try {
            querySuggestions = (LinkedList<String>) cache.get("query_suggestions");
        } catch (IllegalStateException e) {
            querySuggestions = new LinkedList<String>();
        }
        // Suggestions are never fetched remotely; a missing disk entry just yields an empty list.
        if (querySuggestions == null)
            querySuggestions = new LinkedList<String>();

        try {
            authorsSuggestions = (LinkedList<String>) cache.get("authors_suggestions");
        } catch (IllegalStateException e) {
            authorsSuggestions = new LinkedList<String>();
        }
        if (authorsSuggestions == null)
            authorsSuggestions = new LinkedList<String>();
    }

    /**
     * Writes copies made with the Book copy constructor, so the object passed to the disk cache is
     * not the live set held in favoriteBooks.
     */
    private void cacheSet(HashSet<Book> books, String key) {
        HashSet<Book> cachedBooks = new HashSet<>();
        for (Book book : books)
            cachedBooks.add(new Book(book));
        cache.put(key, cachedBooks);
    }

    private void cacheBookSubscriptionSet(HashSet<BookSubscription> subscriptions, String key) {
        HashSet<BookSubscription> cachedSubscriptions = new HashSet<>();
        for (BookSubscription subscription : subscriptions)
            cachedSubscriptions.add(new BookSubscription(subscription));
        cache.put(key, cachedSubscriptions);
    }

    /**
     * Cache is identified by CacheConstants.CACHE_NAME and the app's version code, with no RAM
     * layer and a JSON serializer on disk limited to DISK_MAX_SIZE.
     */
    private CacheManager(Context context) {
        cache = new Builder(CacheConstants.CACHE_NAME, BuildConfig.VERSION_CODE)
                .noRam().useSerializerInDisk(CacheConstants.DISK_MAX_SIZE, true, new JsonSerializer<Serializable>(Serializable.class), context).build();
    }

    /**
     * Returns an empty list when there is no entry, when the read throws IllegalStateException, or
     * when the entry has expired; the content is used only if TODAY compares strictly before the
     * stored date string, so an entry dated TODAY_PLUS_3 by cacheChart is read until TODAY reaches
     * that string.
     */
    public ArrayList<Book> getCachedChart() {
        ArrayList<Book> chart;
        try {
            TimedObject<ArrayList<Book>> cachedChart = (TimedObject<ArrayList<Book>>) cache.get("chart");
            chart = new ArrayList<>();
            if (cachedChart != null) {
                String date = cachedChart.getDate();
                if (date != null && CacheConstants.TODAY.compareTo(date) < 0) {
                    chart = cachedChart.getContent();
                }
                if (chart != null)
                    Log.d("INFOCAT_INSTABOOK", "BookSiteParserTask.loadChart - cached chart size: " + chart.size());
            }
        } catch (IllegalStateException e) {
            chart = new ArrayList<>();
        }
        return chart;
    }

    /**
     * Stores copies of the books stamped with TODAY_PLUS_3; any exception while building or
     * writing the entry is logged and the old cache entry is left as it was.
     */
    public void cacheChart(ArrayList<Book> chartArr) {
        Log.v("INFOCAT_INSTABOOK", "Cached Chart size: " + chartArr.size());
        try {
            TimedObject<ArrayList<Book>> cachedChart = new TimedObject<>();
            cachedChart.setDate(CacheConstants.TODAY_PLUS_3);

            // Copy books into another array
            ArrayList<Book> cachedBooks = new ArrayList<>();
            for (Book book : chartArr) {
                cachedBooks.add(new Book(book));
            }
            cachedChart.setContent(cachedBooks);
            // Fill the cache
            cache.put("chart", cachedChart);
        } catch (Exception e) {
            Log.e("INFOCAT_INSTABOOK", "Errore durante il processo di cacheing delle chart", e);
        }
    }

    /**
     * Keeps whatever date the TimedObject constructor assigns to the quote.
     */
    public void cacheDailyQuote(Quote quote) {
        Log.v("INFOCAT_INSTABOOK", "quote: " + quote.toString());
        TimedObject<Quote> cachedQuote = new TimedObject<>(quote);
        // Fill the cache
        cache.put("daily_quote", cachedQuote);
    }

    public Quote getCachedDailyQuote() {
        Quote quote = null;
        try {
            TimedObject<Quote> cachedQuote = (TimedObject<Quote>) cache.get("daily_quote");
            if (cachedQuote != null) {
                String date = cachedQuote.getDate();
                // Uses <= unlike the chart and news reads, so an entry whose date string equals
                // TODAY is still returned; a miss, expiry or read error returns null.
                if (date != null && CacheConstants.TODAY.compareTo(date) <= 0) {
                    quote = cachedQuote.getContent();
                }
                if (quote != null)
                    Log.d("INFOCAT_INSTABOOK", "getCachedDailyQuote - cachedQuote: " + quote.toString());
            }
        } catch (IllegalStateException e) {
        }
        return quote;
    }

    /**
     * Same expiry rule and empty-list fallback as getCachedChart, applied to the news key.
     */
    public ArrayList<Book> getCachedNews() {
        ArrayList<Book> news;
        try {
            TimedObject<ArrayList<Book>> cachedNews = (TimedObject<ArrayList<Book>>) cache.get("news");
            news = new ArrayList<>();
            if (cachedNews != null) {
                String date = cachedNews.getDate();
                if (date != null && CacheConstants.TODAY.compareTo(date) < 0) {
                    news = cachedNews.getContent();
                }
                if (news != null)
                    Log.d("INFOCAT_INSTABOOK", "getCachedNews - cached news size: " + news.size());
            }
        } catch (IllegalStateException e) {
            news = new ArrayList<>();
        }
        return news;
    }

    /**
     * Mirrors cacheChart: copies of the books stamped with TODAY_PLUS_3, with failures logged and
     * swallowed.
     */
    public void cacheNews(ArrayList<Book> newsArr) {
        try {
            TimedObject<ArrayList<Book>> cachedNews = new TimedObject<>();
            cachedNews.setDate(CacheConstants.TODAY_PLUS_3);
            // Copy books into another array
            ArrayList<Book> cachedBooks = new ArrayList<>();
            for (Book book : newsArr) {
                cachedBooks.add(new Book(book));
            }
            cachedNews.setContent(cachedBooks);
            // Fill the cache
            cache.put("news", cachedNews);
        } catch (Exception e) {
            Log.e("INFOCAT_INSTABOOK", "Errore durante il processo di cacheing delle news", e);
        }
    }

    public void toggleBookSubscription(Book book) {
        // Lookup uses a probe subscription that holds only the book, so membership depends on
        // BookSubscription equality over that book.
        BookSubscription subscription = new BookSubscription();
        subscription.setBook(book);
        if (followedBooks != null && followedBooks.contains(subscription)) {
            followedBooks.remove(subscription);
            // Removal identifies the remote subscription by the book's calculated topic.
            UserSubscriptionsManager.removeBookSubscription(uid, book.calculateTopic());
        } else {
            if (followedBooks == null)
                followedBooks = new HashSet<>();
            book.setPosition("");
            // The stored element is the subscription returned by the manager, not the probe built
            // above.
            subscription = UserSubscriptionsManager.addBookSubscription(uid, book);
            followedBooks.add(subscription);
        }
        cacheBookSubscriptionSet(this.followedBooks, "cached_book_subscriptions");
        setChanged();
        notifyObservers(Constants.FOLLOWED_BOOKS_ACTION);
    }

    public void toggleAuthorSubscription(Author author) {
        // FCM topic state is switched before the set changes, because subscribedTo reads the same
        // set and would report the new state if run after the update.
        if (subscribedTo(author))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(author.calculateTopic());
        else
            FirebaseMessaging.getInstance().subscribeToTopic(author.calculateTopic());

        AuthorSubscription subscription = new AuthorSubscription();
        subscription.setAuthor(author);
        if (followedAuthors != null && followedAuthors.contains(subscription)) {
            followedAuthors.remove(subscription);
            UserSubscriptionsManager.removeAuthorSubscription(uid, author.calculateTopic());
        } else {
            if (followedAuthors == null)
                followedAuthors = new HashSet<>();
            subscription = UserSubscriptionsManager.addAuthorSubscription(uid, author);
            followedAuthors.add(subscription);
        }
        // Author subscriptions are written as the live set, without the per-element copy used for
        // books.
        cache.put("cached_author_subscriptions", followedAuthors);
        setChanged();
        notifyObservers(Constants.FOLLOWED_AUTHORS_ACTION);

    }

    public void toggleFavorite(Book book) {
        // Membership relies on Book equality; a favorite is added with its position cleared and
        // the same instance is sent to UserFavoritesManager.
        if (favoriteBooks != null && favoriteBooks.contains(book)) {
            favoriteBooks.remove(book);
            UserFavoritesManager.removeFavorite(uid, country, book);
        } else {
            if (favoriteBooks == null)
                favoriteBooks = new HashSet<>();
            book.setPosition("");
            favoriteBooks.add(book);
            UserFavoritesManager.addFavorite(uid, country, book);
        }
        cacheSet(favoriteBooks, "favorites");
        setChanged();
        notifyObservers(Constants.FAVORITES_ACTION);
    }

    /**
     * Returns a fresh list, so callers can change it without touching favoriteBooks.
     */
    public ArrayList<Book> getFavoriteBooks() {
        if (favoriteBooks == null)
            return new ArrayList<>();
        return new ArrayList<>(favoriteBooks);
    }

    /**
     * Flattens each subscription to its book; order follows HashSet iteration and is not stable.
     */
    public ArrayList<Book> getFollowedBooks() {
        ArrayList<Book> books = new ArrayList<>();
        if (followedBooks != null) {
            for (BookSubscription subscription : followedBooks)
                books.add(subscription.getBook());
        }
        return books;
    }

    public ArrayList<Author> getFollowedAuthors() {
        ArrayList<Author> authors = new ArrayList<>();
        if (followedAuthors != null) {
            for (AuthorSubscription subscription : followedAuthors)
                authors.add(subscription.getAuthor());
        }
        return authors;
    }

    public boolean isFavoriteBook(Book book) {
        return this.favoriteBooks != null && this.favoriteBooks.contains(book);
    }

    /**
     * Remove-then-add replaces an equal stored query with this instance. A set not loaded yet (or
     * dropped by invalidateRecentQueries()) starts empty here.
     */
    public void addRecentQuery(QueryResult query) {
        if (recentQueries == null) {
            recentQueries = new HashSet<>();
        }
        recentQueries.remove(query);
        recentQueries.add(query);
        UserSearchesManager.addSearch(uid, country, query);
        cacheRecentQueries();
        setChanged();
        notifyObservers(Constants.QUERIES_ACTION);
    }

    /**
     * Needs recentQueries to be non-null, i.e. rebuild() or addRecentQuery must have created it.
     */
    public void removeRecentQuery(QueryResult query) {
        recentQueries.remove(query);
        UserSearchesManager.removeSearch(uid, country, query);
        cacheRecentQueries();
        setChanged();
        notifyObservers(Constants.QUERIES_ACTION);
    }

    private void cacheRecentQueries() {
        cache.put("recent_queries", recentQueries);
    }

    /**
     * Returns the live set, which can be null before rebuild() or after invalidateRecentQueries().
     */
    public Set<QueryResult> getRecentQueries() {
        return recentQueries;
    }

    /**
     * Sorts a copy newest first: a query dated 12:00 comes before one dated 10:00 because the
     * comparison is date2 against date1. Pairs with a null query or null date compare as equal,
     * and the stable sort keeps their relative order.
     */
    public ArrayList<QueryResult> getQueries() {
        if (recentQueries == null) {
            return new ArrayList<>();
        }

        ArrayList<QueryResult> queries = new ArrayList<>(recentQueries);
        Collections.sort(queries, (query1, query2) -> {
            if (query1 != null && query2 != null) {
                Date date1 = query1.getDate();
                Date date2 = query2.getDate();
                if (date1 != null && date2 != null) {
                    return Long.compare(date2.getTime(), date1.getTime());
                }
            }
            return 0;
        });
        return queries;
    }

    /**
     * Drops every disk entry but leaves the in-memory sets and lists as they are.
     */
    public void clear() {
        cache.invalidate();
    }

    /**
     * Clears the BookStore's in-memory chart as well as the cached chart and its URL key, so the
     * next read finds nothing in either place.
     */
    public void invalidateChart() {
        BookStore.getInstance().getChart().clear();
        cache.delete("chart");
        cache.delete("chart_url");
    }

    public void invalidateNews() {
        BookStore.getInstance().getNews().clear();
        cache.delete("news");
        cache.delete("news_url");
    }

    public void invalidateDailyQuote() {
        cache.delete("daily_quote");
    }

    /**
     * Nulling the field makes getFavoriteBooks return an empty list, and with the disk entry gone
     * the next rebuild() fetches favorites remotely again.
     */
    public void invalidateFavoriteBooks() {
        if (favoriteBooks != null) {
            favoriteBooks = null;
        }
        cache.delete("favorites");
    }

    /**
     * Same effect for recent searches: getQueries returns empty and rebuild() will refetch.
     */
    public void invalidateRecentQueries() {
        if (recentQueries != null) {
            recentQueries = null;
        }
        cache.delete("recent_queries");
    }

    public List<String> getQuerySuggestions() {
        return querySuggestions;
    }

    /**
     * Stores the Firebase path form of the text and deduplicates on it, so two inputs that map to
     * the same path are kept once; the list is written to disk only when it grows.
     */
    public void addSuggestion(String suggestion) {
        String justKey = StringUtils.generateFirebasePath(suggestion);
        if (!querySuggestions.contains(justKey)) {
            querySuggestions.add(justKey);
            cache.put("query_suggestions", querySuggestions);
        }
    }

    public void addAuthorSuggestion(String suggestion) {
        String justKey = StringUtils.generateFirebasePath(suggestion);
        if (!authorsSuggestions.contains(justKey)) {
            authorsSuggestions.add(justKey);
            cache.put("authors_suggestions", authorsSuggestions);
        }
    }

    public List<String> getAuthorsSuggestions() {
        return authorsSuggestions;
    }

    /**
     * Unlike the other timed reads, the config is returned only when its stored date string equals
     * TODAY exactly, and read exceptions are not caught here.
     */
    public Config getCachedWSConfiguration() {
        Config config = null;
        TimedObject<Config> cachedConfig = (TimedObject<Config>) cache.get("ws_configuration");
        if (cachedConfig != null) {
            String date = cachedConfig.getDate();
            if (date.equals(CacheConstants.TODAY)) {
                config = cachedConfig.getContent();
            }
        }
        return config;
    }

    public void cacheWSConfiguration(Config config) {
        TimedObject<Config> cachedConfig = new TimedObject<>(config);
        cache.put("ws_configuration", cachedConfig);
    }

    /**
     * The caller's date string is the cache key itself, so each date gets its own entry in the
     * same key space as fixed keys like "chart"; the entry expires via TODAY_PLUS_3.
     */
    public void cacheTopQuotes(ArrayList<TopQuote> topQuotes, String date) {
        TimedObject<ArrayList<TopQuote>> cachedTQ = new TimedObject<>(topQuotes);
        cachedTQ.setDate(CacheConstants.TODAY_PLUS_3);
        cache.put(date, cachedTQ);
    }

    public void cacheTrendingBooks(ArrayList<TrendingBook> trendingBooks, String date) {
        TimedObject<ArrayList<TrendingBook>> cachedTBs = new TimedObject<>(trendingBooks);
        cachedTBs.setDate(CacheConstants.TODAY_PLUS_3);
        cache.put(date, cachedTBs);
    }

    /**
     * Returns null rather than an empty list on a miss, expiry or IllegalStateException, so
     * callers can tell "not cached" from "cached empty".
     */
    public ArrayList<TopQuote> getCachedTopQuotes(String date) {
        ArrayList<TopQuote> topQuotes = null;
        try {
            TimedObject<ArrayList<TopQuote>> cachedTQ = (TimedObject<ArrayList<TopQuote>>) cache.get(date);
            if (cachedTQ != null) {
                String cacheDate = cachedTQ.getDate();
                if (cacheDate != null && CacheConstants.TODAY.compareTo(cacheDate) < 0) {
                    topQuotes = cachedTQ.getContent();
                }
            }
        } catch (IllegalStateException e) {
        }
        return topQuotes;
    }

    /**
     * Same key and expiry handling as getCachedTopQuotes, for trending books.
     */
    public ArrayList<TrendingBook> getCachedTrendingBooks(String date) {
        ArrayList<TrendingBook> trendingBooks = null;
        try {
            TimedObject<ArrayList<TrendingBook>> cachedTBs = (TimedObject<ArrayList<TrendingBook>>) cache.get(date);
            if (cachedTBs != null) {
                String cacheDate = cachedTBs.getDate();
                if (cacheDate != null && CacheConstants.TODAY.compareTo(cacheDate) < 0) {
                    trendingBooks = cachedTBs.getContent();
                }
            }
        } catch (IllegalStateException e) {
        }
        return trendingBooks;
    }

    /**
     * Both overloads test membership with a probe subscription, so the result depends on the
     * subscription classes' equality and is false while the set is null.
     */
    public boolean subscribedTo(Book book) {
        BookSubscription subscription = new BookSubscription();
        subscription.setBook(book);
        return followedBooks != null && followedBooks.contains(subscription);
    }

    public boolean subscribedTo(Author author) {
        AuthorSubscription subscription = new AuthorSubscription();
        subscription.setAuthor(author);
        return followedAuthors != null && followedAuthors.contains(subscription);
    }

}
