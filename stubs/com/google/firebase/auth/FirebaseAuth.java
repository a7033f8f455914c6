// Stand-in for Firebase Authentication, which can't be had here; the class comment says what it does.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stands in for Firebase Authentication (email and password only; no sign-in service). Accounts
 * and the signed-in user are kept in the app's preferences: the first sign-in with an email
 * creates its account, later sign-ins must give the same password.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase-auth", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        String email = prefs().getString("current", null);
        return email == null ? null : new FirebaseUser(prefs().getString("uid/" + email, null), email);
    }

    public void signOut() {
        prefs().edit().remove("current").apply();
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (TextUtils.isEmpty(email)) {
            return Tasks.forException(new IllegalArgumentException("The email address is empty"));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new IllegalArgumentException("The password must be at least 6 characters long"));
        }
        String hash = hash(password);
        String stored = prefs().getString("password/" + email, null);
        if (stored == null) {
            prefs().edit().putString("password/" + email, hash).putString("uid/" + email, UUID.randomUUID().toString()).apply();
        } else if (!stored.equals(hash)) {
            return Tasks.forException(new IllegalArgumentException("The password is wrong"));
        }
        prefs().edit().putString("current", email).apply();
        FirebaseUser user = getCurrentUser();
        return Tasks.forResult(() -> user);
    }

    private static String hash(String password) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
