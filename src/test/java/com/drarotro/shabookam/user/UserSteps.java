package com.drarotro.shabookam.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SignInGeneralActivity;
import com.drarotro.shabookam.core.Session;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

/** The user's steps that the sign-in, profile, library and ad tests share. */
class UserSteps {

    static Object db(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    static Session session(Activity activity) {
        return (Session) activity.getApplication();
    }

    static View header(MainActivity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawer's sign-in button, then the sign-in form; returns the form, finished or not. */
    static SignInGeneralActivity signIn(MainActivity home, String email, String password) {
        header(home).findViewById(R.id.toggle_login_button).performClick();
        SignInGeneralActivity signIn = AppHost.followTo(home, SignInGeneralActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        AppHost.waitFor(() -> signIn.isFinishing() || signIn.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        if (signIn.isFinishing()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        }
        return signIn;
    }

    /** Home, signed in as a new user. */
    static MainActivity homeSignedIn() throws Exception {
        MainActivity home = AppHost.home();
        signIn(home, "anna@example.com", "secret1");
        return home;
    }

    static void signOut(MainActivity home) {
        header(home).findViewById(R.id.toggle_login_button).performClick();
    }

    static UserProfileActivity profile(MainActivity home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_user_area, 0);
        return AppHost.followTo(home, UserProfileActivity.class);
    }

    /** Lays a list out on a tall screen so that its rows exist. */
    static RecyclerView laid(View parent, int id) {
        RecyclerView list = parent.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static RecyclerView rows(Activity activity, int id, int count) {
        AppHost.waitFor(() -> laid(activity.getWindow().getDecorView(), id).getChildCount() == count);
        return laid(activity.getWindow().getDecorView(), id);
    }

    /** The latest dialog's input (if given), then its positive button. */
    static void dialogOk(String input) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            DialogInputExtKt.getInputField(dialog).setText(input);
        }
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
    }

    /** Picks an entry of the latest popup menu (speed dials, the book rows' "more"). */
    static void popup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The book titles of a list's rows. */
    static java.util.List<String> titles(RecyclerView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.book_title));
        }
        return titles;
    }

    /** The text of the snackbar shown last. */
    static String snackbarText(Activity activity) {
        // A snackbar that replaces a shown one comes once the old one has left.
        View decor = activity.getWindow().getDecorView();
        AppHost.waitFor(() -> lastSnackbarText(decor, null) != null, 2_000);
        return lastSnackbarText(decor, null);
    }

    private static String lastSnackbarText(View view, String last) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                last = lastSnackbarText(((android.view.ViewGroup) view).getChildAt(i), last);
            }
        }
        return last;
    }

    static View snackbarAction(Activity activity) {
        return activity.findViewById(com.google.android.material.R.id.snackbar_action);
    }

    /** Answers the picker that `activity` started for a result with a small image file. */
    static void pickImage(Activity activity) throws Exception {
        answer(activity, new Intent().setData(image(activity, "picked")));
    }

    /** A small image file the user can pick. */
    static Uri image(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers what `activity` (or its fragment) started for a result. */
    static void answer(Activity activity, Intent result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The stored file behind a storage stand-in URL. */
    static File stored(Object url) {
        return new File(Uri.parse(String.valueOf(url)).getPath());
    }
}
