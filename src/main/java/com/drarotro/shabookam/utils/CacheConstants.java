package com.drarotro.shabookam.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keys and settings used by the cache system.
 */
public interface CacheConstants {

    /**
     * These strings are cache keys. Changing one leaves values stored under the old key
     * unreachable, and two constants sharing a value would overwrite each other.
     */
    String CACHED_WS_CONFIGURATION = "ws_configuration";

    String RECENT_QUERIES = "recent_queries";

    String CACHED_QUERY_SUGGESTIONS = "query_suggestions";

    String CACHED_AUTHORS_SUGGESTIONS = "authors_suggestions";

    String CACHED_DAILY_QUOTE = "daily_quote";

    String CACHED_CHART = "chart";

    String CACHED_CHART_URL = "chart_url";

    String CACHED_NEWS = "news";

    String CACHED_NEWS_URL = "news_url";

    /**
     * This constant indicates the tutorials must be displayed or not.
     */
    String SAVED_SHOW_TUTORIAL_SEARCH_RESULT = "show_tutorial_search";

    String CACHED_FAVORITES = "favorites";

    String CACHED_TOP_QUOTES_ALL = "cached_top_quotes_all";

    String CACHED_TOP_QUOTES_MONTHLY = "cached_top_quotes_monthly";

    String SAVED_SHOW_TUTORIAL_QUERIES = "show_tutorial_queries";


    String SAVED_PRIMARY_COLOR = "saved_primary_color";

    String SAVED_ACCENT_COLOR = "saved_accent_color";

    String SAVED_LICENSE = "saved_license";

    String ACCEPT_TERMS_CONDITIONS = "cached_accept_terms_conditions";

    /**
     * This constant indicates the tutorials must be displayed or not.
     */
    String SAVED_SHOW_TUTORIAL_FAVORITES = "show_tutorial_favorites";

    String CACHED_TRENDING_BOOKS_ALL = "cached_trending_books_all";

    String CACHED_TRENDING_BOOKS_MONTHLY = "cached_trending_books_monthly";

    /**
     * This named constant is used to indicate if app is already opened.
     */
    String SAVED_SHOW_WELCOME_PAGE = "show_welcome_page";

    /**
     * This named constant is used to indicate if shake listener is enabled.
     */
    String SAVED_ENABLE_DISABLE_SHAKE = "enable_disable_shake";

    /**
     * This named constant is used to show one time the new application functions
     */
    String SHOW_TUTORIAL_NEW_FUNCTIONS = "show_tutorial_new_functions";

    String CURRENT_API_KEY = "current_api_key";

    /**
     * This is the key which allows to save the maximum distance (km)
     * to filter ads to show based
     * on the searched ones in a given radius of km from my current position.
     */
    String CACHED_MAX_DISTANCE_KM = "cached_max_distance_km";

    String SHOW_SEARCH_TUTORIAL = "show_search_tutorial";

    String CACHED_BOOK_SUBSCRIPTIONS = "cached_book_subscriptions";

    String CACHED_AUTHOR_SUBSCRIPTIONS = "cached_author_subscriptions";

    /**
     * This Named constant is used as an unique name to identify the cache file of this app.
     */
    String CACHE_NAME = "com.drarotro.shabookam.CACHE";

    /**
     * This Named constant is used as location id saved on cache.
     */
    String CURRENT_COUNTRY = "current_country";

    String CURRENT_COUNTRY_FLAG = "current_country_flag";

    /**
     * This Named constant defines the maximum size of the disk memory which
     * can be used for cached data.
     * <p>
     * Value: 15 MB
     */
    int DISK_MAX_SIZE = 15 * 1024 * 1024;

    /**
     * This Named constant is used to indicate if ecommerce ads must be show or not.
     */
    String SHOW_EXTERNAL_ECOMMERCE_ADS = "show_external_ecommerce_ads";

    /**
     * This Named constant is used to indicate if our network ads must be show or not.
     */
    String SHOW_OUR_NETWORK_ADS = "show_our_network_ads";


    // NOTE: Saved sellers info.
    /**
     * This is the key used to store seller's name into session's cache.
     */
    String SAVE_SELLER_NAME_KEY = "save_seller_name";
    /**
     * This is the key used to store seller's email into session's cache.
     */
    String SAVE_SELLER_EMAIL_KEY = "save_seller_email";
    /**
     * This is the key used to store seller's phone number into session's cache.
     */
    String SAVE_SELLER_PHONE_NUMBER_KEY = "save_seller_phone_number";
    /**
     * This is the key used to store seller's city into session's cache.
     */
    String SAVE_SELLER_CITY_KEY = "save_seller_city";
    /**
     * This is the key used to decide to show or not seller's phone number into session's cache.
     */
    String SHOW_SELLER_PHONE_NUMBER_KEY = "show_seller_phone_number";

    /**
     * The pattern yields eight digits in year, month, day order, so these strings sort
     * chronologically as text. This single shared SimpleDateFormat is not thread-safe across
     * concurrent callers.
     */
    SimpleDateFormat CACHE_DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd", Locale.ITALIAN);

    /**
     * TODAY_PLUS_3 names this value in its identifier, so changing it makes that name misleading.
     */
    int CACHE_DAY_TO_ADD = 3;

    /**
     * Interface fields are evaluated once when the interface initialises, so TODAY does not change
     * if the process runs past midnight.
     */
    String TODAY = CACHE_DATE_FORMATTER.format(new Date());

    /**
     * This is also fixed at initialisation, three days after the moment the interface was first
     * loaded.
     */
    Date TODAY_PLUS_3_DATE = DateUtility.addDays(new Date(), CacheConstants.CACHE_DAY_TO_ADD);

    String TODAY_PLUS_3 = CACHE_DATE_FORMATTER.format(TODAY_PLUS_3_DATE);

}
