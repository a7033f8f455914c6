/*
 * Exercises the four-page ad wizard: picking a library book, general info, seller info and photos,
 * then save and terms acceptance. The static helpers (homeWithLibraryBook, newAd, page,
 * pickLibraryBook, pickCity, createAd) are shared with AdDetailTest and MyAdsTest, and createAd
 * returns the new ad's uid read back from the database. The tests check the stored ad and its
 * edit, failed photo uploads, refused photo selections and save validation. The pages are
 * fragments reached by selecting a tab, so page must run before any field of that page is touched.
 */
package com.drarotro.shabookam.user;

import static com.drarotro.shabookam.user.UserSteps.db;
import static com.drarotro.shabookam.user.UserSteps.laid;
import static com.drarotro.shabookam.user.UserSteps.rows;
import static com.drarotro.shabookam.user.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.InternalBrowserActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.firebase.UserManager;
import com.drarotro.shabookam.fragment.user.SelectLibraryItemFragment;
import com.drarotro.shabookam.fragment.user.SetGeneralInfoFragment;
import com.drarotro.shabookam.fragment.user.SetSellerInfoFragment;
import com.drarotro.shabookam.fragment.user.UploadPhotosFragment;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.LibraryItem;
import com.drarotro.shabookam.model.Photo;
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdWizardTest {

    /**
     * Key of the ad in sell/book-selling-ad: author and title in lower case, joined by " - ".
     */
    static final String BARONE = "italo calvino - il barone rampante";

    /** Signed in, with "Il barone rampante" (3 copies) in the library and photos allowed. */
    static MainActivity homeWithLibraryBook() throws Exception {
        MainActivity home = UserSteps.homeSignedIn();
        // Granting the storage permission up front lets the photo picker open without a permission
        // request.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Book book = new Book();
        book.setTitle("Il barone rampante");
        book.setAuthors(new ArrayList<>(Collections.singletonList("Italo Calvino")));
        LibraryItem item = new LibraryItem();
        item.setBook(book);
        // The 3 copies become the ad's maxCopies, as createFindAndEditAnAd checks.
        item.setCopies(3);
        UserManager.addToLibrary(UserSteps.session(home).getUid(), item);
        return home;
    }

    /** The profile's speed dial, "post an ad". */
    static AddOrEditAdActivity newAd(MainActivity home) {
        UserProfileActivity profile = UserSteps.profile(home);
        profile.findViewById(R.id.new_item_fab).performClick();
        // Item 0 of the speed dial's popup starts a new ad.
        UserSteps.popup(0);
        return AppHost.followTo(profile, AddOrEditAdActivity.class);
    }

    /**
     * Selects the tab, lets the selection settle through a waitFor whose condition already holds,
     * then returns the view of the first attached fragment of the type; if none is attached it
     * fails with the type's simple name. Tab numbers shift in the edit wizard, which has no
     * library page, so general info is tab 0 there.
     */
    static View page(AddOrEditAdActivity wizard, int tab, Class<? extends Fragment> type) {
        ((TabLayout) wizard.findViewById(R.id.tabs)).getTabAt(tab).select();
        AppHost.waitFor(() -> true);
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    static void pickLibraryBook(AddOrEditAdActivity wizard) {
        RecyclerView library = laid(page(wizard, 0, SelectLibraryItemFragment.class), R.id.items_recycler_view);
        // The library list loads asynchronously; the click waits for its single item, the book
        // added in homeWithLibraryBook.
        AppHost.waitFor(() -> laid(library, R.id.items_recycler_view).getChildCount() == 1);
        library.getChildAt(0).performClick();
    }

    static void pickCity(AddOrEditAdActivity wizard, View general) {
        general.findViewById(R.id.city_field).performClick();
        // Replies to the place picker started by the city field with the name and coordinates the
        // autocomplete result carries.
        UserSteps.answer(wizard, new Intent().putExtra(PlaceAutocomplete.EXTRA_NAME, "Torino")
                .putExtra(PlaceAutocomplete.EXTRA_LAT, 45.07).putExtra(PlaceAutocomplete.EXTRA_LNG, 7.68));
    }

    static void setText(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * An ad of the library book with `photos` photos, made through the wizard's four pages (city
     * kept on the user, phone shown, terms read and accepted); returns its uid.
     */
    static String createAd(MainActivity home, int photos) throws Exception {
        // The user must have no ads before this runs, since the uid is read back as the only key
        // under the user's ads.
        AddOrEditAdActivity wizard = newAd(home);
        pickLibraryBook(wizard);
        // Picking a book moves the wizard to page 1 on its own.
        assertEquals(1, ((ViewPager) wizard.findViewById(R.id.container)).getCurrentItem());
        View general = page(wizard, 1, SetGeneralInfoFragment.class);
        setText(general, R.id.price_per_copy_field, "12.50");
        ((Spinner) general.findViewById(R.id.copies_spinner)).setSelection(1);
        ((Switch) general.findViewById(R.id.city_save_switch)).setChecked(true);
        pickCity(wizard, general);
        assertEquals("Torino", text(general, R.id.city_field));
        View seller = page(wizard, 2, SetSellerInfoFragment.class);
        // The seller email comes prefilled from the signed-in account.
        assertEquals("anna@example.com", text(seller, R.id.seller_email_field));
        setText(seller, R.id.seller_phone_number_field, "+39 333 1234567");
        ((Switch) seller.findViewById(R.id.seller_phone_show_switch)).setChecked(true);
        View page = page(wizard, 3, UploadPhotosFragment.class);
        // Child 0 is the add tile; its click starts the image picker that answer replies to.
        laid(page, R.id.items_recycler_view).getChildAt(0).performClick();
        // One raw uri for image 0 plus one item per further image gives `photos` uris in a single
        // multi-selection.
        ClipData picked = ClipData.newRawUri("", UserSteps.image(wizard, "0"));
        for (int i = 1; i < photos; i++) {
            picked.addItem(new ClipData.Item(UserSteps.image(wizard, "" + i)));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        UserSteps.answer(wizard, result);
        // Uploads are done when the list shows one tile per photo plus the add tile, e.g. 4
        // children for 3 photos.
        AppHost.waitFor(() -> laid(page, R.id.items_recycler_view).getChildCount() == photos + 1);
        wizard.findViewById(R.id.fab).performClick();
        // The terms link must open the internal browser; OK in the dialog then accepts, saves and
        // finishes the wizard.
        ShadowDialog.getLatestDialog().findViewById(R.id.terms_and_conditions).performClick();
        assertTrue(AppHost.next(wizard) instanceof InternalBrowserActivity);
        UserSteps.dialogOk(null);
        assertTrue(wizard.isFinishing());
        Map<?, ?> mine = (Map<?, ?>) db("sell/user-selling-ad/" + UserSteps.session(home).getUid());
        assertEquals(1, mine.size());
        return (String) mine.keySet().iterator().next();
    }

    /** Jobs 16 and 17: an ad from a library book through the four pages, found and edited. */
    @Test
    public void createFindAndEditAnAd() throws Exception {
        MainActivity home = homeWithLibraryBook();
        String uid = UserSteps.session(home).getUid();
        String adUid = createAd(home, 1);
        assertEquals("Torino", db("users/" + uid + "/city"));
        // The typed "12.50" is stored as the number 12.5.
        assertEquals(12.5, db("sell/selling-ad/" + adUid + "/pricePerCopy"));
        assertEquals("Torino", db("sell/book-selling-ad/" + BARONE + "/" + adUid + "/city"));
        assertEquals(3L, db("sell/selling-ad/" + adUid + "/maxCopies"));
        assertEquals(2L, db("sell/selling-ad/" + adUid + "/copies"));
        assertEquals(true, db("sell/selling-ad/" + adUid + "/showPhone"));
        Object photo = db("sell/selling-ad/" + adUid + "/images/0/remoteUri");
        // Photos are stored under ads/<uid>/<adUid>/, and UserSteps.stored maps the remote uri to
        // a local file that must not be empty.
        assertTrue(String.valueOf(photo).contains("/ads/" + uid + "/" + adUid + "/"));
        assertTrue(UserSteps.stored(photo).length() > 0);

        // The home's recent ads pick up the new ad.
        assertTrue(UserSteps.titles(rows(home, R.id.recent_ads_recycler_view, 4)).contains("Il barone rampante"));

        UserProfileActivity profile = UserSteps.profile(home);
        profile.findViewById(R.id.action_more_my_ads).performClick();
        MyActiveAdsActivity myAds = AppHost.followTo(profile, MyActiveAdsActivity.class);
        View row = rows(myAds, R.id.ads_recycler_view, 1).getChildAt(0);
        assertEquals("Il barone rampante", text(row, R.id.book_title));
        row.findViewById(R.id.action_edit).performClick();
        AddOrEditAdActivity edit = AppHost.followTo(myAds, AddOrEditAdActivity.class);
        // Editing has no library page, so three pages remain and general info is tab 0.
        assertEquals(3, ((ViewPager) edit.findViewById(R.id.container)).getAdapter().getCount());
        View general = page(edit, 0, SetGeneralInfoFragment.class);
        assertEquals("12.50", text(general, R.id.price_per_copy_field));
        // A price written with a decimal comma, as comma locales show and type it.
        setText(general, R.id.price_per_copy_field, "15,50");
        edit.findViewById(R.id.action_save).performClick();
        assertTrue(edit.isFinishing());
        // The comma price is read as 15.5, and the user still has one ad, so saving updated the ad
        // instead of adding one.
        assertEquals(15.5, db("sell/user-selling-ad/" + uid + "/" + adUid + "/pricePerCopy"));
        assertEquals(1, ((Map<?, ?>) db("sell/user-selling-ad/" + uid)).size());
    }

    /** A failed upload gives the add tile back; a failed download URL keeps the photo, without a crash. */
    @Test
    public void failedUploadsGiveTheAddTileBack() throws Exception {
        MainActivity home = homeWithLibraryBook();
        AddOrEditAdActivity wizard = newAd(home);
        View page = page(wizard, 3, UploadPhotosFragment.class);
        // A file stands where the storage would put the user's ad folders, so uploads fail.
        File folder = new File(wizard.getFilesDir(), "firebase-storage/ads/" + UserSteps.session(home).getUid());
        folder.getParentFile().mkdirs();
        // createNewFile must return true, so nothing stood at that path before.
        assertTrue(folder.createNewFile());
        laid(page, R.id.items_recycler_view).getChildAt(0).performClick();
        UserSteps.answer(wizard, new Intent().setData(UserSteps.image(wizard, "0")));
        // The failed upload shows the error snackbar and the list goes back to the add tile alone.
        assertEquals(wizard.getString(R.string.error_while_uploading), UserSteps.snackbarText(wizard));
        assertEquals(Collections.singletonList(Photo.ADD_PHOTO_ITEM), photos(page));

        // The upload is stored, but its file is gone by the time the download URL is asked for.
        assertTrue(folder.delete());
        laid(page, R.id.items_recycler_view).getChildAt(0).performClick();
        UserSteps.answer(wizard, new Intent().setData(UserSteps.image(wizard, "1")));
        // The second upload lands as the single folder under ads; deleting it before the download
        // URL is fetched makes that step fail.
        File[] stored = new File(wizard.getFilesDir(), "firebase-storage/ads").listFiles();
        assertEquals(1, stored.length);
        deleteAll(stored[0]);
        AppHost.waitFor(() -> photos(page).size() == 2);
        // The photo stays as a tile with no remote uri, ahead of the add tile.
        assertNull(photos(page).get(0).getRemoteUri());
        assertEquals(Photo.ADD_PHOTO_ITEM, photos(page).get(1));
    }

    @SuppressWarnings("unchecked")
    private static List<Photo> photos(View page) {
        // The adapter's current list holds the Photo items behind the tiles, the add tile
        // included.
        return ((StaticListRecyclerAdapter<Photo, ?>) laid(page, R.id.items_recycler_view).getAdapter()).getCurrentList();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        // Children are deleted first because File.delete fails on a non-empty folder; each delete
        // is asserted.
        if (children != null) for (File child : children) deleteAll(child);
        assertTrue(file.delete());
    }

    /** Saving checks the mandatory fields, then the email and phone; more than 6 photos are refused. */
    @Test
    public void incompleteAdsAndTooManyPhotos() throws Exception {
        MainActivity home = homeWithLibraryBook();
        AddOrEditAdActivity wizard = newAd(home);
        ViewPager pager = wizard.findViewById(R.id.container);
        View photos = page(wizard, 3, UploadPhotosFragment.class);
        laid(photos, R.id.items_recycler_view).getChildAt(0).performClick();
        // Seven uris in all, one from newRawUri and six added, one over the limit of 6.
        ClipData seven = ClipData.newRawUri("", Uri.fromFile(new File("/a.png")));
        for (int i = 0; i < 6; i++) {
            seven.addItem(new ClipData.Item(Uri.fromFile(new File("/b" + i + ".png"))));
        }
        Intent picked = new Intent();
        picked.setClipData(seven);
        UserSteps.answer(wizard, picked);
        assertEquals(wizard.getString(R.string.you_selected_too_many_photos), UserSteps.snackbarText(wizard));
        // Nothing is added: only the add tile remains.
        assertEquals(1, laid(photos, R.id.items_recycler_view).getChildCount());

        // With no book, price or city, saving shows the mandatory-fields message, moves to page 1
        // and marks the price as required.
        wizard.findViewById(R.id.fab).performClick();
        assertEquals(wizard.getString(R.string.fill_all_mandatory_fields), UserSteps.snackbarText(wizard));
        AppHost.waitFor(() -> pager.getCurrentItem() == 1);
        View general = page(wizard, 1, SetGeneralInfoFragment.class);
        assertEquals(wizard.getString(R.string.required), ((EditText) general.findViewById(R.id.price_per_copy_field)).getError().toString());

        // Filling price, city and book clears the mandatory check, so the next save fails only on
        // an email with no domain.
        setText(general, R.id.price_per_copy_field, "5");
        pickCity(wizard, general);
        pickLibraryBook(wizard);
        View seller = page(wizard, 2, SetSellerInfoFragment.class);
        setText(seller, R.id.seller_email_field, "anna@");
        setText(seller, R.id.seller_phone_number_field, "+39 333 1234567");
        page(wizard, 3, UploadPhotosFragment.class);
        wizard.findViewById(R.id.fab).performClick();
        assertEquals(wizard.getString(R.string.invalid_email_or_phone), UserSteps.snackbarText(wizard));
        // The wizard moves to the seller page, 2, and nothing is written under the user's ads.
        AppHost.waitFor(() -> pager.getCurrentItem() == 2);
        assertNull(db("sell/user-selling-ad/" + UserSteps.session(home).getUid()));
    }
}
