/*
 * Builds a three-tab pager whose content kind, books or quotes, comes from the intent. The first
 * tab holds a live fragment chosen by that kind. The other two each hold a StaticStatsFragment
 * told its period. Every page receives the kind in its arguments. The page named by the
 * starting-page extra is selected after the tabs are bound, and only that page receives the
 * start-position extra.
 */
package com.drarotro.shabookam;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarotro.shabookam.fragment.LiveBookClickFragment;
import com.drarotro.shabookam.fragment.LiveQueryHitFragment;
import com.drarotro.shabookam.fragment.StaticStatsFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * Charts of books (ADAPTER_TYPE_EXTRA 0) or quotes (1): live clicks or hits, this month's and the
 * all-time ranking, one page each, starting on STARTING_PAGE_EXTRA at START_POSITION_EXTRA.
 */
public class InstaChartsActivity extends InstabookActivity {

    /**
     * Tab titles by page index. Its length is the page count, so the order must match getItem's
     * positions 0 live, 1 month and 2 all time.
     */
    private static final int[] PAGE_TITLES = {R.string.charts_live, R.string.charts_month, R.string.charts_all};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta_charts);

        final int adapterType = getIntent().getIntExtra("ADAPTER_TYPE_EXTRA", 0);
        final int startingPage = getIntent().getIntExtra("STARTING_PAGE_EXTRA", 0);
        // This is -1 when the caller gives no position.
        final int startPosition = getIntent().getIntExtra("START_POSITION_EXTRA", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(adapterType == 1 ? R.string.charts_quotes : R.string.charts_books);
        }

        ViewPager viewPager = findViewById(R.id.viewpager);
        // With this behaviour only the page on screen is resumed; the others go no further than
        // started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                Bundle arguments = new Bundle();
                arguments.putInt("ADAPTER_TYPE_EXTRA", adapterType);
                // For example, with startingPage 1 and startPosition 5, only the month page's
                // arguments carry 5. The live and all-time pages get no position at all.
                if (position == startingPage) {
                    arguments.putInt("START_POSITION_EXTRA", startPosition);
                }
                if (position == 0) {
                    // Any adapterType other than 1 gets the book-click fragment, matching the
                    // title chosen above.
                    fragment = adapterType == 1 ? new LiveQueryHitFragment() : new LiveBookClickFragment();
                } else {
                    fragment = new StaticStatsFragment();
                    // getCount allows only positions 1 and 2 here, so any position other than 1
                    // gets the all-time period.
                    arguments.putInt(StaticStatsFragment.FIREBASE_PERIOD_TYPE,
                            position == 1 ? StaticStatsFragment.FIREBASE_PERIOD_MONTH : StaticStatsFragment.FIREBASE_PERIOD_ALL);
                }
                fragment.setArguments(arguments);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // Selecting the page after setupWithViewPager keeps the tab strip and the pager on the
        // same page.
        viewPager.setCurrentItem(startingPage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
