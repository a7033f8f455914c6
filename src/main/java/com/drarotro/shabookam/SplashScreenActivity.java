/*
 * Runs the start-up steps, then moves to MainActivity and finishes itself so Back does not return
 * here. The configuration load and the API-key read start without being awaited. Only restoring a
 * signed-in Firebase user into an empty session delays the move, until that callback runs.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.os.Bundle;

import com.drarotro.shabookam.firebase.ConfigManager;
import com.drarotro.shabookam.net.APIKeyReader;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Start-up screen: caches the web-service configuration for the day, loads the API-key pool,
 * restores the signed-in user into the session, then opens the home screen.
 */
public class SplashScreenActivity extends InstabookActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        CacheManager cacheManager = CacheManager.getInstance(this);
        // The configuration is fetched only when nothing is cached yet, and a null result is not
        // cached.
        if (cacheManager.getCachedWSConfiguration() == null) {
            ConfigManager.loadConfig(config -> {
                if (config != null) {
                    cacheManager.cacheWSConfiguration(config);
                }
            });
        }
        new APIKeyReader().execute(session);

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null && session.getCurrentUser() == null) {
            // Runs only when Firebase still has a user but the session holds none. MainActivity
            // opens from the callback once the user is set up.
            InstabookUtility.INSTANCE.manageLoggedUser(this, firebaseUser, result -> openMain());
        } else {
            openMain();
        }
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The quote extra is forwarded only when the launching intent carries it.
        if (getIntent().hasExtra("quote")) {
            intent.putExtra("quote", getIntent().getStringExtra("quote"));
        }
        startActivity(intent);
        finish();
    }
}
