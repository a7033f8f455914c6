package com.drarotro.shabookam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * The host's part under Robolectric: the stand-in backends with their seed, the launcher activity
 * from the manifest, and the app's own intents followed from screen to screen.
 */
public class AppHost {

    /** Starts the stand-in servers and loads the database seed afresh. */
    public static void startBackends() throws Exception {
        System.setProperty("firebase.database.seed", "stubs/standin/database-seed.json");
        StandInServers.start();
        FirebaseDatabase.reset();
        // The app's singletons outlive a Robolectric application: each run starts with new ones.
        for (Class<?> c : new Class<?>[]{com.drarotro.shabookam.core.BookStore.class,
                com.drarotro.shabookam.storage.CacheManager.class,
                com.drarotro.shabookam.storage.SharedPreferencesManager.class,
                com.drarotro.shabookam.ui.ThemeSwitcher.class,
                com.drarotro.shabookam.googleapi.BookFinder.class,
                Class.forName("com.google.android.material.snackbar.SnackbarManager")}) {
            Field instance = c.getDeclaredField(c.getSimpleName().equals("SnackbarManager") ? "snackbarManager" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The application was made before this reset: it starts again on the new singletons.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** A fresh start up to the home screen: backends, launcher, the first run's welcome pages left. */
    public static MainActivity home() throws Exception {
        startBackends();
        Activity welcome = launch();
        welcome.findViewById(R.id.welcomeButton).performClick();
        return followTo(welcome, MainActivity.class);
    }

    /** Launches the activity that the manifest names as the launcher. */
    public static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Follows the next activity that `from` started, and returns it once created. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(intent);
    }

    /** Follows started activities until one of the given class is shown. */
    public static <T extends Activity> T followTo(Activity from, Class<T> target) {
        Activity current = from;
        while (!target.isInstance(current)) {
            Activity last = current;
            waitFor(() -> shadowOf(last).peekNextStartedActivity() != null
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            current = next(current);
        }
        return target.cast(current);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, with background work going on, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        if (!waitFor(condition, 10_000)) throw new AssertionError("timed out");
    }

    /** Runs the main looper, with background work going on, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
