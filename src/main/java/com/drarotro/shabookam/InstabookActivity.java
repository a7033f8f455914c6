package com.drarotro.shabookam;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.ui.ThemeSwitcher;
import com.drarotro.shabookam.utils.StringUtils;

/**
 * Base of the app's screens: the session, the preferences, the user's language and country, and
 * the theme picked by the user, applied before the views are inflated.
 */
public class InstabookActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected Session session;
    protected SharedPreferencesManager preferencesManager;
    protected String currentLanguage;
    protected String currentCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeSwitcher.getInstance(this).onActivityCreateSetTheme();
        super.onCreate(savedInstanceState);
        session = (Session) getApplication();
        preferencesManager = SharedPreferencesManager.getInstance(this);
        currentLanguage = StringUtils.getDefaultLanguage();
        currentCountry = preferencesManager.getCurrentCountry();
    }
}
