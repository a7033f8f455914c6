/*
 * Builds the app's home screen: a search form for a quote or title plus an author, a floating
 * button that runs the search, and a column of horizontal cards with news, best sellers, recent
 * and nearby selling ads, favorites, recent searches, trending books and top quotes. Card data
 * comes from the BookStore and CacheManager singletons, which this activity observes, and from
 * Firebase loaders whose callbacks refill the shared lists in place and write them back to the
 * cache. A search starts BookFinderTask and the progress circle; BookStore then reports completion
 * or an error through update, which ends the animation, and onFABProgressAnimationEnd opens the
 * results screen only when no error was recorded. Around this it manages the navigation drawer and
 * its header for the signed-in user, restores purchased licenses through the billing client, runs
 * speech input and permission requests, and shows a one-time tutorial before location-based ads
 * are loaded.
 */
package com.drarotro.shabookam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.firebase.BookListManager;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.firebase.FirebaseCommon;
import com.drarotro.shabookam.firebase.SellingAdManager;
import com.drarotro.shabookam.firebase.TopQuotesManager;
import com.drarotro.shabookam.firebase.TrendingBooksManager;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.QueryResult;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.model.TopQuote;
import com.drarotro.shabookam.model.TrendingBook;
import com.drarotro.shabookam.model.User;
import com.drarotro.shabookam.net.BookFinderTask;
import com.drarotro.shabookam.net.Networking;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.ui.adapter.LiveListRecyclerAdapter;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.drarotro.shabookam.ui.tutorial.TutoShowcase;
import com.drarotro.shabookam.ui.viewholder.BookCardViewHolder;
import com.drarotro.shabookam.ui.viewholder.QueryViewHolder;
import com.drarotro.shabookam.ui.viewholder.SellingAdViewHolder;
import com.drarotro.shabookam.ui.viewholder.TopQuoteViewHolder;
import com.drarotro.shabookam.ui.viewholder.TrendingBookViewHolder;
import com.drarotro.shabookam.user.FavoritesActivity;
import com.drarotro.shabookam.user.SavedQueriesActivity;
import com.drarotro.shabookam.user.SellingAdDetailActivity;
import com.drarotro.shabookam.user.UserProfileActivity;
import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.StringUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.LoginManager;
import com.github.florent37.diagonallayout.DiagonalLayout;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.Query;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * One activity handles many roles: onClick dispatches every registered view by id, update receives
 * notifications from both BookStore and CacheManager, the progress-circle listener learns when the
 * search animation ends, and the purchases listener is required by the billing client builder.
 */
public class MainActivity extends ShakeActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        Observer, FABProgressListener, PurchasesUpdatedListener {

