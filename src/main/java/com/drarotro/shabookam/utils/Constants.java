/*
 * Holds the app's shared constants: numeric codes for screen actions and requests, external page
 * addresses, license names, Firebase database path names, and date and number formats. Every field
 * of an interface is implicitly public, static and final, so all values are fixed once the
 * interface is initialized. TODAY, CURRENT_MONTH and LAST_MONTH are worked out only at that
 * moment, from the formatters declared above them. Their order matters: static initializers run
 * top to bottom, and each date string reads a formatter that must already be assigned.
 */
package com.drarotro.shabookam.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public interface Constants {

    /**
     * Action codes run from 0 to 5, and these fields cannot be reassigned even though final is not
     * written. NUMBER_OF_PRODUCT_PURCHASED also has the value 3, the same as QUERIES_ACTION, so a
     * 3 alone does not tell the two apart.
     */
    public static int CHART_ACTION = 0;
    public static int NEWS_ACTION = 1;
    public static int FAVORITES_ACTION = 2;
    public static int QUERIES_ACTION = 3;
    public static int NUMBER_OF_PRODUCT_PURCHASED = 3;
    public static int FOLLOWED_BOOKS_ACTION = 4;
    public static int FOLLOWED_AUTHORS_ACTION = 5;
    public static String WEB_PAGE_TERMS_CONDITIONS = "http://www.readerapp.example/termini-e-condizioni.html";
    public static String AMAZON_LOGO_URL = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/static%2Famazon.png?alt=media&token=YOUR_STORAGE_TOKEN";
    /**
     * Caps on list lengths, 25 items each for top quotes and trending books.
     */
    public static int TOP_QUOTES_TO_SHOW = 25;
    public static int TRENDING_BOOKS_TO_SHOW = 25;
    public static String FROM_NEWS = "FROM_NEWS";
    public static String QUOTE_EXTRA = "quote";
    public static int REQUEST_PERMISSIONS = 0;
    public static String ANDROID_SYSTEM = "Android";
    public static int ERROR = 1001;
    public static int REQ_CODE_SPEECH_INPUT = 100;
    public static String DEBUG_FIREBASE_TOPIC = "debug";
    public static long DEFAULT_DELAY_ADS_SWITCH = 200;
    public static int MAX_FIREBASE_PATH_LENGTH = 300;
    public static String AUTHOR_PRINT_SEPARATOR = " - ";
    public static String SEPARATOR_QUERY = " ";
    public static String LICENSE_REMOVE_ADV = "license remove adv";
    public static String LICENSE_COLOR = "license color";
    public static String LICENSE_MICROPHONE = "license microphone";
    public static String LICENSE_FREE = "license free";
    public static String LICENSE_PREMIUM = "license premium";
    public static String DEFAULT_NOTIFICATION_MESSAGE = "Scopri le novit\u00e0 di Instabook";
    public static String FIREBASE_UPLOAD_FILE_NAME = "instabook_upload.jpg";
    public static String DEBUG_TAG = "INFOCAT_INSTABOOK";

    /**
     * Each social page comes in three forms: a web address, an app deep link and the app's package
     * name.
     */
    public static String INSTAGRAM_WEB_PAGE = "https://www.instagram.com/readerapp.page/";
    public static String INSTAGRAM_APP_ID = "http://instagram.com/_u/readerapp.page/";
    public static String INSTAGRAM_APP_PACKAGE = "com.instagram.android";
    public static String FACEBOOK_WEB_PAGE = "https://www.facebook.com/readerapppage";
    public static String FACEBOOK_APP_ID = "fb://page/EXAMPLE_PAGE_ID";
    public static String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
    public static String TWITTER_WEB_PAGE = "https://twitter.com/readerapp_page";
    public static String TWITTER_APP_ID = "twitter://user?user_id=000000000000000000";
    public static String TWITTER_APP_PACKAGE = "com.twitter.android";
    public static String PAYPAL_PAGE = "https://www.paypal.me/readerapppayee";
    public static String PAYPAL_APP_PACKAGE = "com.paypal.android.p2pmobile";
    /**
     * Both store prefixes end in "id=", so appending a package name directly completes the
     * address.
     */
    public static String PLAY_STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    public static String PLAY_STORE_MARKET_PROTOCOL = "market://details?id=";
    public static String PRIVACY_PAGE = "http://www.readerapp.example/privacypolicy.htm";
    public static String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static String API_KEYS = "api_keys";
    /**
     * These are qualifiers from the Google Books volumes search syntax, and each is followed by
     * the term it restricts, for example "intitle:" plus a title word.
     */
    public static String GOOGLE_BOOKS_TITLE_PREFIX = "intitle:";
    public static String GOOGLE_BOOKS_ISBN_PREFIX = "isbn:";
    public static String GOOGLE_BOOKS_AUTHOR_PREFIX = "inauthor:";
    public static String GOOGLE_BOOKS_PUBLISHER_PREFIX = "inpublisher:";
    /**
     * The pattern gives eight digits, year then month then day, so these strings sort as text in
     * date order.
     */
    public static SimpleDateFormat CACHE_DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd", Locale.ITALIAN);
    /**
     * This is computed once, when the interface is initialized. In a process that stays alive past
     * midnight it keeps the earlier day.
     */
    public static String TODAY = Constants.CACHE_DATE_FORMATTER.format(new Date());
    /**
     * Locale.ITALIAN makes the MMMM and MMM patterns print Italian month names.
     */
    public static SimpleDateFormat PRINTABLE_DATE_FORMATTER = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.ITALIAN);
    public static SimpleDateFormat AD_DATE_FORMATTER = new SimpleDateFormat("dd MMM, HH:mm", Locale.ITALIAN);
    public static SimpleDateFormat AD_TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
    public static SimpleDateFormat MONTH_FORMATTER = new SimpleDateFormat("yyyyMM", Locale.ITALIAN);
    /**
     * Like TODAY, this is fixed at initialization and gives six digits, year then month.
     */
    public static String CURRENT_MONTH = Constants.MONTH_FORMATTER.format(new Date());
    public static SimpleDateFormat FIREBASE_DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ITALIAN);
    public static SimpleDateFormat COMPLETE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALIAN);
    /**
     * Calendar.add rolls the year back when subtracting from January, so the result is December of
     * the previous year. This relies on DateUtility and on MONTH_FORMATTER being assigned above.
     */
    public static String LAST_MONTH = Constants.MONTH_FORMATTER.format(DateUtility.addMonth(new Date(), -1));
    /**
     * Always prints exactly two decimals: 7 becomes "7.00", 3.5 becomes "3.50", and the exact tie
     * 0.125 rounds half-even to "0.12".
     */
    public static DecimalFormat STANDARD_AMOUNT_FORMAT = new DecimalFormat("0.00");
    public static SimpleDateFormat YEAR_FORMATTER = new SimpleDateFormat("yyyy", Locale.ITALIAN);
    /**
     * Same pattern as FIREBASE_DATE_FORMATTER, also kept as a plain string so a separate formatter
     * can be built from it.
     */
    String FIREBASE_DATE_FORMAT = "yyyyMMdd HH:mm:ss";
    String VOTE_NOTIFICATION = "vote";
    String FIREBASE_DEFAULT_LANGUAGE = "default";
    String ENCODED_TYPE_UTF8 = "UTF-8";
    /**
     * Firebase database node names. Values containing a slash, such as the authors and
     * subscriptions entries, address a child node under a parent node.
     */
    String FIREBASE_TABLE_BRAND_NEW_BOOKS = "brand-new-books";
    String FIREBASE_TABLE_SELLING_ADS_BOOK = "book-selling-ad";
    String FIREBASE_TABLE_SELLING_ADS_CITY = "city-selling-ad";
    String FIREBASE_TABLE_SELLING_ADS_USER = "user-selling-ad";
    String FIREBASE_TABLE_SELLING_ADS = "selling-ad";
    String FIREBASE_TABLE_CHART = "chart";
    String FIREBASE_TABLE_QUOTE = "quote";
    String FIREBASE_TABLE_NEWS = "news";
    String FIREBASE_TABLE_BOOK_CLICK = "book-click-new";
    String FIREBASE_TABLE_QUERY_HIT = "query-hit-new2";
    String FIREBASE_TABLE_MISSING_RESULTS = "missing-results";
    String FIREBASE_TABLE_USER_FAVORITES = "user-favorites";
    String FIREBASE_TABLE_USER_LIBRARY = "user-library";
    String FIREBASE_TABLE_CONFIG = "config";
    String FIREBASE_TABLE_USERS = "users";
    String FIREBASE_TABLE_USER_SEARCHES = "user-searches";
    String FIREBASE_TABLE_VOTES = "votes";
    String FIREBASE_TABLE_VOTES_AGG = "votes-agg";
    String FIREBASE_TABLE_UID_MAPPING = "uid-mapping";
    String FIREBASE_TABLE_API_KEY = "api-key";
    String FIREBASE_TABLE_INSTABOOK_STATS = "instabook-stats";
    String FIREBASE_TABLE_SELL = "sell";
    String FIREBASE_TABLE_REPORTS = "reports";
    String FIREBASE_TABLE_AUTHOR_REQUESTS = "authors/requests";
    String FIREBASE_TABLE_AUTHOR_PROFILES = "authors/profiles";
    String FIREBASE_TABLE_AUTHOR_SUBSCRIPTIONS = "subscriptions/author-subscriptions";
    String FIREBASE_TABLE_USER_AUTHOR_SUBSCRIPTIONS = "subscriptions/user-author-subscriptions";
    String FIREBASE_TABLE_BOOK_SUBSCRIPTIONS = "subscriptions/book-subscriptions";
    String FIREBASE_TABLE_USER_BOOK_SUBSCRIPTIONS = "subscriptions/user-book-subscriptions";
    /**
     * Child node names for trending books and top quotes, each with a monthly and an overall
     * variant.
     */
    String FIREBASE_SUBTABLE_TRENDING_BOOKS_MONTHLY = "trending-books-monthly";
    String FIREBASE_SUBTABLE_TRENDING_BOOKS_ALL = "trending-books-all";
    String FIREBASE_SUBTABLE_TOP_QUOTES_MONTHLY = "top-quotes-monthly";
    String FIREBASE_SUBTABLE_TOP_QUOTES_ALL = "top-quotes-all";
}
