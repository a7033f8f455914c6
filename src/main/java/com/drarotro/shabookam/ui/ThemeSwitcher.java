/*
 * Keeps the app theme as a primary and accent color pair stored through SharedPreferencesManager,
 * and maps each supported pair to a style resource. One shared instance is rebound to whichever
 * activity last asked for it. changeToTheme saves a new pair, then finishes and relaunches
 * activities. onActivityCreateSetTheme turns the current pair into a style and applies it to the
 * bound activity. A SplashScreenActivity that has called getInstance is remembered and is finished
 * and relaunched on every theme change.
 */
package com.drarotro.shabookam.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SplashScreenActivity;
import com.drarotro.shabookam.storage.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class ThemeSwitcher {
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static ThemeSwitcher instance;
    /**
     * Filled once, in the constructor, with colors resolved through the first activity; keys
     * compare by value through Tema.
     */
    private final Map<Tema, Integer> THEME_MAP = new HashMap<>();
    private Activity activity;
    /**
     * Set whenever a SplashScreenActivity calls getInstance, and never cleared in this class.
     */
    private SplashScreenActivity mainActivity;
    private int theme;
    private SharedPreferencesManager manager;

    /**
     * Current pair, loaded from preferences at construction and afterwards changed only by
     * changeToTheme.
     */
    private int myPrimaryColor;
    private int myAccentColor;

    private ThemeSwitcher(Activity activity) {
        this.activity = activity;
        initMap();
        this.manager = SharedPreferencesManager.getInstance(activity);
        this.myPrimaryColor = manager.getColorPrimary();
        this.myAccentColor = manager.getColorAccent();
    }

    /**
     * Every call rebinds the instance to the given activity, so finish(), startActivity() and
     * setTheme() act on the latest caller.
     */
    public static ThemeSwitcher getInstance(Activity activity) {
        if (instance == null) {
            instance = new ThemeSwitcher(activity);
        } else {
            instance.activity = activity;
        }

        if (activity instanceof SplashScreenActivity) {
            // main
            instance.mainActivity = (SplashScreenActivity) activity;
        }

        return instance;
    }

    /**
     * Puts 15 pairs: each of five primaries combined with the amber, teal and purple accents.
     */
    private void initMap() {
        // indaco Tema
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_indigo), ContextCompat.getColor(activity, R.color.colorAccent_amber)), R.style.AppThemeIndigoAmber);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_indigo), ContextCompat.getColor(activity, R.color.colorAccent_teal)), R.style.AppThemeIndigoTeal);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_indigo), ContextCompat.getColor(activity, R.color.colorAccent_purple)), R.style.AppThemeIndigoPurple);

        // azzurro Tema
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_light_blue), ContextCompat.getColor(activity, R.color.colorAccent_amber)), R.style.AppThemeBlueAmber);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_light_blue), ContextCompat.getColor(activity, R.color.colorAccent_teal)), R.style.AppThemeBlueTeal);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_light_blue), ContextCompat.getColor(activity, R.color.colorAccent_purple)), R.style.AppThemeBluePurple);

        // verde Tema
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_light_green), ContextCompat.getColor(activity, R.color.colorAccent_amber)), R.style.AppThemeGreenAmber);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_light_green), ContextCompat.getColor(activity, R.color.colorAccent_teal)), R.style.AppThemeGreenTeal);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_light_green), ContextCompat.getColor(activity, R.color.colorAccent_purple)), R.style.AppThemeGreenPurple);

        // rosso Tema
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_red), ContextCompat.getColor(activity, R.color.colorAccent_amber)), R.style.AppThemeRedAmber);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_red), ContextCompat.getColor(activity, R.color.colorAccent_teal)), R.style.AppThemeRedTeal);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_red), ContextCompat.getColor(activity, R.color.colorAccent_purple)), R.style.AppThemeRedPurple);

        // verde scuro Tema
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_green), ContextCompat.getColor(activity, R.color.colorAccent_amber)), R.style.AppThemeDarkGreenAmber);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_green), ContextCompat.getColor(activity, R.color.colorAccent_teal)), R.style.AppThemeDarkGreenTeal);
        THEME_MAP.put(new Tema(ContextCompat.getColor(activity, R.color.colorPrimary_green), ContextCompat.getColor(activity, R.color.colorAccent_purple)), R.style.AppThemeDarkGreenPurple);
    }

    public void changeToTheme(int primaryColor, int accentColor) {
        changeToTheme(primaryColor, accentColor, false);
    }

    /**
     * With invalidate false the current activity is finished and a new instance of its class is
     * started; with true it is only finished. Example: the country picker passes true, so the
     * settings screen closes and only the remembered main activity, if any, is relaunched.
     */
    public void changeToTheme(int primaryColor, int accentColor, boolean invalidate) {
        this.myPrimaryColor = primaryColor;
        this.myAccentColor = accentColor;
        manager.setColorAccent(myAccentColor);
        manager.setColorPrimary(myPrimaryColor);

        // The remembered main activity is finished and a new one is started from the current
        // activity, so it is recreated with the new colors.
        if (mainActivity != null) {
            mainActivity.finish();
            this.activity.startActivity(new Intent(this.activity, mainActivity.getClass()));
        }

        this.activity.finish();
        if (! invalidate) {
            this.activity.startActivity(new Intent(this.activity, this.activity.getClass()));
        }
    }

    public void onActivityCreateSetTheme() {
        // The current pair must be one of the mapped combinations: for any other pair get returns
        // null, and unboxing that into theme throws NullPointerException.
        this.theme = THEME_MAP.get(new Tema(myPrimaryColor, myAccentColor));
        this.activity.setTheme(theme);
    }

    public int getTheme() {
        return theme;
    }
}
