package com.drarotro.shabookam.detail;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.BookDetailActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SignInGeneralActivity;
import com.google.android.material.navigation.NavigationView;

/** A user's steps on the screens these tests share: list rows, the detail, the filter, sign-in. */
public class DetailSteps {

    /** Lays a list out as the screen would and returns its row at `position` once it shows. */
    public static View row(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        AppHost.waitFor(() -> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 1920);
            return recycler.findViewHolderForAdapterPosition(position) != null;
        });
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    public static int rows(Activity activity, int recyclerId) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /** Taps a home card's row and follows the app to the book's detail. */
    public static BookDetailActivity openBook(MainActivity home, int cardId, int position) {
        row(home, cardId, position).performClick();
        return AppHost.followTo(home, BookDetailActivity.class);
    }

    /** The toolbar's menu item, once the screen has made its menu. */
    public static MenuItem menuItem(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        AppHost.waitFor(() -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    /** Opens the toolbar's search and types `text`, as the list screens' filter takes it. */
    public static void filter(Activity activity, String text) {
        SearchView search = (SearchView) menuItem(activity, R.id.action_search).getActionView();
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        search.setQuery(text, false);
        AppHost.waitFor(() -> true);
    }

    /** Signs in from the drawer's header button with an email account (made on first sign-in). */
    public static void signIn(MainActivity home) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.toggle_login_button).performClick();
        SignInGeneralActivity signIn = AppHost.followTo(home, SignInGeneralActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("reader@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        signIn.findViewById(R.id.sign_in_button).performClick();
        AppHost.waitFor(signIn::isFinishing);
    }
}
