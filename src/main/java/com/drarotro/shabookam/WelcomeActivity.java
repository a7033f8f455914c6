/*
 * Shows a swipeable set of welcome pages with a dot indicator until the user presses the welcome
 * button. That press clears the preference flag, so this launch and every later one go straight on
 * to the splash screen, and this activity finishes. Before that, it registers a notification
 * channel on Android 8 and above and initializes ads. The pager adapter builds one fragment per
 * entry of two parallel resource arrays, titles and icons, and passes each fragment its position,
 * title and icon id in an arguments bundle. The first page also offers a country chooser that
 * saves the picked country code and flag to preferences, and points a tutorial overlay at it.
 */
package com.drarotro.shabookam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.ui.tutorial.TutoShowcase;
import com.google.android.gms.ads.MobileAds;
import com.mukesh.countrypicker.CountryPicker;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

/**
 * Welcome Activity for application
 *
 */

public class WelcomeActivity extends InstabookActivity {

    /**
     * On Create method of Welcome Activity; the welcome pages are shown until the user dismisses them
     * @param savedInstanceState -> {@link Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        //Create Notification Channel for Android >= 8
        createNotificationChannel();

        //Initialize ADMob
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // The flag is read on each creation. When it is false, the layout is still set, but the
        // activity leaves at once through startSplash.
        if (preferencesManager.isShowWelcomePage()) {
            SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            ViewPager viewPager = findViewById(R.id.container);
            viewPager.setAdapter(sectionsPagerAdapter);
            WormDotsIndicator dotsIndicator = findViewById(R.id.indicator);
            dotsIndicator.setViewPager(viewPager);

            Button button = findViewById(R.id.welcomeButton);
            button.setOnClickListener(view -> {
                // The flag is cleared before leaving, so the next launch skips the welcome pages.
                preferencesManager.setShowWelcomePage(false);
                startSplash();
            });
        } else startSplash();
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26 (O), so older versions skip this step. The
        // method runs on every creation, and registering the same id again does not create a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "com.drarotro.shabookam";
            String name = "Instabook Notification Channel";
            String description = "Instabook Notification Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * finish() removes this activity from the back stack, so pressing back on the splash screen
     * does not return to the welcome pages.
     */
    private void startSplash() {
        Intent splash = new Intent(this, SplashScreenActivity.class);
        startActivity(splash);
        this.finish();
    }

    /**
     * Local Class SectionPagerAdapter extending FragmentPagerAdapter
     *
     */

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Its length sets the page count. iconIds is read at the same position, so the icon array
         * must be at least as long as the titles array, or getItem throws
         * ArrayIndexOutOfBoundsException.
         */
        private String[] titles;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            titles = getResources().getStringArray(R.array.welcome_page_title);
            // A TypedArray is needed to read drawable references out of an array resource.
            // getResourceId yields -1 for an entry that is not a resource. recycle() returns the
            // TypedArray once the ids have been copied into plain ints.
            TypedArray ta = getResources().obtainTypedArray(R.array.welcome_page_icons);
            iconIds = new int[ta.length()];
            for (int i = 0; i < iconIds.length; i++)
                iconIds[i] = ta.getResourceId(i, -1);
            ta.recycle();
        }

        private int[] iconIds;

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position, titles[position], iconIds[position]);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String FRAGMENT_POSITION = "welcome_fragment_position";
        private static final String FRAGMENT_TITLE = "welcome_fragment_title";
        private static final String FRAGMENT_ICON_ID = "welcome_fragment_icon_id";

        private SharedPreferencesManager preferencesManager;

        /**
         * Values go into the arguments bundle rather than fields, because the framework recreates
         * fragments through the no-argument constructor and restores only the arguments.
         */
        public static PlaceholderFragment newInstance(int position, String title, int iconId) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(FRAGMENT_POSITION, position);
            bundle.putString(FRAGMENT_TITLE, title);
            bundle.putInt(FRAGMENT_ICON_ID, iconId);
            fragment.setArguments(bundle);
            return fragment;
        }

        public PlaceholderFragment() {
            preferencesManager = SharedPreferencesManager.getInstance(getActivity());
        }

        private static final String TUTORIAL_KEY = "welcome_tutorial";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
            TextView textView = rootView.findViewById(R.id.welcomeDescription);
            ImageView imageView = rootView.findViewById(R.id.welcomeIcon);
            View additional = rootView.findViewById(R.id.welcome_additional);
            Bundle arguments = getArguments();
            // Only page 0 shows the extra country row. Other pages, and a fragment without
            // arguments, hide it.
            if (arguments != null && arguments.getInt(FRAGMENT_POSITION) == 0) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    TextView additionalText = additional.findViewById(R.id.welcome_additional_text);
                    ImageView additionalIcon = additional.findViewById(R.id.welcome_additional_icon);
                    additionalText.setText(R.string.settings_choose_country);
                    // The stored flag id may not name a drawable; a NotFoundException is
                    // swallowed, and the icon keeps its layout default.
                    try {
                        additionalIcon.setImageResource(preferencesManager.getCurrentCountryFlag());
                    } catch (Resources.NotFoundException ignored) {
                    }
                    additional.setOnClickListener(v -> new CountryPicker.Builder().with(activity)
                            .listener(country -> {
                                additionalIcon.setImageResource(country.getFlag());
                                preferencesManager.setCurrentCountry(country.getCode());
                                preferencesManager.setCurrentCountryFlag(country.getFlag());
                            }).build().showBottomSheet(activity));

                    // Outlines the country row with a bordered rounded rectangle over the
                    // tutorial_welcome_page layout; TUTORIAL_KEY is the key given to showOnce.
                    TutoShowcase.from(activity)
                            .setContentView(R.layout.tutorial_welcome_page)
                            .on(additional)
                            .addRoundRect()
                            .withBorder()
                            .showOnce(TUTORIAL_KEY);
                }
            } else additional.setVisibility(View.GONE);
            // The title and icon are set on every page, the first included, from the values the
            // adapter put in the bundle.
            if (arguments != null) {
                textView.setText(arguments.getString(FRAGMENT_TITLE));
                imageView.setImageResource(arguments.getInt(FRAGMENT_ICON_ID));
            }
            return rootView;
        }
    }
}
