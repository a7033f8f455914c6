/*
 * Holds shared UI helpers: hiding the soft keyboard, building share texts for books and selling
 * ads, opening the ad editor, and an instance filter over Filterable items. The book share path
 * picks one of two message templates from the caller's class name. Both templates end in the same
 * private share method, which appends the book's image link and opens a chooser. Every postAd
 * overload ends in the private five-argument one, which sends signed-out users to sign-in instead
 * of the editor.
 */
package com.drarotro.shabookam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SearchResultActivity;
import com.drarotro.shabookam.SignInGeneralActivity;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.Filterable;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.user.AddOrEditAdActivity;

import java.util.List;
import java.util.Locale;

/**
 * Only filter uses T; all other members are static.
 */
public class ActionCommon<T extends Filterable> {
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() == null) {
            return;
        }
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void shareBook(Book book, Context context, String callerName) {
        // Callers pass their simple class name. Only SearchResultActivity gets the template that
        // quotes the current search; every other caller gets the generic one.
        if (SearchResultActivity.class.getSimpleName().equals(callerName)) {
            shareBookFromSearchResult(book, context);
        } else {
            shareBookFromOtherActivities(book, context);
        }
    }

    private static void shareBookFromSearchResult(final Book book, final Context context) {
        String shared = context.getString(R.string.i_searched_for) + ": ";
        // The quoted search is read from BookStore's current query result rather than from the
        // book.
        String printableQuery = StringUtils.getPrintableQuery(BookStore.getInstance().getQueryResult().getComplexQuery(), context);
        String usingAPP = context.getString(R.string.using) + " " + context.getString(R.string.app_name);
        String title = book.getTitle();
        String authors = book.getPrintableAuthors();
        String link = book.getLink();
        String what = shared + " " + printableQuery + ", " + usingAPP;
        // Message order is: the search line, a blank line, "title - authors", a blank line, then
        // the link. share then adds the image link.
        String body = what + "\n\n" + title + " - " + authors;
        body += "\n\n" + link;
        share(body, book.getImgLink(), context);
    }

    private static void share(String body, String imgLink, Context ctx) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The image link always follows the body after a blank line, so the text ends with the
        // book link and then the image link.
        sendIntent.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + imgLink);
        sendIntent.setType("text/plain");
        // NEW_TASK on the chooser allows a non-activity Context to start it.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(sendIntent, ctx.getResources().getText(R.string.share))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static void shareBookFromOtherActivities(final Book book, final Context context) {
        String shared = context.getString(R.string.shared);
        String youMayBeInterested = context.getString(R.string.you_may_be_interested_in);
        String usingAPP = context.getString(R.string.using) + " " + context.getString(R.string.app_name);
        String title = book.getTitle();
        String authors = book.getPrintableAuthors();
        String link = book.getLink();
        String what = shared + " " + usingAPP;
        String body = what + "\n\n" + youMayBeInterested + "\n" + title + " - " + authors;
        body += "\n\n" + link;
        share(body, book.getImgLink(), context);
    }

    /**
     * Clears resultList, then appends each item of listToFilter whose isCompliant accepts the
     * lower-cased text, keeping their order. For example, "Harry" is passed on as "harry". The two
     * lists must be different objects, because clearing a shared list would leave nothing to scan,
     * and text must not be null.
     */
    public void filter(final List<T> listToFilter, final List<T> resultList, final String text) {
        final String query = text.toLowerCase(Locale.getDefault());
        resultList.clear();
        for (T item : listToFilter) {
            if (item.isCompliant(query)) {
                resultList.add(item);
            }
        }
    }


    public static void shareAd(Context context, SellingAd ad) {
        String title = ad.getBook().getTitle();
        String type = SellingAd.obtainType(context,ad.getAdTypeId());
        String url = ad.generateUrl();
        // The text is the ad type, a space and the title in double quotes, then a blank line and
        // the ad's URL.
        String what = type + " \""+  title +  "\"";
        String body = what + "\n\n" + url;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.share)));
    }


    /**
     * Opens the editor for an existing ad, with no book, the library shown and the default copy
     * limit.
     */
    public static void postAd(Activity activity, SellingAd ad) {
        postAd(activity, null, true, AddOrEditAdActivity.Companion.getDEFAULT_MAX_COPIES(), ad);
    }

    /**
     * Starts a new ad for a book with the default copy limit.
     */
    public static void postAd(Activity activity, Book book, boolean showMyLibrary) {
        postAd(activity, book, showMyLibrary, AddOrEditAdActivity.Companion.getDEFAULT_MAX_COPIES(), null);
    }

    public static void postAd(Activity activity, Book book, boolean showMyLibrary, int maxCopies) {
        postAd(activity, book, showMyLibrary, maxCopies, null);
    }


    private static void postAd(Activity activity, Book book, boolean showMyLibrary, int maxCopies, SellingAd ad) {
        // The cast relies on the app's Application class being Session; signed-in state is judged
        // by getCurrentUser alone.
        Session session = (Session) activity.getApplication();
        if (session.getCurrentUser() == null) {
            goToSignIn(activity);
        } else {
            Intent i = new Intent(activity, AddOrEditAdActivity.class);
            // Book and ad extras are added only when present, so the editor sees absent keys
            // rather than null values; showMyLibrary and maxCopies are always sent.
            if(book != null) {
                i.putExtra(AddOrEditAdActivity.Companion.getBOOK_EXTRA(), book);
            }
            i.putExtra(AddOrEditAdActivity.Companion.getSHOW_LIBRARY_EXTRA(), showMyLibrary);
            i.putExtra(AddOrEditAdActivity.Companion.getMAX_COPIES_EXTRA(), maxCopies);
            if(ad != null) {
                i.putExtra(AddOrEditAdActivity.Companion.getSELLING_AD_EXTRA(), ad);
            }
            activity.startActivity(i);
        }
    }

    private static void goToSignIn(Activity activity) {
        Intent i = new Intent(activity, SignInGeneralActivity.class);
        // The sign-in screen is started first, then a short toast tells the user why.
        activity.startActivity(i);
        String startSignInTxt = "Effettua il login per pubblicare gli annunci";
        Toast.makeText(activity, startSignInTxt, Toast.LENGTH_SHORT).show();
    }
}
