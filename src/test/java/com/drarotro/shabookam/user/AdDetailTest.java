/*
 * Drives ad screens end to end under Robolectric. The first test builds an ad with AdWizardTest's
 * helpers, then follows it from the recent-ads list to its detail, photo gallery, shared link and
 * the owner's edit and delete. The second test opens an ad already on the home screen to check the
 * contact intents and the report sent. Each step reaches the next screen through AppHost.followTo
 * and reads screen text through the UserSteps helpers.
 */
package com.drarotro.shabookam.user;

import static com.drarotro.shabookam.user.UserSteps.laid;
import static com.drarotro.shabookam.user.UserSteps.rows;
import static com.drarotro.shabookam.user.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.drarotro.shabookam.AdsListActivity;
import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.fragment.user.SetGeneralInfoFragment;
import com.drarotro.shabookam.utils.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class AdDetailTest {

    /** Taps the row of the given title in a list of ads. */
    static void tapAd(Activity activity, int listId, int count, String title) {
        // The row count passed here goes to rows before any title is looked up.
        RecyclerView list = rows(activity, listId, count);
        // The title's index in UserSteps.titles is used as the child position; an absent title
        // gives -1, getChildAt returns null and the click throws.
        list.getChildAt(UserSteps.titles(list).indexOf(title)).performClick();
    }

    /**
     * Job 18 and AdsListActivity: the home's recent ads in full, an ad's data and photo gallery
     * (back to the page left), its shared link opening it, and the owner's edit.
     */
    @Test
    public void listDetailGalleryLinkAndEdit() throws Exception {
        MainActivity home = AdWizardTest.homeWithLibraryBook();
        // Three photos let the gallery be paged to its last image later.
        String adUid = AdWizardTest.createAd(home, 3);
        home.findViewById(R.id.action_more_recent_ads).performClick();
        AdsListActivity list = AppHost.followTo(home, AdsListActivity.class);
        assertEquals(home.getString(R.string.ads_added_recently), list.getSupportActionBar().getTitle());
        tapAd(list, R.id.recycler_view, 4, "Il barone rampante");
        SellingAdDetailActivity detail = AppHost.followTo(list, SellingAdDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        assertEquals("Torino", text(root, R.id.ad_city));
        assertEquals("anna@example.com", text(root, R.id.ad_seller_name));
        // The indicator counts from one, so the first of 3 photos reads "1 /3".
        assertEquals("1 /3", text(root, R.id.photo_number_indicator_view));

        ViewPager pager = detail.findViewById(R.id.photo_gallery_pager);
        // Gallery pages are found by their position tag; clicking page 0 opens the full-screen
        // gallery.
        pager.findViewWithTag(0).performClick();
        PhotoGalleryActivity gallery = AppHost.followTo(detail, PhotoGalleryActivity.class);
        ViewPager galleryPager = gallery.findViewById(R.id.photo_gallery_pager);
        assertEquals(3, galleryPager.getAdapter().getCount());
        // Paging to index 2 and pressing back leaves a result intent, which the test hands to
        // onActivityReenter itself; the detail pager must then be on page 2, shown as "3 /3".
        galleryPager.setCurrentItem(2);
        gallery.onBackPressed();
        detail.onActivityReenter(Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3 /3", text(root, R.id.photo_number_indicator_view));

        shadowOf(detail).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries the text; the link is taken
        // as whatever follows the text's last newline.
        String shared = shadowOf(detail).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(shared.substring(shared.lastIndexOf('\n') + 1)));
        // Resolving the link through the package manager checks that an activity accepts it, and
        // pins the intent to that activity before it is started.
        link.setComponent(detail.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        SellingAdDetailActivity opened = (SellingAdDetailActivity) AppHost.start(link);
        // The opened detail loads the ad from the link asynchronously, so the test waits for the
        // title before reading the price.
        AppHost.waitFor(() -> "Il barone rampante".equals(text(opened.getWindow().getDecorView(), R.id.book_title)));
        // The "12.50" typed in createAd is shown with two decimals and the euro sign.
        assertEquals("12.50 \u20ac", text(opened.getWindow().getDecorView(), R.id.ad_price_per_copy));

        UserProfileActivity profile = UserSteps.profile(home);
        profile.findViewById(R.id.action_more_my_ads).performClick();
        MyActiveAdsActivity myAds = AppHost.followTo(profile, MyActiveAdsActivity.class);
        // My ads holds the single ad made above.
        rows(myAds, R.id.ads_recycler_view, 1).getChildAt(0).performClick();
        SellingAdDetailActivity mine = AppHost.followTo(myAds, SellingAdDetailActivity.class);
        mine.findViewById(R.id.fab).performClick();
        AddOrEditAdActivity edit = AppHost.followTo(mine, AddOrEditAdActivity.class);
        assertEquals("12.50", text(AdWizardTest.page(edit, 0, SetGeneralInfoFragment.class), R.id.price_per_copy_field));
        edit.findViewById(R.id.action_delete).performClick();
        // Deleting from the editor removes the ad's node; waitFor polls until that read gives
        // null.
        AppHost.waitFor(() -> UserSteps.db("sell/selling-ad/" + adUid) == null);
    }

    /** Another seller's ad: contact by SMS, phone and mail; report it to the report service. */
    @Test
    public void contactAndReport() throws Exception {
        MainActivity home = AppHost.home();
        // Clearing REPORTS first puts this test's report at index 0.
        StandInServers.REPORTS.clear();
        tapAd(home, R.id.recent_ads_recycler_view, 3, "Il pendolo di Foucault");
        SellingAdDetailActivity detail = AppHost.followTo(home, SellingAdDetailActivity.class);
        String[] expected = {"android.intent.action.VIEW sms:+39 02 0000000",
                "android.intent.action.DIAL tel:+39 02 0000000",
                "android.intent.action.VIEW mailto:giulia@example.com"};
        // Each pass opens the fab's popup and picks item i, matched by order to expected: 0 SMS, 1
        // the dialer, 2 mail.
        for (int i = 0; i < 3; i++) {
            detail.findViewById(R.id.fab).performClick();
            UserSteps.popup(i);
            Intent contact = shadowOf(detail).getNextStartedActivity();
            assertEquals(expected[i], contact.getAction() + " " + contact.getData());
        }

        shadowOf(detail).clickMenuItem(R.id.action_report_inappropriate);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Clicks the second row of the dialog's reason list, which the expected report names "Spam
        // or fraud".
        laid(dialog.getView(), DialogListExtKt.getRecyclerView(dialog).getId()).getChildAt(1).performClick();
        UserSteps.dialogOk(null);
        // The report arrives asynchronously, so the test waits until one is recorded.
        AppHost.waitFor(() -> !StandInServers.REPORTS.isEmpty());
        // The whole map must match: reporter uid, ad id, a ticket built by Ticket.from from the
        // seller id and a timestamp, and the reason text.
        Map<String, String> report = new HashMap<>();
        report.put("userId", UserSteps.session(home).getUid());
        report.put("adUid", "ad-1");
        report.put("ticket", Ticket.from("seller-1", "20261210 09:30:00"));
        report.put("reason", "Spam or fraud");
        assertEquals(report, StandInServers.REPORTS.get(0));
    }
}
