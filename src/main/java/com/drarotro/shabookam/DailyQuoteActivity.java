/*
 * Shows the quote of the day, taken from the local cache when one is stored and otherwise
 * requested from QuoteManager, which hands it back through callback. Both paths end in init, which
 * fills the quote text, author name and background image, loads the author's profile
 * asynchronously for the avatar, enables the search and copy buttons, and writes the quote back
 * into the cache. onClick sends the search button to MainActivity, the copy button to the
 * clipboard and the avatar to the author's profile. A banner ad is requested for sessions with the
 * free license or with neither the ad-removal nor the premium license.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.drarotro.shabookam.firebase.AuthorProfileManager;
import com.drarotro.shabookam.firebase.FirebaseAsync;
import com.drarotro.shabookam.firebase.QuoteManager;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.glide.GlideRequest;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.Quote;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.ClipboardUtility;
import com.drarotro.shabookam.utils.Constants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.ParseException;
import java.util.Date;

/**
 * The activity shown to the user containing the daily quote information
 * retrieved from Firebase.
 */
public class DailyQuoteActivity extends InstabookActivity
        implements FirebaseAsync<Quote>, View.OnClickListener {

    private CacheManager cacheManager;
    private Button actionSearch;
    private Button copyClip;
    private TextView quoteText;
    private TextView quoteAuthors;
    private ImageView quoteBackground;
    private ImageView authorPicture;
    /**
     * Set from the cache in onCreate or by callback; init only logs a warning while it is still
     * null.
     */
    private Quote quote = null;
    /**
     * Assigned only inside the profile lookup in init, so a tap on the avatar before that lookup
     * returns opens nothing.
     */
    private Author author;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_quote);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The listener is empty and the ad request below does not wait for initialization to
        // finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The free check comes first in the OR. A session holding only the ad-removal license
        // skips the ad, but one holding both the free and ad-removal licenses still loads it.
        if (session.hasLicenseFREE() || (!(session.hasLicenseADV() || session.hasLicensePREMIUM()))) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        quoteText = findViewById(R.id.quote_of_the_day);
        quoteAuthors = findViewById(R.id.quoteAuthors);
        quoteBackground = findViewById(R.id.quote_background);
        copyClip = findViewById(R.id.copyClipboard);
        actionSearch = findViewById(R.id.action_search);
        authorPicture = findViewById(R.id.author_picture);
        // The default icon stays until the author's image loads, and loadImage also uses it as the
        // placeholder.
        authorPicture.setImageResource(R.drawable.default_user_icon);
        cacheManager = CacheManager.getInstance(this);
        quote = cacheManager.getCachedDailyQuote();
        // On a cache miss the activity passes itself as the FirebaseAsync listener, and init runs
        // later from callback.
        if (quote == null) {
            QuoteManager.getCurrentDailyQuote(this, currentCountry);
        } else {
            init();
        }
    }

    /**
     * Once that the daily quote is ready to be read, the UI of the activity is updated with all the
     * daily quote information.
     */
    private void init() {
        if (quote != null) {
            // The lambda's author parameter shadows the field. A null profile files a request for
            // that author and builds a local Author from the quote's author name, marked
            // unavailable, so the code below always has a non-null author.
            AuthorProfileManager.loadProfile(quote.getAuthor(), author -> {
                if (author == null) {
                    AuthorProfileManager.addRequest(quote.getAuthor());
                    author = new Author();
                    author.setFullName(quote.getAuthor());
                    author.setAvailable(false);
                }
                // Only available profiles are checked for expiry. An expire date before now files
                // a fresh request, while an unparseable date is ignored and the profile is used as
                // it is.
                if (author.isAvailable()) {
                    try {
                        Date expireDate = Constants.FIREBASE_DATE_FORMATTER.parse(author.getExpireDate());
                        if (expireDate != null && expireDate.before(new Date())) {
                            AuthorProfileManager.addRequest(quote.getAuthor());
                        }
                    } catch (ParseException e) {
                        /*do nothing*/
                    }
                }
                this.author = author;
                if (author.getImgUrl() != null) {
                    loadImage(author.getImgUrl(), authorPicture, R.drawable.default_user_icon);
                }

                // The listener is attached only after the field is assigned, so a click from here
                // never sees a null author.
                authorPicture.setOnClickListener(this);
            });

            // Null quote or author text is shown as an empty string rather than failing.
            quoteText.setText((quote.getQuote() != null) ? quote.getQuote() : "");
            quoteAuthors.setText((quote.getAuthor() != null) ? quote.getAuthor() : "");
            if (quote.getImgUrl() != null) {
                // Passing -1 selects the theme-coloured placeholder in loadImage.
                loadImage(quote.getImgUrl(), quoteBackground, -1);
            }

            quoteText.setOnLongClickListener(v -> {
                ClipboardUtility.copyToClipboard(DailyQuoteActivity.this, ((quote.getQuote() != null) ? quote.getQuote() : ""));
                return true;
            });
            actionSearch.setEnabled(true);
            copyClip.setEnabled(true);
            actionSearch.setOnClickListener(this);
            copyClip.setOnClickListener(this);
            // Rewrites the cache on both paths, so a later onCreate can skip the network request.
            cacheManager.cacheDailyQuote(quote);
        } else {
            Log.w("Warning", "daily quote null");
        }
    }

    /**
     * A placeholderId of -1 means a solid drawable in the theme's colorPrimary; any other value is
     * a drawable resource shown while Glide loads the url into target.
     */
    private void loadImage(@NonNull String url, @NonNull ImageView target, int placeholderId) {
        if (url != null) {
            GlideRequest<Drawable> request = GlideApp.with(this).load(url);
            GlideRequest<Drawable> placeholder;
            if (placeholderId != -1) {
                placeholder = request.placeholder(placeholderId);
            } else {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                // The true flag resolves references, so typedValue.data holds the final colour int
                // used for the ColorDrawable.
                theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
                placeholder = request.placeholder(new ColorDrawable(typedValue.data));
            }
            placeholder.into(target);
        }
    }

    //FIREBASE Callback

    @Override
    public void callback(Quote result) {
        // Stores whatever arrives, including null, before init runs.
        this.quote = result;
        init();
    }

    //BUTTON LISTENER

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_search:
                Intent intent = new Intent(DailyQuoteActivity.this, MainActivity.class);
                intent.putExtra("AUTHOR_EXTRA", quote.getAuthor());
                intent.putExtra("QUOTE_EXTRA", quote.getQuote());
                intent.putExtra("START_SEARCH_EXTRA", true);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so returning from the search
                // does not show it again.
                finish();
                break;

            case R.id.copyClipboard:
                ClipboardUtility.copyToClipboard(DailyQuoteActivity.this, (quote.getQuote() != null) ? quote.getQuote() : "");
                break;

            case R.id.author_picture:

                if (author != null) {
                    Intent profileIntent = new Intent(this, AuthorProfileActivity.class);
                    profileIntent.putExtra("author_extra", author);
                    ActivityOptionsCompat optionsCompat =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, getString(R.string.transition_user_picture));
                    ActivityCompat.startActivity(this, profileIntent, optionsCompat.toBundle());
                }
                break;

            default:
                break;
        }

    }
}
