/*
 * Deletes an ad from the my-ads list twice: first undone through the snackbar action, then left to
 * stand. After the undo the ad's three database paths and its stored photo must be back; without
 * it all three paths and the photo file must be gone, and the empty layout shows. A write after
 * the list is destroyed must not reach its adapter.
 */
package com.drarotro.shabookam.user;

import static com.drarotro.shabookam.user.UserSteps.db;
import static com.drarotro.shabookam.user.UserSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyAdsTest {

    /** Job 17: delete an ad and undo (ad and photos kept); delete it for good (photos gone). */
    @Test
    public void deleteWithAndWithoutUndo() throws Exception {
        MainActivity home = AdWizardTest.homeWithLibraryBook();
        String uid = UserSteps.session(home).getUid();
        String adUid = AdWizardTest.createAd(home, 1);
        // The ad lives at three paths: its own node, the user's index and the book's index.
        String[] paths = {"sell/selling-ad/" + adUid, "sell/user-selling-ad/" + uid + "/" + adUid,
                "sell/book-selling-ad/" + AdWizardTest.BARONE + "/" + adUid};
        // The user's index entry is kept to be written back once the screen is closed.
        Object mine = db(paths[1]);
        File photo = UserSteps.stored(db(paths[0] + "/images/0/remoteUri"));
        assertTrue(photo.exists());

        UserProfileActivity profile = UserSteps.profile(home);
        profile.findViewById(R.id.action_more_my_ads).performClick();
        MyActiveAdsActivity myAds = AppHost.followTo(profile, MyActiveAdsActivity.class);
        rows(myAds, R.id.ads_recycler_view, 1).getChildAt(0).findViewById(R.id.action_delete).performClick();
        // Deletion shows at once in the database, before the snackbar is acted on.
        for (String path : paths) assertNull(db(path));
        rows(myAds, R.id.ads_recycler_view, 0);
        UserSteps.snackbarAction(myAds).performClick();
        // Idling 5 seconds lets delayed work run; after the undo the three paths and the photo
        // must still be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (String path : paths) assertNotNull(db(path));
        assertTrue(photo.exists());

        rows(myAds, R.id.ads_recycler_view, 1).getChildAt(0).findViewById(R.id.action_delete).performClick();
        // Without an undo, the same wait ends with the paths empty and the photo file deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (String path : paths) assertNull(db(path));
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, myAds.findViewById(R.id.no_data_found_layout).getVisibility());

        // Closed, the list no longer follows the user's ads.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(myAds);
        // The entry is written back after destroy; once it is readable, the list's adapter must
        // still be empty.
        FirebaseDatabase.getInstance().getReference().child(paths[1]).setValue(mine);
        AppHost.waitFor(() -> db(paths[1]) != null);
        assertEquals(0, ((RecyclerView) myAds.findViewById(R.id.ads_recycler_view)).getAdapter().getItemCount());
    }
}
