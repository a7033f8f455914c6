/*
 * Caches app settings in memory on top of one private SharedPreferences file whose name comes from
 * a string resource, and exposes them through a single shared instance. Most getters load a value
 * lazily on the first call and keep it in a field, while every setter updates that field and
 * writes the key with apply(). The tutorial, shake and welcome flags are read from storage on
 * every call instead. The generic getters and setters go straight to the file without touching any
 * cached field.
 */
package com.drarotro.shabookam.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.drarotro.shabookam.R;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class SharedPreferencesManager
{
    /**
     * Single shared instance; created on the first getInstance call and never replaced afterwards.
     */
    private static SharedPreferencesManager instance;
    private SharedPreferences sharedPreferences;
    private Context context;

    /**
     * -1 means not loaded yet. Since -1 is also the int value of opaque white, a stored white
     * colour is read from storage again on each call rather than cached.
     */
    private int colorPrimary = -1;
    private int colorAccent = -1;

    private Set<String> license;
    private List<String> apiKeyPool;
    private String currentApiKey;
    private String currentCountry;
    private int currentCountryFlag = -1;
    private boolean showSavedQueriesTutorial;
    private boolean showFavoriteBooksTutorial;
    private boolean showSearchResultTutorial;
    private boolean enableShake;
    private boolean showWelcomePage;


    private SharedPreferencesManager(Context context)
    {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Keeps the Context from the first call for the life of the instance; contexts passed on later
     * calls are ignored.
     */
    public static SharedPreferencesManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new SharedPreferencesManager(context);
        }
        return instance;
    }


    public int getColorPrimary()
    {
        if(colorPrimary == -1)
        {
            // The indigo resource colour is used only when no primary colour was ever saved.
            colorPrimary = sharedPreferences.getInt("saved_primary_color", ContextCompat.getColor(context, R.color.colorPrimary_indigo));
        }
        return colorPrimary;
    }

    public int getColorAccent()
    {
        if(colorAccent == -1)
        {
            colorAccent = sharedPreferences.getInt("saved_accent_color", ContextCompat.getColor(context, R.color.colorAccent_amber));
        }
        return colorAccent;
    }


    public void setColorPrimary(int colorPrimary)
    {
        // The cache is updated first so getColorPrimary returns the new colour at once, while
        // apply() writes to disk in the background.
        this.colorPrimary = colorPrimary;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("saved_primary_color", colorPrimary);
        editor.apply();
    }

    public void setColorAccent(int colorAccent)
    {
        this.colorAccent = colorAccent;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("saved_accent_color", colorAccent);
        editor.apply();
    }

    public Set<String> getLicense()
    {
        if(license == null)
        {
            // Falls back to a one-element set holding "license free" when nothing is stored under
            // saved_license.
            license = new HashSet<>();
            license.add("license free");
            license = sharedPreferences.getStringSet("saved_license", license);
        }
        return license;
    }

    public void setLicense(Set<String> license)
    {
        this.license = license;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("saved_license",license);
        editor.apply();
    }

    public List<String> getApiKeyPool()
    {
        if(apiKeyPool == null)
        {
            // Reads a ';'-separated string such as "k1;k2;" and splits it into ["k1", "k2"];
            // StringTokenizer drops the empty piece after the trailing separator.
            String keysValue = sharedPreferences.getString("api_keys", "");
            // A missing or empty string gives null and is not cached, so each later call reads
            // storage again until a pool is saved.
            if(keysValue.isEmpty())
                return null;

            apiKeyPool = new LinkedList<>();
            StringTokenizer st = new StringTokenizer(keysValue, ";");
            while(st.hasMoreTokens())
            {
                apiKeyPool.add(st.nextToken());
            }
        }
        return apiKeyPool;
    }

    /**
     * The list must not be null, since the loop walks it. Each key is written followed by ';', so
     * ["a", "b"] is stored as "a;b;", and a key that itself contains ';' comes back as two keys.
     * An empty list stores "", which a fresh instance reads as no pool (null), while this instance
     * keeps the empty list in its field.
     */
    public void setApiKeyPool(List<String> apiKeyPool)
    {

        this.apiKeyPool = apiKeyPool;

        StringBuilder sb = new StringBuilder();
        for(String key : apiKeyPool)
        {
            sb.append(key);
            sb.append(";");
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("api_keys",sb.toString());
        Log.d("INFOCAT_INSTABOOK", "writing API Keys: " + apiKeyPool.size());
        editor.apply();
    }


    public String getCurrentApiKey()
    {
        if(currentApiKey == null)
        {
            // A stored empty string counts as unset.
            currentApiKey = sharedPreferences.getString("current_api_key", "");
            if(currentApiKey.isEmpty())
            {
                // Reads the apiKeyPool field rather than calling getApiKeyPool, so the first pool
                // key is used only after getApiKeyPool or setApiKeyPool has filled the field.
                // Otherwise the result is null and is not cached.
                if(apiKeyPool != null && !apiKeyPool.isEmpty())
                {
                    currentApiKey = apiKeyPool.get(0);
                }
                else
                {
                    currentApiKey = null;
                }
            }

        }
        return currentApiKey;
    }

    public void setCurrentApiKey(String key)
    {
        currentApiKey = key;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("current_api_key", currentApiKey);
        editor.apply();
    }

    public void setCurrentCountry(String countryCode)
    {
        this.currentCountry = countryCode;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("current_country", currentCountry);
        editor.apply();
    }

    public String getCurrentCountry()
    {
        if(currentCountry == null)
        {
            // Order of defaults: the saved code, then the code of the SIM's country, then "IT"
            // when neither exists. The result is cached, so the SIM is queried at most once per
            // instance.
            CountryPicker picker = new CountryPicker.Builder().with(context).build();
            Country myCountry = picker.getCountryFromSIM();

            String defaultCode = null;
            if(myCountry != null && myCountry.getCode() != null)
            {
                defaultCode = myCountry.getCode();
            }
            currentCountry = sharedPreferences.getString("current_country", defaultCode);

            if(currentCountry == null)
            {
                currentCountry = "IT";
            }
        }
        return currentCountry;
    }

    public int getCurrentCountryFlag()
    {
        if(currentCountryFlag == -1)
        {
            // Uses the saved flag id, else the SIM country's flag, else -1. A -1 result is not
            // cached, so the SIM lookup repeats on each call while no flag is known.
            CountryPicker picker = new CountryPicker.Builder().with(context).build();
            Country myCountry = picker.getCountryFromSIM();
            if(myCountry != null)
            {
                currentCountryFlag = sharedPreferences.getInt("current_country_flag", myCountry.getFlag());
            }
            else
            {
                currentCountryFlag = sharedPreferences.getInt("current_country_flag", -1);
            }
        }
        return currentCountryFlag;
    }

    public void setCurrentCountryFlag(int id)
    {
        this.currentCountryFlag = id;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("current_country_flag", currentCountryFlag);
        editor.apply();
    }

    public boolean isShowSavedQueriesTutorial()
    {
        // Not cached: reads storage on every call and only mirrors the result into the field.
        // Defaults to true until the tutorial is switched off.
        return showSavedQueriesTutorial = sharedPreferences.getBoolean("show_tutorial_queries", true);
    }

    public void setShowSavedQueriesTutorial(boolean showSavedQueriesTutorial)
    {
        this.showSavedQueriesTutorial = showSavedQueriesTutorial;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("show_tutorial_queries", showSavedQueriesTutorial);
        editor.apply();
    }

    public boolean isShowFavoriteBooksTutorial()
    {
        return showFavoriteBooksTutorial = sharedPreferences.getBoolean("show_tutorial_favorites", true);
    }

    public void setShowFavoriteBooksTutorial(boolean showFavoriteBooksTutorial)
    {
        this.showFavoriteBooksTutorial = showFavoriteBooksTutorial;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("show_tutorial_favorites", showFavoriteBooksTutorial);
        editor.apply();
    }

    public boolean isShowSearchResultTutorial()
    {
        return showSearchResultTutorial = sharedPreferences.getBoolean("show_tutorial_search", true);
    }

    public void setShowSearchResultTutorial(boolean showSearchResultTutorial)
    {
        this.showSearchResultTutorial = showSearchResultTutorial;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("show_tutorial_search", showSearchResultTutorial);
        editor.apply();
    }

    public boolean isEnableShake()
    {
        // Shake defaults to off, unlike the other flags here, which default to true.
        return enableShake = sharedPreferences.getBoolean("enable_disable_shake", false);
    }

    public void setEnableShake(boolean enableShake)
    {
        this.enableShake = enableShake;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("enable_disable_shake", enableShake);
        editor.apply();
    }

    public boolean isShowWelcomePage()
    {
        return showWelcomePage = sharedPreferences.getBoolean("show_welcome_page", true);
    }

    public void setShowWelcomePage(boolean showWelcomePage)
    {
        this.showWelcomePage = showWelcomePage;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("show_welcome_page", showWelcomePage);
        editor.apply();
    }

    /**
     * Writes straight to storage without touching any cached field. Using a key that a caching
     * getter reads, such as saved_primary_color through setInt, leaves that getter returning its
     * old value for the life of the instance.
     */
    public void setBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defaultValue)
    {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
