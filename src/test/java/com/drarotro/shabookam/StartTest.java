/*
 * Checks start-up from end to end. The welcome pages show on the first run only, before a filled
 * home; a destroyed home stops following the recent ads; the fetched configuration is cached and
 * reused; and a signed-in user the session doesn't know is routed through the splash and restored.
 * Each test begins with AppHost.home(), which resets the backends and the app's singletons, so no
 * state carries over between tests.
 */
package com.drarotro.shabookam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.storage.CacheManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns 0 while no adapter is attached, so waits can poll before the list exists.
     */
    private static int items(Activity activity, int recyclerId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(recyclerId)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void welcomePagesShowOnceThenTheHomeIsFilled() throws Exception {
        MainActivity home = AppHost.home();
        // The lists fill asynchronously, so wait for both before asserting the exact count of six
        // rows each.
        AppHost.waitFor(() -> items(home, R.id.news_recycler_view) > 0 && items(home, R.id.chart_recycler_view) > 0);
        assertEquals(6, items(home, R.id.news_recycler_view));
        assertEquals(6, items(home, R.id.chart_recycler_view));

        // This is a second launch in the same run. The welcome activity finishes at once, and
        // followTo follows the intents it starts on to the home screen.
        Activity welcome = AppHost.launch();
        assertTrue("the welcome pages show on the first run only", welcome.isFinishing());
        AppHost.followTo(welcome, MainActivity.class);
    }

    @Test
    public void aDestroyedHomeNoLongerFollowsTheRecentAds() throws Exception {
        MainActivity home = AppHost.home();
        AppHost.waitFor(() -> items(home, R.id.recent_ads_recycler_view) == 3);
        // Destroys the home without finishing it. The ad is then removed, and the wait confirms
        // the removal has landed, so the unchanged count of 3 shows that the listener was
        // detached.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        FirebaseDatabase.getInstance().getReference().child("sell/selling-ad/ad-1").removeValue();
        AppHost.waitFor(() -> FirebaseDatabase.getInstance().read("sell/selling-ad/ad-1") == null);
        assertEquals(3, items(home, R.id.recent_ads_recycler_view));
    }

    @Test
    public void configIsCachedForTheDayAndReused() throws Exception {
        MainActivity home = AppHost.home();
        CacheManager cacheManager = CacheManager.getInstance(home);
        // The configuration is cached asynchronously after the home screen appears.
        AppHost.waitFor(() -> cacheManager.getCachedWSConfiguration() != null);
        assertEquals("http://127.0.0.1:8089/vote", cacheManager.getCachedWSConfiguration().getVoteWsEndpoint());

        // Changes the endpoint in the database and relaunches. The looper runs for 500 ms, and the
        // cached value must still be the old endpoint, so it was reused rather than fetched again.
        FirebaseDatabase.getInstance().getReference().child("config/voteWsEndpoint").setValue("http://127.0.0.1:8089/moved");
        AppHost.followTo(AppHost.launch(), MainActivity.class);
        AppHost.waitFor(() -> false, 500);
        assertEquals("http://127.0.0.1:8089/vote", cacheManager.getCachedWSConfiguration().getVoteWsEndpoint());
    }

    @Test
    public void aSignedInUserIsRestoredThroughTheSplash() throws Exception {
        AppHost.home();
        // Signs in at the auth level only, so the session still has no current user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "secret1");
        Session session = (Session) RuntimeEnvironment.getApplication();
        assertEquals(null, session.getCurrentUser());

        // A home screen with a signed-in user the session doesn't know goes back to the splash.
        Activity stale = AppHost.start(new Intent(session, MainActivity.class));
        // A home started with this mismatch finishes itself straight away.
        assertTrue(stale.isFinishing());
        // next(stale) follows the intent the stale home started, and followTo continues from there
        // to the home screen.
        MainActivity home = AppHost.followTo(AppHost.next(stale), MainActivity.class);

        assertEquals("reader@example.com", session.getCurrentUser().getEmail());
        assertEquals("reader@example.com", ((TextView) home.findViewById(R.id.user_email)).getText().toString());
        String firebaseUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The mapping stored under the auth uid must point to the session's own uid.
        assertEquals(session.getUid(), FirebaseDatabase.getInstance().read("uid-mapping/" + firebaseUid + "/instabookUid"));
    }
}