    /**
     * Intent extra keys read in onCreate: QUOTE_EXTRA and AUTHOR_EXTRA prefill the two search
     * fields, and START_SEARCH_EXTRA, when true, makes the activity run a search one second after
     * creation.
     */
    public static final String QUOTE_EXTRA = "QUOTE_EXTRA";
    public static final String AUTHOR_EXTRA = "AUTHOR_EXTRA";
    public static final String START_SEARCH_EXTRA = "START_SEARCH_EXTRA";
    private AutoCompleteTextView searchText;
    private AutoCompleteTextView searchAuthor;
    private FloatingActionButton fab;
    private FABProgressCircle fabProgressCircle;
    private Menu navigationViewMenu;
    private RecyclerView newsRecyclerView;
    private StaticListRecyclerAdapter<Book, BookCardViewHolder> newsAdapter;
    private RecyclerView chartRecyclerView;
    private StaticListRecyclerAdapter<Book, BookCardViewHolder> chartAdapter;
    private RecyclerView favoritesRecyclerView;
    private StaticListRecyclerAdapter<Book, BookCardViewHolder> favoritesAdapter;
    private RecyclerView trendingBooksRecyclerView;
    private StaticListRecyclerAdapter<TrendingBook, TrendingBookViewHolder> trendingBooksAdapter;
    private RecyclerView topQuotesRecyclerView;
    private StaticListRecyclerAdapter<TopQuote, TopQuoteViewHolder> topQuoteAdapter;
    private RecyclerView recentSearchesRecyclerView;
    private StaticListRecyclerAdapter<QueryResult, QueryViewHolder> recentSearchesAdapter;
    private RecyclerView recentAdsView;
    private LiveListRecyclerAdapter<SellingAd, SellingAdViewHolder> recentAdsAdapter;
    private AlertDialog tutorialDialog;
    private LayoutInflater inflater;
    private DrawerLayout drawer;
    /**
     * True only when the launching intent carries START_SEARCH_EXTRA set to true; read once at the
     * end of onCreate to schedule the automatic search.
     */
    private boolean startSearch;
    private BillingClient bp;
    /**
     * Starts empty, is replaced in onCreate by the license set stored in preferences, and is
     * edited by manageProductPurchased before manageProductOnSharedPreferences writes it back.
     */
    private Set<String> licenseSet = new HashSet<>();
    private CacheManager cacheManager;
    /**
     * Cleared at the start of every update call and set only when BookStore reports
     * Constants.ERROR; onFABProgressAnimationEnd reads it to decide whether to open the results
     * screen.
     */
    private boolean error;
    private FirebaseAuth mAuth;
    private BookStore bookStore;
    private Button toggleLoginButton;
    private ImageView userPicture;
    private TextView userEmail;
    /**
     * The four lists below are the same instances given to their adapters, so refreshes use clear
     * and addAll on them instead of assigning new lists, which the adapters would not see.
     */
    private ArrayList<QueryResult> recentQueries;
    private ArrayList<Book> favoriteBooks;
    private ArrayList<TopQuote> topQuoteArrayList;
    private ArrayList<TrendingBook> trendingBookArrayList;
    private ArrayAdapter<String> querySuggestionAdapter;
    private ArrayAdapter<String> authorsSuggestionAdapter;
    private NestedScrollView nestedScrollView;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Stays null until the location client delivers a non-null last location; refreshAdsNearToYou
     * passes it on as it is, null included.
     */
    private Location myLocation;
    /**
     * Radius handed to SellingAdManager.loadAds; MAX_ADS_TO_SHOW caps both that nearby load and
     * the recent-ads query through limitToLast.
     */
    private static final int MAX_DISTANCE_KM = 25;
    private static final int MAX_ADS_TO_SHOW = 15;
    private RecyclerView adsNearToYouView;
    private StaticListRecyclerAdapter<SellingAd, SellingAdViewHolder> adsNearToYouAdapter;
    private TextView userDisplayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup order matters: views and drawer first, then billing, then the cache manager
        // configured with uid and country before rebuild, then the cards that read the cache and
        // book store, and last the header, tutorial and optional delayed search.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(this);
        }

        fabProgressCircle = findViewById(R.id.fabProgressCircle);
        // Registers this activity so onFABProgressAnimationEnd runs once beginFinalAnimation,
        // called from update, has finished.
        fabProgressCircle.attachListener(this);

        searchText = findViewById(R.id.textBook);
        searchAuthor = findViewById(R.id.authorBook);
        Intent intent = getIntent();
        // Each extra is applied only when present; manageNotification runs later in onCreate, so a
        // "quote" extra replaces text set here from QUOTE_EXTRA.
        if (intent.hasExtra(QUOTE_EXTRA)) {
            searchText.setText(intent.getStringExtra(QUOTE_EXTRA));
        }
        if (intent.hasExtra(AUTHOR_EXTRA)) {
            searchAuthor.setText(intent.getStringExtra(AUTHOR_EXTRA));
        }
        if (intent.hasExtra(START_SEARCH_EXTRA)) {
            startSearch = intent.getBooleanExtra(START_SEARCH_EXTRA, false);
        }

        ImageView voice = findViewById(R.id.btnSpeak);
        if (voice != null) {
            voice.setOnClickListener(this);
        }

        // The reset view clears and unfocuses both fields and hides the keyboard, handled in the
        // action_reset branch of onClick.
        findViewById(R.id.action_reset).setOnClickListener(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
            // Runs on every opening of the drawer and hands the key show_user_area_tutorial to
            // showOnce, leaving to TutoShowcase whether the header highlight appears again.
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    View v = ((NavigationView) drawerView.findViewById(R.id.nav_view)).getHeaderView(0);
                    TutoShowcase.from(MainActivity.this).setContentView(R.layout.tutorial_user_area)
                            .on(v)
                            .addRoundRect()
                            .withBorder()
                            .showOnce("show_user_area_tutorial");
                }
            });
        }
        // Syncs the toolbar toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationViewMenu = navigationView.getMenu();
            // Tints the drawer menu icons; onResume repeats this each time the activity comes
            // back.
            colorUpMenu();
        }

        // start billing processor
        bp = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous; purchase history is queried only when licenseSet holds
        // "license free" at the moment setup finishes and the response code is OK.
        bp.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (licenseSet.contains("license free") && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    bp.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                            (billingResult1, list) -> {
                                //we check if purchase was successful
                                int responseCode = billingResult1.getResponseCode();
                                // Each history record's SKU updates licenseSet, and the set is
                                // saved once after the whole list; a non-OK code or a null list
                                // leaves stored licenses untouched.
                                if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                                    for (PurchaseHistoryRecord purchase : list) {
                                        manageProductPurchased(purchase.getSku());
                                    }
                                    manageProductOnSharedPreferences();
                                }

                            });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with this same listener, so the license check in
                // onBillingSetupFinished runs again after every reconnection.
                bp.startConnection(this);
            }
        });

        // Initialize the caching manager to keep in memory frequently used objects
        cacheManager = CacheManager.getInstance(this);
        // Uid and country are set before rebuild, so the rebuild runs with both values in place.
        cacheManager.setUid(session.getUid());
        cacheManager.setCountry(preferencesManager.getCurrentCountry());
        cacheManager.rebuild();

        // Replaces the empty set created at field declaration with the licenses stored in
        // preferences.
        licenseSet = preferencesManager.getLicense();

        bookStore = BookStore.getInstance();
        // Both singletons notify this activity through update, which tells them apart by equals;
        // onDestroy removes both registrations.
        bookStore.addObserver(this);
        cacheManager.addObserver(this);

        // Every card initializer reads bookStore, cacheManager or preferencesManager, so these
        // calls must follow the cache setup above.
        initNewsCard();
        initChartCard();
        initRecentAdsCard();
        initFavoritesCard();
        initRecentSearchesCard();
        initTrendingBooksCard();
        initTopQuotesCard();

        // Suggestion adapters wrap the lists returned by the cache; manageSearchBook builds new
        // adapters after a search adds a suggestion.
        querySuggestionAdapter = new ArrayAdapter<>(this,
                R.layout.suggestion_layout, cacheManager.getQuerySuggestions());
        searchText.setAdapter(querySuggestionAdapter);
        authorsSuggestionAdapter = new ArrayAdapter<>(this,
                R.layout.suggestion_layout, cacheManager.getAuthorsSuggestions());
        searchAuthor.setAdapter(authorsSuggestionAdapter);

        // Runs after the QUOTE_EXTRA handling, so a notification's "quote" text is what ends up in
        // the field.
        manageNotification();

        mAuth = FirebaseAuth.getInstance();

        if (navigationView != null) {
            // Header views come from header 0; manageLoggedUser and startUserProfileActivity use
            // these fields, so they must be set before manageLoggedUser is called below.
            userDisplayName = navigationView.getHeaderView(0).findViewById(R.id.user_display_name);
            toggleLoginButton = navigationView.getHeaderView(0).findViewById(R.id.toggle_login_button);
            userEmail = navigationView.getHeaderView(0).findViewById(R.id.user_email);
            userPicture = navigationView.getHeaderView(0).findViewById(R.id.user_picture);
            userPicture.setOnClickListener(this);
        }

        manageLoggedUser();

        // Show the tutorial at launch
        maybeShowTutorial();

        // Highlights the search button once, keyed by show_search_tutorial.
        TutoShowcase.from(this).setContentView(R.layout.tutorial_search)
                .on(fabProgressCircle)
                .addCircle()
                .withBorder()
                .showOnce("show_search_tutorial");

        nestedScrollView = findViewById(R.id.nested_scroll_view);
        // Positive deltaY hides the button and negative shows it; for example scrollY 400 after
        // 350 gives 50 and hides it, 300 after 350 gives -50 and shows it, and 0 changes nothing.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            int deltaY = scrollY - oldScrollY;
            if (deltaY > 0) {
                fab.hide();
            } else if (deltaY < 0) {
                fab.show();
            }
        });

        // The delayed search uses the toolbar as the snackbar anchor, since there is no clicked
        // view; the field text was already set from the extras above.
        if (startSearch) {
            // wait before proceeding
            new Handler().postDelayed(
                    () -> manageSearchBook(toolbar), 1000);
        }
    }

    /**
     * Called after the tutorial is skipped or when it is not shown; with coarse location granted
     * it loads nearby ads, otherwise it requests every missing permission of the three checked,
     * not only location.
     */
    private void finishShowing() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initLocation();
        } else {
            requestNeededPermissions();
        }
    }

    /**
     * Callers check coarse location before calling; the SecurityException catch covers a
     * permission revoked between that check and the request.
     */
    @SuppressLint("MissingPermission")
    private void initLocation() {
        try {
            // Success runs the card setup even for a null location, so nearby ads load with
            // myLocation still null the first time; a later non-null location replaces it.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            myLocation = location;
                        }
                        initAdsNearToYouCard();
                    });
        } catch (SecurityException e) {
            // ignore - no permission
        }
    }

    /**
     * Each call rebinds the layout manager, reloads the ads and sets the "more" listener; it runs
     * after every successful location lookup, including each onResume with permission granted.
     */
    private void initAdsNearToYouCard() {
        adsNearToYouView = findViewById(R.id.ads_near_to_you_recycler_view);
        adsNearToYouView.setHasFixedSize(true);
        // Horizontal list with reverseLayout and stackFromEnd both true, the same pair used by the
        // recent ads, top quotes and trending books cards.
        LinearLayoutManager gridLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true);
        gridLayoutManager.setStackFromEnd(true);
        adsNearToYouView.setLayoutManager(gridLayoutManager);
        refreshAdsNearToYou();
        findViewById(R.id.action_more_ads_near_to_you).setOnClickListener(this);
    }

    /**
     * recentQueries is the cache's list and is also the adapter's data, so the QUERIES_ACTION
     * branch of update refreshes it in place.
     */
    private void initRecentSearchesCard() {
        recentSearchesRecyclerView = findViewById(R.id.recent_searches_recycler_view);
        recentSearchesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recentQueries = cacheManager.getQueries();
        toggleRecentSearchesCardVisibility();
        recentSearchesAdapter = new StaticListRecyclerAdapter<>(this, QueryViewHolder.class,
                R.layout.item_query_square, recentQueries);
        // Clicking a saved search copies its base query and author into the fields, with null
        // becoming empty, and scrolls to the top without starting the search.
        recentSearchesAdapter.setItemClickListener(view -> {
            QueryResult q = ((QueryResult) view.getTag());
            String query = q.getBaseQuery() == null ? "" : q.getBaseQuery();
            searchText.setText(query);
            String author = q.getBaseAuthor() == null ? "" : q.getBaseAuthor();
            searchAuthor.setText(author);
            nestedScrollView.smoothScrollTo(0, 0);
        });
        recentSearchesRecyclerView.setAdapter(recentSearchesAdapter);
        findViewById(R.id.action_more_recent_searches).setOnClickListener(this);
    }

    private void toggleRecentSearchesCardVisibility() {
        if (recentQueries.isEmpty()) {
            findViewById(R.id.recent_searches_card).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recent_searches_card).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the cached monthly quotes when present; on a miss the card starts with an empty list
     * and loads from top-quotes-monthly in the default language.
     */
    private void initTopQuotesCard() {
        topQuotesRecyclerView = findViewById(R.id.top_quotes_recycler_view);
        LinearLayoutManager gridLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true);
        gridLayoutManager.setStackFromEnd(true);
        topQuotesRecyclerView.setLayoutManager(gridLayoutManager);

        topQuoteArrayList = cacheManager.getCachedTopQuotes("cached_top_quotes_monthly");
        if (topQuoteArrayList == null) {
            topQuoteArrayList = new ArrayList<>();
            TopQuotesManager.loadTopQuotes("top-quotes-monthly",
                    StringUtils.getDefaultLanguage(),
                    new FirebaseAsync<ArrayList<TopQuote>>() {
                        @Override
                        public void callback(ArrayList<TopQuote> topQuotes) {
                            // The loaded list is cached under the same key read above, so the next
                            // creation skips the network load.
                            cacheManager.cacheTopQuotes(topQuotes, "cached_top_quotes_monthly");
                            topQuoteArrayList.clear();
                            topQuoteArrayList.addAll(topQuotes);
                            // If the callback runs before the adapter exists, only the list is
                            // filled; the adapter built below then wraps the already filled list
                            // and the visibility toggle after it shows the card.
                            if (topQuoteAdapter != null) {
                                // Every refresh in this class calls setFilter with an empty string
                                // before notifyDataSetChanged.
                                topQuoteAdapter.setFilter("");
                                topQuoteAdapter.notifyDataSetChanged();
                                toggleTopQuotesCardVisibility();
                            }
                        }
                    });
        }
        topQuoteAdapter = new StaticListRecyclerAdapter<>(this, TopQuoteViewHolder.class,
                R.layout.item_quote_square, topQuoteArrayList);
        // Clicking a quote puts its author and query into the fields, with null or empty values
        // becoming empty strings, and scrolls to the top without searching.
        topQuoteAdapter.setItemClickListener(view -> {
            TopQuote topQuote = (TopQuote) view.getTag();
            if (topQuote != null) {
                String author = TextUtils.isEmpty(topQuote.getAuthor()) ? "" : topQuote.getAuthor();
                String query = TextUtils.isEmpty(topQuote.getQuery()) ? "" : topQuote.getQuery();
                searchAuthor.setText(author);
                searchText.setText(query);
                nestedScrollView.smoothScrollTo(0, 0);
            }
        });
        toggleTopQuotesCardVisibility();
        topQuotesRecyclerView.setAdapter(topQuoteAdapter);
        findViewById(R.id.action_more_top_quotes).setOnClickListener(this);
    }

    /**
     * Same cache-then-load pattern as the top quotes card, with key cached_trending_books_monthly
     * and source trending-books-monthly; no item click listener is set for this card.
     */
    private void initTrendingBooksCard() {
        trendingBooksRecyclerView = findViewById(R.id.trending_books_recycler_view);
        LinearLayoutManager gridLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true);
        gridLayoutManager.setStackFromEnd(true);
        trendingBooksRecyclerView.setLayoutManager(gridLayoutManager);

        trendingBookArrayList = cacheManager.getCachedTrendingBooks("cached_trending_books_monthly");
        if (trendingBookArrayList == null) {
            trendingBookArrayList = new ArrayList<>();
            TrendingBooksManager.loadTrendingBooks("trending-books-monthly",
                    StringUtils.getDefaultLanguage(),
                    trendingBooks -> {
                        cacheManager.cacheTrendingBooks(trendingBooks, "cached_trending_books_monthly");
                        trendingBookArrayList.clear();
                        trendingBookArrayList.addAll(trendingBooks);
                        if (trendingBooksAdapter != null) {
                            trendingBooksAdapter.setFilter("");
                            trendingBooksAdapter.notifyDataSetChanged();
                            toggleTrendingBooksCardVisibility();
                        }
                    });
        }
        // The visibility check runs before the adapter is created, so it reflects the cached list
        // or a list filled by a callback that already ran.
        toggleTrendingBooksCardVisibility();
        trendingBooksAdapter = new StaticListRecyclerAdapter<>(this, TrendingBookViewHolder.class,
                R.layout.item_book_card, trendingBookArrayList);
        trendingBooksRecyclerView.setAdapter(trendingBooksAdapter);
        findViewById(R.id.action_more_trending_books).setOnClickListener(this);
    }

    /**
     * The list comes from the cache and is refilled in place in the FAVORITES_ACTION branch of
     * update.
     */
    private void initFavoritesCard() {
        favoritesRecyclerView = findViewById(R.id.favorites_recycler_view);
        favoritesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        favoriteBooks = cacheManager.getFavoriteBooks();
        toggleFavoritesCardVisibility();
        favoritesAdapter = new StaticListRecyclerAdapter<>(this, BookCardViewHolder.class,
                R.layout.item_book_card, favoriteBooks);
        favoritesRecyclerView.setAdapter(favoritesAdapter);
        findViewById(R.id.action_more_favorites).setOnClickListener(this);
    }

    private void initRecentAdsCard() {
        recentAdsView = findViewById(R.id.recent_ads_recycler_view);
        recentAdsView.setHasFixedSize(true);
        LinearLayoutManager gridLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true);
        gridLayoutManager.setStackFromEnd(true);
        recentAdsView.setLayoutManager(gridLayoutManager);

        // Orders ads by their date child and keeps the last MAX_ADS_TO_SHOW, which are the 15 with
        // the greatest date values.
        Query query = FirebaseCommon.mDatabase
                .child("sell")
                .child("selling-ad")
                .orderByChild("date")
                .limitToLast(MAX_ADS_TO_SHOW);
        recentAdsAdapter = new LiveListRecyclerAdapter<>(this, SellingAd.class, SellingAdViewHolder.class
                , R.layout.item_selling_ad_square, query);
        // Runs right after the adapter is built, typically hiding the card until the live query
        // delivers items.
        toggleRecentAdsCardVisibility();
        // Opens the ad detail with the tapped ad, marked as not the user's own, with the cover
        // image as the shared element.
        recentAdsAdapter.setItemClickListener(view -> {
            SellingAd ad = (SellingAd) view.getTag();
            Intent intent = new Intent(MainActivity.this, SellingAdDetailActivity.class);
            intent.putExtra("SELLING_AD_EXTRA", ad);
            intent.putExtra("IS_MY_AD_EXTRA", false);
            String transitionName = getString(R.string.transition_book_cover);
            ActivityCompat.startActivity(MainActivity.this, intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this,
                            view.findViewById(R.id.book_image), transitionName).toBundle());
        });
        // Only onChanged re-checks visibility; item-range notifications that do not trigger
        // onChanged leave the card as it is.
        recentAdsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                toggleRecentAdsCardVisibility();
                super.onChanged();
            }
        });
        // Listening starts before the adapter is attached. The adapter stays subscribed to the
        // query after this method returns, until onDestroy.
        recentAdsAdapter.startListening();
        recentAdsView.setAdapter(recentAdsAdapter);
        findViewById(R.id.action_more_recent_ads).setOnClickListener(this);
    }

    /**
     * The adapter wraps BookStore's chart list itself; the remote read happens only when that list
     * is empty, so a filled store skips the network.
     */
    private void initChartCard() {
        chartRecyclerView = findViewById(R.id.chart_recycler_view);
        chartRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        chartAdapter = new StaticListRecyclerAdapter<>(this, BookCardViewHolder.class,
                R.layout.item_book_card, bookStore.getChart());
        chartRecyclerView.setAdapter(chartAdapter);
        if (bookStore.getChart().isEmpty()) {
            BookListManager.readChart(preferencesManager.getCurrentCountry(), arrayList -> {
                // The list is changed on the callback's thread, and only the adapter refresh is
                // posted to the UI thread.
                bookStore.getChart().clear();
                bookStore.getChart().addAll(arrayList);
                runOnUiThread(() -> {
                    chartAdapter.setFilter("");
                    chartAdapter.notifyDataSetChanged();
                });
                cacheManager.cacheChart(arrayList);
            });
        }
        findViewById(R.id.action_more_chart).setOnClickListener(this);
    }

    /**
     * Same pattern as the chart card, using BookStore's news list and BookListManager.readNews for
     * the current country.
     */
    private void initNewsCard() {
        newsRecyclerView = findViewById(R.id.news_recycler_view);
        newsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        newsAdapter = new StaticListRecyclerAdapter<>(this, BookCardViewHolder.class,
                R.layout.item_book_card, bookStore.getNews());
        newsRecyclerView.setAdapter(newsAdapter);
        if (bookStore.getNews().isEmpty()) {
            BookListManager.readNews(preferencesManager.getCurrentCountry(), arrayList -> {
                bookStore.getNews().clear();
                bookStore.getNews().addAll(arrayList);
                runOnUiThread(() -> {
                    newsAdapter.setFilter("");
                    newsAdapter.notifyDataSetChanged();
                });
                cacheManager.cacheNews(arrayList);
            });
        }
        findViewById(R.id.action_more_news).setOnClickListener(this);
    }

    /**
     * The list-based toggles hide their card whenever the backing list is empty and show it
     * otherwise.
     */
    private void toggleFavoritesCardVisibility() {
        if (favoriteBooks.isEmpty()) {
            findViewById(R.id.favorites_card).setVisibility(View.GONE);
        } else {
            findViewById(R.id.favorites_card).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the adapter's item count, because the recent ads exist only inside the live adapter,
     * not in a list field.
     */
    private void toggleRecentAdsCardVisibility() {
        if (recentAdsAdapter.getItemCount() == 0) {
            findViewById(R.id.recent_ads_card).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recent_ads_card).setVisibility(View.VISIBLE);
        }
    }

    private void toggleTopQuotesCardVisibility() {
        if (topQuoteArrayList.isEmpty()) {
            findViewById(R.id.top_quotes_card).setVisibility(View.GONE);
        } else {
            findViewById(R.id.top_quotes_card).setVisibility(View.VISIBLE);
        }
    }

    private void toggleTrendingBooksCardVisibility() {
        if (trendingBookArrayList.isEmpty()) {
            findViewById(R.id.trending_books_card).setVisibility(View.GONE);
        } else {
            findViewById(R.id.trending_books_card).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check if the tutorial should be shown at launch, and in that case
     * initialize and show it
     */
    private void maybeShowTutorial() {
        // The preference defaults to true, so the dialog appears on first launch until a cancel or
        // dismiss writes false.
        boolean shouldShow = preferencesManager.getBoolean("show_tutorial_new_functions", true);
        if (shouldShow) {
            inflater = LayoutInflater.from(this);
            View mainView = inflater.inflate(R.layout.dialog_fullscreen, null, false);

            View skipButton = mainView.findViewById(R.id.action_skip);
            skipButton.setOnClickListener(this);

            ViewPager viewPager = mainView.findViewById(R.id.view_pager);
            // Three fixed pages; the constants below map positions 0, 1 and 2 to their text and
            // image.
            viewPager.setAdapter(new PagerAdapter() {
                private static final int SEARCH_FROM_QUOTE_TITLE = 0;
                private static final int BUY_SELL_SHARE = 1;
                private static final int CREATE_YOUR_LIBRARY = 2;

                @Override
                public int getCount() {
                    return 3;
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    // instantiateItem returns the page view itself as the key object, so identity
                    // comparison is enough.
                    return view == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    ViewGroup page = (ViewGroup) inflater.inflate(R.layout.base_layout_fullscreen,
                            container, false);
                    TextView text = page.findViewById(R.id.base_layout_text);
                    ImageView image = page.findViewById(R.id.base_layout_image);
                    DiagonalLayout diagonalLayout = page.findViewById(R.id.diagonalLayout);
                    // Each page gets its own text and image, and the pages use diagonal direction
                    // values 1, 2 and 1 in order.
                    switch (position) {
                        case SEARCH_FROM_QUOTE_TITLE:
                            text.setText(R.string.tuto_01_search);
                            image.setImageResource(R.drawable.tuto_01_search);
                            diagonalLayout.setDiagonalDirection(1);
                            break;
                        case BUY_SELL_SHARE:
                            text.setText(R.string.tuto_02_buy_sell_exchange);
                            image.setImageResource(R.drawable.tuto_02_buy_sell_exchange);
                            diagonalLayout.setDiagonalDirection(2);
                            break;
                        case CREATE_YOUR_LIBRARY:
                            text.setText(R.string.tuto_03_personal_library);
                            image.setImageResource(R.drawable.tuto_03_personal_library);
                            diagonalLayout.setDiagonalDirection(1);
                            break;
                    }
                    container.addView(page);
                    return page;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    container.removeView((View) object);
                }

            });
            // The transformer moves only the image inside each page, leaving the page itself in
            // place.
            viewPager.setPageTransformer(false,
                    new ParallaxPageTransformer(R.id.base_layout_image));

            WormDotsIndicator wormDotsIndicator = mainView.findViewById(R.id.indicator);
            wormDotsIndicator.setViewPager(viewPager);

            tutorialDialog = new AlertDialog.Builder(this)
                    .setView(mainView)
                    .show();
            // Both listeners clear the flag; only the skip button, through onClick, goes on to
            // finishShowing, so other dismissals only clear the flag.
            tutorialDialog.setOnCancelListener(dialog -> preferencesManager.setBoolean("show_tutorial_new_functions", false));
            tutorialDialog.setOnDismissListener(dialog -> preferencesManager.setBoolean("show_tutorial_new_functions", false));
        } else {
            finishShowing();
        }
    }

    /**
     * Iterates every menu item by index and recolors its icon.
     */
    private void colorUpMenu() {
        // Set menu icons color
        for (int i = 0; i < navigationViewMenu.size(); i++) {
            ColorCommon.changeColor(this, navigationViewMenu.getItem(i), false);
        }
    }

    /**
     * Shows the default user icon while loading, caches all variants on disk and skips Glide's
     * transformations.
     */
    private void loadImage(String url, ImageView targetView) {
        GlideApp
                .with(this)
                .load(url)
                .placeholder(R.drawable.default_user_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontTransform()
                .into(targetView);
    }

    /**
     * Three outcomes: Firebase user with a session user fills the header; Firebase user without a
     * session user returns to the splash screen; no Firebase user logs out of Facebook, clears the
     * session and shows the signed-out header.
     */
    private void manageLoggedUser() {
        if (mAuth.getCurrentUser() != null) {
            // User is signed in
            User currentUser = session.getCurrentUser();
            if (currentUser == null) {
                backToSplash();
            } else {
                userDisplayName.setText(currentUser.getDisplayName());
                userEmail.setText(currentUser.getEmail());
                userEmail.setVisibility(View.VISIBLE);
                if (currentUser.getPhotoUrl() != null) {
                    loadImage(currentUser.getPhotoUrl(), userPicture);
                }
                toggleLoginButton.setText(R.string.sign_out);
            }
        } else {
            // User is signed out
            LoginManager.getInstance().logOut();
            session.setCurrentUser(null);
            userDisplayName.setText(R.string.user_not_logged);
            toggleLoginButton.setText(R.string.sign_in);
            userPicture.setImageResource(R.drawable.default_user_icon);
            userEmail.setVisibility(View.INVISIBLE);
        }
        // Set on every call, including the splash branch, so the button works after each header
        // refresh.
        toggleLoginButton.setOnClickListener(this);
    }

    /**
     * finish removes this activity so back does not return to it from the splash screen.
     */
    private void backToSplash() {
        startActivity(new Intent(MainActivity.this, SplashScreenActivity.class));
        finish();
    }

    /*
        This method manages the text received from a notification.
        It simply puts it in the query
     */
    private void manageNotification() {
        Intent intent = getIntent();
        if (intent.hasExtra("quote")) {
            String quote = intent.getStringExtra("quote");
            // Only a non-null quote replaces the field text.
            if (quote != null) {
                searchText.setText(quote);
            }
        }
    }

    /**
     * Back closes an open drawer; otherwise it sends the home intent, leaving this activity in
     * place instead of finishing it.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent main = new Intent(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_HOME);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(main);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the observer registrations made in onCreate; each null check covers a destroy
        // before that point was reached.
        if (bookStore != null)
            bookStore.deleteObserver(this);
        if (cacheManager != null)
            cacheManager.deleteObserver(this);
        // The recent ads' live query, started in initRecentAdsCard, stops with the activity.
        if (recentAdsAdapter != null)
            recentAdsAdapter.stopListening();
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each branch starts its screen; the advanced search receives this class's simple name as
        // its parent, and both chart entries open InstaChartsActivity with 0 for books and 1 for
        // quotes.
        switch (id) {
            case R.id.nav_user_area:
                startUserProfileActivity();
                break;
            case R.id.nav_advanced_search:
                Intent advancedIntent = new Intent(this, AdvancedSearchActivity.class);
                advancedIntent.putExtra("parent_activity_extra", this.getClass().getSimpleName());
                startActivity(advancedIntent);
                break;
            case R.id.nav_daily_quote:
                Intent dailyIntent = new Intent(this, DailyQuoteActivity.class);
                startActivity(dailyIntent);
                break;
            case R.id.nav_instabook_charts_books:
                Intent f100BooksIntent = new Intent(this, InstaChartsActivity.class);
                f100BooksIntent.putExtra("ADAPTER_TYPE_EXTRA", 0);
                startActivity(f100BooksIntent);
                break;
            case R.id.nav_instabook_charts_quotes:
                Intent f100QuotesIntent = new Intent(this, InstaChartsActivity.class);
                f100QuotesIntent.putExtra("ADAPTER_TYPE_EXTRA", 1);
                startActivity(f100QuotesIntent);
                break;
            case R.id.nav_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer stays open only for the user area entry and closes for every other id.
        if (drawer != null && id != R.id.nav_user_area) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * On Lollipop and above the picture, email and name views are shared elements under their own
     * transition names, with request code 1, which onActivityResult handles in its default branch.
     */
    private void startUserProfileActivity() {
        Intent intent = new Intent(MainActivity.this, UserProfileActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Pair<View, String> pictureTransition = Pair.create(userPicture, userPicture.getTransitionName());
            Pair<View, String> emailTransition = Pair.create(userEmail, userEmail.getTransitionName());
            Pair<View, String> nameTransition = Pair.create(userDisplayName, userDisplayName.getTransitionName());
            // Shared elements are drawn in the window's own view hierarchy instead of the overlay
            // during this transition.
            getWindow().setSharedElementsUseOverlay(false);
            ActivityCompat.startActivityForResult(MainActivity.this, intent, 1,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, pictureTransition, emailTransition, nameTransition)
                            .toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Each "more" branch passes a start position: cards with a normal layout use the first
        // visible item and reversed cards the last completely visible one, and either call returns
        // -1 when nothing qualifies.
        switch (view.getId()) {
            case R.id.toggle_login_button:
                manageLogin();
                break;
            case R.id.user_picture:
                startUserProfileActivity();
                break;
            case R.id.btnSpeak:
                manageRunMicrophone(view);
                break;
            case R.id.action_more_news:
                // Sends the adapter's current list, the localized title and the start position,
                // animating from the card's label.
                ArrayList<Book> listNews = newsAdapter.getCurrentList();
                String titleNews = getString(R.string.newsUrl);
                View fromLabelViewNews = findViewById(R.id.news_label);
                int startingPositionNews = 0;
                LinearLayoutManager layoutManagerNews = (LinearLayoutManager) newsRecyclerView.getLayoutManager();
                if (layoutManagerNews != null) {
                    startingPositionNews = layoutManagerNews.findFirstVisibleItemPosition();
                }
                Intent newsIntent = new Intent(MainActivity.this, BookListActivity.class);
                newsIntent.putExtra("LIST_EXTRA", listNews);
                newsIntent.putExtra("TITLE_EXTRA", titleNews);
                newsIntent.putExtra("START_POSITION_EXTRA", startingPositionNews);
                ActivityCompat.startActivity(MainActivity.this, newsIntent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, fromLabelViewNews,
                                getString(R.string.transition_sign_in)).toBundle());
                break;
            case R.id.action_more_favorites:
                View labelViewFavorites = findViewById(R.id.favorites_label);
                String transitionLabelNameFavorites = getString(R.string.transition_sign_in);
                int startingPositionFavorites = 0;
                LinearLayoutManager layoutManagerFavorites = (LinearLayoutManager) favoritesRecyclerView.getLayoutManager();
                if (layoutManagerFavorites != null) {
                    startingPositionFavorites = layoutManagerFavorites.findFirstVisibleItemPosition();
                }
                // Favorites and recent searches send only the start position; the target screens
                // load their own data.
                Intent favoritesBooksIntent = new Intent(MainActivity.this, FavoritesActivity.class);
                favoritesBooksIntent.putExtra("START_POSITION_EXTRA", startingPositionFavorites);
                ActivityCompat.startActivity(MainActivity.this, favoritesBooksIntent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, labelViewFavorites,
                                transitionLabelNameFavorites).toBundle());
                break;
            case R.id.action_more_top_quotes:
                View labelViewF100Quotes = findViewById(R.id.top_quotes_label);
                String transitionLabelNameF100Quotes = getString(R.string.transition_sign_in);
                int startingPositionF100Quotes = 0;
                LinearLayoutManager layoutManagerF100Quotes = (LinearLayoutManager) topQuotesRecyclerView.getLayoutManager();
                if (layoutManagerF100Quotes != null) {
                    startingPositionF100Quotes = layoutManagerF100Quotes.findLastCompletelyVisibleItemPosition();
                }
                Intent topQuotesIntent = new Intent(MainActivity.this, InstaChartsActivity.class);
                // Both top quotes and trending books open InstaChartsActivity on starting page 1,
                // with adapter type 1 for quotes and 0 for books, matching the drawer entries.
                topQuotesIntent.putExtra("ADAPTER_TYPE_EXTRA", 1);
                topQuotesIntent.putExtra("START_POSITION_EXTRA", startingPositionF100Quotes);
                topQuotesIntent.putExtra("STARTING_PAGE_EXTRA", 1);
                ActivityCompat.startActivity(MainActivity.this, topQuotesIntent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, labelViewF100Quotes,
                                transitionLabelNameF100Quotes).toBundle());
                break;
            case R.id.action_more_trending_books:
                View labelViewF100Books = findViewById(R.id.trending_books_label);
                String transitionLabelNameF100Books = getString(R.string.transition_sign_in);
                int startingPositionF100Books = 0;
                LinearLayoutManager layoutManagerF100Books = (LinearLayoutManager) trendingBooksRecyclerView.getLayoutManager();
                if (layoutManagerF100Books != null) {
                    startingPositionF100Books = layoutManagerF100Books.findLastCompletelyVisibleItemPosition();
                }
                Intent trendingBooksIntent = new Intent(MainActivity.this, InstaChartsActivity.class);
                trendingBooksIntent.putExtra("ADAPTER_TYPE_EXTRA", 0);
                trendingBooksIntent.putExtra("START_POSITION_EXTRA", startingPositionF100Books);
                trendingBooksIntent.putExtra("STARTING_PAGE_EXTRA", 1);
                ActivityCompat.startActivity(MainActivity.this, trendingBooksIntent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, labelViewF100Books,
                                transitionLabelNameF100Books).toBundle());
                break;
            case R.id.action_more_chart:
                ArrayList<Book> listChart = chartAdapter.getCurrentList();
                // The title is the localized best-sellers string with " - Top 100" appended, and
                // only the chart sets ALTERNATIVE_LAYOUT_EXTRA.
                String titleChart = getString(R.string.bestSellers) + " - Top 100";
                View fromLabelViewChart = findViewById(R.id.chart_label);
                String transitionLabelNameChart = getString(R.string.transition_sign_in);
                int startingPositionChart = 0;
                LinearLayoutManager layoutManagerChart = (LinearLayoutManager) chartRecyclerView.getLayoutManager();
                if (layoutManagerChart != null) {
                    startingPositionChart = layoutManagerChart.findFirstVisibleItemPosition();
                }
                Intent chartIntent = new Intent(MainActivity.this, BookListActivity.class);
                chartIntent.putExtra("LIST_EXTRA", listChart);
                chartIntent.putExtra("TITLE_EXTRA", titleChart);
                chartIntent.putExtra("START_POSITION_EXTRA", startingPositionChart);
                chartIntent.putExtra("ALTERNATIVE_LAYOUT_EXTRA", true);
                ActivityCompat.startActivity(MainActivity.this, chartIntent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, fromLabelViewChart,
                                transitionLabelNameChart).toBundle());
                break;
            case R.id.action_more_recent_searches:
                View fromLabelViewSearches = findViewById(R.id.recent_searches_label);
                String transitionLabelNameSearches = getString(R.string.transition_sign_in);
                int startingPositionSearches = 0;
                LinearLayoutManager layoutManagerSearches = (LinearLayoutManager) recentSearchesRecyclerView.getLayoutManager();
                if (layoutManagerSearches != null) {
                    startingPositionSearches = layoutManagerSearches.findFirstVisibleItemPosition();
                }
                Intent intentForBookListSearches = new Intent(MainActivity.this, SavedQueriesActivity.class);
                intentForBookListSearches.putExtra("START_POSITION_EXTRA", startingPositionSearches);
                ActivityCompat.startActivity(MainActivity.this, intentForBookListSearches,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, fromLabelViewSearches,
                                transitionLabelNameSearches).toBundle());
                break;
            case R.id.action_more_recent_ads:
                // The recent-ads list is taken from the live adapter at the moment of the click.
                ArrayList<SellingAd> listRecentAds = recentAdsAdapter.getCurrentList();
                String titleRecentAds = getString(R.string.ads_added_recently);
                View fromLabelViewRecentAds = findViewById(R.id.recent_ads_label);
                int startingPositionRecentAds = 0;
                LinearLayoutManager layoutManagerRecentAds = (LinearLayoutManager) recentAdsView.getLayoutManager();
                if (layoutManagerRecentAds != null) {
                    startingPositionRecentAds = layoutManagerRecentAds.findLastCompletelyVisibleItemPosition();
                }
                Intent adsIntent = new Intent(MainActivity.this, AdsListActivity.class);
                adsIntent.putExtra("LIST_EXTRA", listRecentAds);
                adsIntent.putExtra("TITLE_EXTRA", titleRecentAds);
                adsIntent.putExtra("START_POSITION_EXTRA", startingPositionRecentAds);
                ActivityCompat.startActivity(MainActivity.this, adsIntent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, fromLabelViewRecentAds,
                                getString(R.string.transition_sign_in)).toBundle());
                break;
            case R.id.action_reset:
                searchAuthor.setText("");
                searchText.setText("");
                searchAuthor.clearFocus();
                searchText.clearFocus();
                ActionCommon.hideKeyboard(this);
                break;
            case R.id.fab:
                manageSearchBook(view);
                break;
            case R.id.action_more_ads_near_to_you:
                // adsNearToYouAdapter is assigned only when refreshAdsNearToYou receives a
                // non-empty list, the same moment its card is made visible.
                ArrayList<SellingAd> listNearAds = adsNearToYouAdapter.getCurrentList();
                String titleNearAds = getString(R.string.ads_near_to_you);
                View fromLabelViewNearAds = findViewById(R.id.ads_near_to_you_label);
                String transitionLabelNameNearAds = getString(R.string.transition_sign_in);
                int startingPositionNearAds = 0;
                LinearLayoutManager layoutManagerNearAds = (LinearLayoutManager) adsNearToYouView.getLayoutManager();
                if (layoutManagerNearAds != null) {
                    startingPositionNearAds = layoutManagerNearAds.findLastCompletelyVisibleItemPosition();
                }
                Intent nearAdsIntent = new Intent(MainActivity.this, AdsListActivity.class);
                nearAdsIntent.putExtra("LIST_EXTRA", listNearAds);
                nearAdsIntent.putExtra("TITLE_EXTRA", titleNearAds);
                nearAdsIntent.putExtra("START_POSITION_EXTRA", startingPositionNearAds);
                ActivityCompat.startActivity(MainActivity.this, nearAdsIntent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, fromLabelViewNearAds,
                                transitionLabelNameNearAds).toBundle());
                break;
            case R.id.action_skip:
                // dismiss also triggers the dismiss listener that clears the tutorial flag, then
                // location setup continues.
                tutorialDialog.dismiss();
                finishShowing();
                break;
        }
    }

    private void manageLogin() {
        // Signing out refreshes the header through manageLoggedUser, which also logs out of
        // Facebook and clears the session user; when signed out the button opens the sign-in
        // screen.
        if (mAuth.getCurrentUser() != null) {
            mAuth.signOut();
            Snackbar.make(toggleLoginButton, R.string.succesfully_signed_out, Snackbar.LENGTH_LONG)
                    .show();
            manageLoggedUser();
        } else {
            startActivity(new Intent(MainActivity.this, SignInGeneralActivity.class));
        }
    }

    private void manageRunMicrophone(View view) {
        // Speech input needs a premium or microphone license; without one a long snackbar offers
        // an upgrade action that opens the purchases screen.
        if (session.hasLicensePREMIUM() || session.hasLicenseMIC()) {
            checkPermissions();
        } else {
            Snackbar sb = Snackbar.make(view, R.string.premium_only, Snackbar.LENGTH_LONG);
            sb.setAction(R.string.upgrade_uppercase, v -> startActivity(new Intent(MainActivity.this, InAppPurchasesActivity.class)))
                    .setActionTextColor(Color.YELLOW);
            View v = sb.getView();
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.fume));
            sb.show();
        }
    }

    private void manageSearchBook(View view) {
        // Offline, only a short snackbar is shown and nothing else changes.
        if (Networking.networkNotAvailable(this)) {
            Snackbar.make(view, getString(R.string.connection_unavailable), Snackbar.LENGTH_SHORT)
                    .show();
        } else {
            // Both fields are trimmed; for example "  dune " with an empty author gives query
            // "dune", the search runs, and only a query suggestion is added.
            String author = searchAuthor.getText() != null ? searchAuthor.getText().toString().trim() : "";
            String query = searchText.getText() != null ? searchText.getText().toString().trim() : "";
            ActionCommon.hideKeyboard(MainActivity.this);
            if (!query.isEmpty() || !author.isEmpty()) {
                // The progress circle shows before the task starts; its end animation is triggered
                // later from update.
                BookFinderTask bookWebSearch = new BookFinderTask(query, author);
                if (fabProgressCircle != null) {
                    fabProgressCircle.show();
                }
                bookWebSearch.execute(MainActivity.this);
                // The hit is recorded with both values even when one of them is empty.
                TopQuotesManager.writeNewQueryHit(query, author, currentLanguage);
                if (!query.isEmpty()) {
                    cacheManager.addSuggestion(query);
                    // A new adapter is built over the updated suggestions and attached again,
                    // instead of notifying the old one.
                    querySuggestionAdapter = new ArrayAdapter<>(this,
                            R.layout.suggestion_layout, cacheManager.getQuerySuggestions());
                    searchText.setAdapter(querySuggestionAdapter);
                }
                if (!author.isEmpty()) {
                    cacheManager.addAuthorSuggestion(author);
                    authorsSuggestionAdapter = new ArrayAdapter<>(this,
                            R.layout.suggestion_layout, cacheManager.getAuthorsSuggestions());
                    searchAuthor.setAdapter(authorsSuggestionAdapter);
                }
            } else {
                // Runs when both trimmed fields are empty.
                Snackbar.make(view, getString(R.string.fill_at_least_one), Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Starts speech input when microphone permission is granted, otherwise asks for every missing
     * permission.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            promptSpeechInput();
        } else {
            requestNeededPermissions();
        }
    }

    /**
     * Collects storage, microphone and coarse location permissions that are not granted and asks
     * for them in one request; nothing is requested when all three are granted.
     */
    private void requestNeededPermissions() {
        List<String> permissions = new LinkedList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[0]),
                    Constants.REQUEST_PERMISSIONS);
        }
    }

    /**
     * Showing google speech input dialog
     */
    private void promptSpeechInput() {
        // Free-form recognition in the device's default locale; a device with no recognizer
        // activity gets a toast instead of a crash.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, Constants.REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receiving speech input
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQ_CODE_SPEECH_INPUT:
                // Takes the first recognition result as the query and clicks the search button, so
                // the search also uses whatever author is already typed.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (result != null) {
                        searchText.setText(result.get(0));
                        fab.performClick();
                    }
                }
                break;
            case Constants.REQUEST_PERMISSIONS:
                // A RESULT_OK arriving under the permissions request code starts the location
                // lookup.
                if (resultCode == RESULT_OK) {
                    initLocation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Reset on notifications from either observable, so a cache notification also clears a
        // pending error before the animation ends.
        error = false;
        // the BookStore notifies the outcome of a book search
        if (observable.equals(bookStore)) {
            if (o instanceof Integer) {
                int value = (int) o;
                // Value 3 reports a finished search: the progress animation ends and a copy of the
                // query is added to recent searches.
                if (value == 3) {
                    // search completed
                    fabProgressCircle.beginFinalAnimation();
                    Log.d("INFOCAT_INSTABOOK", "update in Main Activity");
                    QueryResult qr = new QueryResult();
                    QueryResult bsqr = bookStore.getQueryResult();
                    // Each text part is passed through generateFirebasePath, and the date is
                    // cloned so the cached entry holds its own Date object rather than
                    // BookStore's.
                    qr.setComplexQuery(StringUtils.generateFirebasePath(bsqr.getComplexQuery()));
                    qr.setBaseAuthor(StringUtils.generateFirebasePath(bsqr.getBaseAuthor()));
                    qr.setBaseQuery(StringUtils.generateFirebasePath(bsqr.getBaseQuery()));
                    qr.setDate((Date) bsqr.getDate().clone());
                    cacheManager.addRecentQuery(qr);
                    Log.d("INFOCAT_INSTABOOK", "Queries: " + cacheManager.getRecentQueries());
                } else if (value == Constants.ERROR) {
                    // Setting error before beginFinalAnimation stops onFABProgressAnimationEnd
                    // from opening the results screen.
                    error = true;
                    // Connection error: no connection or service not available
                    Snackbar.make(fab, R.string.service_not_available, Snackbar.LENGTH_LONG)
                            .show();
                    fabProgressCircle.beginFinalAnimation();
                }
            }
        } else if (observable.equals(cacheManager)) {
            if (o instanceof Integer) {
                int value = (int) o;
                switch (value) {
                    // All book adapters are refreshed on the UI thread, and the favorites list is
                    // refilled in place from the cache before its card visibility is checked.
                    case Constants.FAVORITES_ACTION:
                        // cache rebuilt: refresh all the book lists
                        runOnUiThread(() -> {
                            newsAdapter.setFilter("");
                            newsAdapter.notifyDataSetChanged();
                            chartAdapter.setFilter("");
                            chartAdapter.notifyDataSetChanged();
                            trendingBooksAdapter.setFilter("");
                            trendingBooksAdapter.notifyDataSetChanged();
                            favoriteBooks.clear();
                            favoriteBooks.addAll(cacheManager.getFavoriteBooks());
                            favoritesAdapter.setFilter("");
                            favoritesAdapter.notifyDataSetChanged();
                            toggleFavoritesCardVisibility();
                        });
                        break;
                    case Constants.QUERIES_ACTION:
                        // recent queries changed
                        runOnUiThread(() -> {
                            // recentQueries is the list held by recentSearchesAdapter, so it is
                            // refreshed in place.
                            recentQueries.clear();
                            recentQueries.addAll(cacheManager.getQueries());
                            recentSearchesAdapter.setFilter("");
                            recentSearchesAdapter.notifyDataSetChanged();
                            toggleRecentSearchesCardVisibility();
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onFABProgressAnimationEnd() {
        // Runs after beginFinalAnimation in update; on success it opens the results screen and
        // clears both fields.
        if (!error) {
            startActivity(new Intent(MainActivity.this, SearchResultActivity.class));
            runOnUiThread(this::resetSearch);
        }
    }

    private void resetSearch() {
        searchAuthor.setText("");
        searchText.setText("");
    }

    /**
     * @param id, The product id of the purchased product
     */
    private void manageProductPurchased(String id) {
        Log.d("MainActivity", "manageProductPurchased PRODUCT ID: " + id);
        // Each known SKU removes "license free" and adds its own license; an unknown SKU leaves
        // the set unchanged, and a repeated SKU has no further effect since it is a set.
        if (id.equals(getString(R.string.billing_unlock_theme))) {
            // unlock color
            licenseSet.remove("license free");
            licenseSet.add("license color");
        } else if (id.equals(getString(R.string.billing_remove_adv))) {
            // remove adv
            licenseSet.remove("license free");
            licenseSet.add("license remove adv");
        } else if (id.equals(getString(R.string.billing_unlock_mic))) {
            // unlock microphone
            licenseSet.remove("license free");
            licenseSet.add("license microphone");
        }
    }

    private void manageProductOnSharedPreferences() {

        // Exactly three licenses with no "license free" become a single premium license; for
        // example {license color, license remove adv, license microphone} becomes {license
        // premium}, while any other set is saved unchanged.
        if (licenseSet.size() == 3 &&
                !licenseSet.contains("license free"))
            // PREMIUM LICENSE
        {
            licenseSet.clear();
            licenseSet.add("license premium");
        }

        // update shared preferences
        preferencesManager.setLicense(licenseSet);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer and consumes the event; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header and menu tint each time the activity returns, and reloads nearby
        // ads when coarse location is granted.
        manageLoggedUser();
        colorUpMenu();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initLocation();
        }
    }

    private void refreshAdsNearToYou() {
        // Builds a new adapter for each non-empty result; a null or empty result leaves the card
        // visibility and the previous adapter as they were.
        SellingAdManager.loadAds(myLocation, MAX_DISTANCE_KM, MAX_ADS_TO_SHOW, sellingAds -> {
            if (sellingAds != null && !sellingAds.isEmpty()) {
                findViewById(R.id.ads_near_to_you_card).setVisibility(View.VISIBLE);
                adsNearToYouAdapter = new StaticListRecyclerAdapter<>(this, SellingAdViewHolder.class,
                        R.layout.item_selling_ad_square, sellingAds);
                adsNearToYouAdapter.setItemClickListener(view -> {
                    SellingAd ad = (SellingAd) view.getTag();
                    Intent intent = new Intent(MainActivity.this, SellingAdDetailActivity.class);
                    intent.putExtra("SELLING_AD_EXTRA", ad);
                    intent.putExtra("IS_MY_AD_EXTRA", false);
                    String transitionName = getString(R.string.transition_book_cover);
                    ActivityCompat.startActivity(MainActivity.this, intent,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this,
                                    view.findViewById(R.id.book_image), transitionName).toBundle());
                });
                adsNearToYouView.setAdapter(adsNearToYouAdapter);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // unused
    }

    /**
     * Page transformer for the tutorial pager that shifts only the child view with id resId inside
     * each page.
     */
    public class ParallaxPageTransformer implements ViewPager.PageTransformer {

        private int resId;

        ParallaxPageTransformer(int resId) {
            this.resId = resId;
        }

        @Override
        public void transformPage(@NonNull View view, float position) {
            View parallaxView = view.findViewById(resId);
            int width = view.getWidth();

            // Pages beyond one page away get alpha 1 and keep their translation; within [-1, 1]
            // the image moves by -position times width / 3 in integer division, so width 900 and
            // position 0.5 give 300 and a shift of -150 pixels.
            if (position < -1) {
                view.setAlpha(1);

            } else if (position <= 1) { // [-1,1]
                parallaxView.setTranslationX(-position * (width / 3));

            } else {
                view.setAlpha(1);
            }
        }
    }

}
