/*
 * Handles taps and switch changes on settings rows, choosing the action by the row id given at
 * construction, so one instance serves one row. Taps open the country picker, the purchase screen,
 * color palettes, web pages or a bug report dialog. Country and color choices go through
 * ThemeSwitcher, which saves the colors and finishes or restarts activities. Tapping a switch row
 * only flips its switch; the work for those rows happens in onCheckedChanged after a delay. The
 * object also serves as a dialog button listener whose positive button clears the cache and the
 * chart and news lists held by BookStore.
 */
package com.drarotro.shabookam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.drarotro.shabookam.InAppPurchasesActivity;
import com.drarotro.shabookam.InternalBrowserActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.BugReportManager;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.ui.viewholder.SettingsItemViewHolder;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;
import com.thebluealliance.spectrum.SpectrumDialog;

public class OnSettingsEntryClickListener implements View.OnClickListener, DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Activity activity;
    /**
     * Row identifier compared against the SettingsItemViewHolder constants; it picks the branch in
     * every callback of this object.
     */
    private int id;
    private SharedPreferencesManager preferencesManager;
    private Session session;
    private CacheManager cacheManager;

    public OnSettingsEntryClickListener(Activity activity, int id) {
        this.id = id;
        this.activity = activity;
        // The application object is cast to Session, so the app must use Session as its
        // Application class or this cast throws ClassCastException.
        this.session = (Session) activity.getApplication();
        cacheManager = CacheManager.getInstance(activity);
        preferencesManager = SharedPreferencesManager.getInstance(activity);
    }

    public void onClick(View view) {
        switch (id) {
            case SettingsItemViewHolder.CHOOSE_COUNTRY:
                // The bottom sheet needs an AppCompatActivity, so with a plain Activity this tap
                // does nothing.
                if (activity instanceof AppCompatActivity) {
                    AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                    CountryPicker.Builder builder = new CountryPicker.Builder().with(activity).listener(new OnCountryPickerListener() {
                        @Override
                        public void onSelectCountry(Country country) {
                            Log.d("INFOCAT_INSTABOOK", "country code: " + country.getCode());
                            ((ImageView) view.findViewById(R.id.icon)).setImageResource(country.getFlag());
                            String previousLanguageTopic = StringUtils.getDefaultLanguage();
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(previousLanguageTopic);
                            preferencesManager.setCurrentCountry(country.getCode());
                            preferencesManager.setCurrentCountryFlag(country.getFlag());
                            // The cached chart, news, favorites, recent queries and daily quote
                            // are dropped and the in-memory book list is cleared, so no data
                            // loaded under the previous country is reused.
                            cacheManager.invalidateChart();
                            cacheManager.invalidateNews();
                            cacheManager.invalidateFavoriteBooks();
                            cacheManager.invalidateRecentQueries();
                            cacheManager.invalidateDailyQuote();

                            BookStore.getInstance().getBooks().clear();

                            // The colors passed in are the saved ones, so the theme stays the
                            // same; passing true makes ThemeSwitcher finish this activity without
                            // restarting it and relaunch only the remembered main activity, if
                            // there is one.
                            ThemeSwitcher.getInstance(activity).changeToTheme(preferencesManager.getColorPrimary(), preferencesManager.getColorAccent(), true);
                        }
                    });
                    CountryPicker picker = builder.build();
                    picker.showBottomSheet(appCompatActivity); // Show bottom sheet
                }
                break;
            case SettingsItemViewHolder.MANAGE_LICENSE:
                // premium
                Intent i = new Intent(activity, InAppPurchasesActivity.class);
                ActivityCompat.startActivity(activity, i, null);
                break;
            case SettingsItemViewHolder.ADVERTISEMENTS:
                // disable ads
                SwitchCompat switchButton = view.findViewById(R.id.switchButton);
                // Flipping the switch hands the decision to onCheckedChanged, which opens the
                // purchase screen.
                switchButton.toggle();
                break;
            case SettingsItemViewHolder.PRIMARY_COLOR:
                // Free users are sent to the purchase screen with a notice; premium or theme
                // licence holders get the palette. If none of the three checks passes, the tap
                // does nothing.
                if (session.hasLicenseFREE()) {
                    ActivityCompat.startActivity(activity, new Intent(activity, InAppPurchasesActivity.class), null);
                    Toast.makeText(activity, R.string.premium_only, Toast.LENGTH_LONG).show();
                } else if (session.hasLicensePREMIUM() || session.hasLicenseTHEME()) {
                    // The palette starts on the saved primary and closes on selection; the chosen
                    // primary is paired with the saved accent, because ThemeSwitcher has styles
                    // only for the pairs it maps.
                    new SpectrumDialog.Builder(activity).setColors(R.array.theme_primary_colors).setSelectedColor(preferencesManager.getColorPrimary()).setDismissOnColorSelected(true).setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {

                        @Override public void onColorSelected(boolean positiveResult, int color) {
                            if (positiveResult) {
                                ThemeSwitcher.getInstance(activity).changeToTheme(color, preferencesManager.getColorAccent());
                            }
                        }
                    }).build().show(((AppCompatActivity) activity).getSupportFragmentManager(), "accent color dialog");
                }

                break;
            case SettingsItemViewHolder.SECONDARY_COLOR:
                if (session.hasLicenseFREE()) {
                    ActivityCompat.startActivity(activity, new Intent(activity, InAppPurchasesActivity.class), null);
                    Toast.makeText(activity, R.string.premium_only, Toast.LENGTH_LONG).show();
                } else if (session.hasLicensePREMIUM() || session.hasLicenseTHEME()) {

                    // Same as the primary branch, but it shows the accent palette and keeps the
                    // saved primary.
                    new SpectrumDialog.Builder(activity).setColors(R.array.theme_accent_colors).setSelectedColor(preferencesManager.getColorAccent()).setDismissOnColorSelected(true).setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {

                        @Override public void onColorSelected(boolean positiveResult, int color) {
                            if (positiveResult) {
                                ThemeSwitcher.getInstance(activity).changeToTheme(preferencesManager.getColorPrimary(), color);
                            }
                        }
                    }).build().show(((AppCompatActivity) activity).getSupportFragmentManager(), "accent color dialog");
                }
                break;
            case SettingsItemViewHolder.READ_PRIVACY:
                // A null package name makes openWebPage send both legal pages to the in-app
                // browser.
                Intent privacyIntent = openWebPage("http://www.sample-books.example/privacypolicy.htm", "http://www.sample-books.example/privacypolicy.htm", null);
                activity.startActivity(privacyIntent);
                break;
            case SettingsItemViewHolder.READ_TERMS_AND_CONDITIONS:
                Intent conditionsIntent = openWebPage("http://www.sample-books.example/termini-e-condizioni.html", "http://www.sample-books.example/termini-e-condizioni.html", null);
                activity.startActivity(conditionsIntent);
                break;
            case SettingsItemViewHolder.FOLLOW_ON_FACEBOOK:
                // Each social link uses the app deep link when that package is installed and the
                // web address otherwise.
                Intent fbIntent = openWebPage("https://www.facebook.com/samplebooksapp", "fb://page/PAGE_ID_PLACEHOLDER", "com.facebook.katana");
                activity.startActivity(fbIntent);
                break;
            case SettingsItemViewHolder.FOLLOW_ON_TWITTER:
                Intent twIntent = openWebPage("https://twitter.com/Samplebooks_app", "twitter://user?user_id=USER_ID_PLACEHOLDER", "com.twitter.android");
                activity.startActivity(twIntent);
                break;
            case SettingsItemViewHolder.FOLLOW_ON_INSTAGRAM:
                Intent igIntent = openWebPage("https://www.instagram.com/samplebooks.app/", "http://instagram.com/_u/samplebooks.app/", "com.instagram.android");
                activity.startActivity(igIntent);
                break;
            case SettingsItemViewHolder.SHAKE:
                // enable shake to navigate between pages
                SwitchCompat shakeSwitch = view.findViewById(R.id.switchButton);
                // Flipping the switch lets onCheckedChanged store the shake preference.
                shakeSwitch.toggle();
                break;
            case SettingsItemViewHolder.REPORT_BUG:
                // dialog segnalazione bug
                createBugDialog();
                break;
            default:
                // A row whose id matches no case only shows a toast with that id.
                Toast.makeText(activity, "Clicked on " + id + " item", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Kept in a field because the button listeners below are created before the dialog exists and
     * read it only when clicked.
     */
    private Dialog bugDialog;

    /**
     * Builds and shows the bug report dialog, with a screen spinner, a description box and send
     * and cancel buttons. If no inflater service is returned, nothing is shown.
     */
    private void createBugDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogLayout = inflater.inflate(R.layout.dialog_point_out_a_bug, null);
            final EditText descrizioneET = dialogLayout.findViewById(R.id.descrizioneET);
            final Spinner schermateSpinner = dialogLayout.findViewById(R.id.schermateSpinner);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
            // The spinner entries come from the schermate string array, in array order.
            for (String str: activity.getResources().getStringArray(R.array.schermate)) {
                adapter.add(str);
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            schermateSpinner.setAdapter(adapter);

            Button segnalaButton = dialogLayout.findViewById(R.id.segnalaButton);
            segnalaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String schermata = (String)schermateSpinner.getSelectedItem();
                    String descrizione = descrizioneET.getText().toString();
                    // On success a thank-you toast appears and the dialog closes. Any exception is
                    // logged and shown as an error toast, and the dialog stays open with its
                    // input.
                    try {
                        BugReportManager.writeReport(schermata, descrizione);
                        Toast.makeText(activity, activity.getString(R.string.grazie_tua_segnalazione), Toast.LENGTH_LONG).show();
                        bugDialog.dismiss();
                    }
                    catch (Exception ex) {
                        Log.e("writeReport", activity.getString(R.string.reporting_bug_error));
                        Toast.makeText(activity, activity.getString(R.string.reporting_bug_error), Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button annullaButton = dialogLayout.findViewById(R.id.annullaButton);
            annullaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bugDialog.dismiss();
                }
            });

            alertDialog.setView(dialogLayout);

            // The dialog is created and stored before it is shown, so either button's dismiss()
            // always has a dialog to close.
            bugDialog = alertDialog.create();
            bugDialog.show();
        }
    }

    /**
     * Builds a view intent for a page. With a package name, the mobile URI is used if
     * PackageManager knows the package and the web URL otherwise. Without one, the URL goes to
     * InternalBrowserActivity under the "book url" extra. Example: READ_PRIVACY passes null and
     * opens the internal browser.
     */
    private Intent openWebPage(String url, String mobileUrl, String packageName) {
        Intent result;
        if (packageName != null) {
            Uri uri;
            try {
                // throws if the app is not installed
                activity.getPackageManager().getPackageInfo(packageName, 0);
                uri = Uri.parse(mobileUrl);
                result = new Intent(Intent.ACTION_VIEW, uri);
            } catch (Exception e) {
                uri = Uri.parse(url);
                result = new Intent(Intent.ACTION_VIEW, uri);
            }
        } else {
            result = new Intent(activity, InternalBrowserActivity.class);
            result.putExtra("book url", url);
        }

        return result;
    }

    private Intent openPlayStorePage() {
        String appPackageName = activity.getPackageName();
        try {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        } catch (ActivityNotFoundException anfe) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }
   }

    /**
     * Dialog button callback: only the positive button acts, clearing CacheManager and the chart
     * and news lists; any other button leaves everything as is.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            cacheManager.clear();
            BookStore.getInstance().getChart().clear();
            BookStore.getInstance().getNews().clear();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // Both branches delay their work by posting a Runnable to a new Handler.
        if (id == SettingsItemViewHolder.ADVERTISEMENTS) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the delay the switch is set to checked whether the change turned it on
                    // or off; only a change to on also opens the purchase screen with a hint.
                    compoundButton.setChecked(true);
                    if (isChecked) {
                        // disable adv
                        Intent i = new Intent(activity, InAppPurchasesActivity.class);
                        ActivityCompat.startActivity(activity, i, null);
                        Toast.makeText(activity, R.string.to_disable_ads, Toast.LENGTH_LONG).show();
                    }
                }
            }, Constants.DEFAULT_DELAY_ADS_SWITCH);
        } else if (id == SettingsItemViewHolder.SHAKE) {
            // shake page
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Copies the new state into the switch and the shake preference; only enabling
                    // shows the hint toast.
                    if (isChecked) {
                        compoundButton.setChecked(true);
                        preferencesManager.setEnableShake(true);
                        Toast.makeText(activity, R.string.shake_page, Toast.LENGTH_LONG).show();
                    }
                    else {
                        compoundButton.setChecked(false);
                        preferencesManager.setEnableShake(false);
                    }
                }
            }, 200);
        }
    }
}
