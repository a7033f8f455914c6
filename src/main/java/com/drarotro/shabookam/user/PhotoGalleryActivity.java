/*
 * Shows a swipeable full-screen gallery of the Photo list passed in the launching intent, with an
 * "n /total" counter and an optional toolbar title. onCreate reads the extras and fills the pager
 * and the counter, and the page listener keeps currentPosition in step with the visible page. Both
 * Back and the toolbar Up button hand currentPosition back to the caller as an activity result, so
 * the caller can return to the last photo viewed.
 */
package com.drarotro.shabookam.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.model.Photo;
import com.drarotro.shabookam.ui.adapter.PhotoGalleryAdapter;

import java.util.ArrayList;

public class PhotoGalleryActivity extends AppCompatActivity {

    public static final String TITLE_EXTRA = "TITLE_EXTRA";

    /**
     * Index of the page on screen. It is set from START_POSITION_EXTRA, then by each page
     * selection, and is returned under EXIT_POSITION_EXTRA.
     */
    private int currentPosition;

    /**
     * Photo count used in the counter text; it stays 0 when no list extra was passed.
     */
    private int imgUrlSize;

    private TextView photoNumberIndicatorView;

    public static final String IMG_URL_LIST_EXTRA = "IMG_URL_LIST_EXTRA";

    public static final String START_POSITION_EXTRA = "START_POSITION_EXTRA";

    public static final String EXIT_POSITION_EXTRA = "EXIT_POSITION_EXTRA";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra(TITLE_EXTRA);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
        ViewPager pager = findViewById(R.id.photo_gallery_pager);
        ArrayList<Photo> imgUrlList = (ArrayList<Photo>) getIntent().getSerializableExtra(IMG_URL_LIST_EXTRA);
        View photoNumberIndicatorCard = findViewById(R.id.photo_number_indicator_card);
        photoNumberIndicatorView = findViewById(R.id.photo_number_indicator_view);
        if (imgUrlList != null) {
            imgUrlSize = imgUrlList.size();
            // A single photo needs no counter, so its card is hidden; otherwise the counter starts
            // on the first page.
            if (imgUrlSize == 1) {
                photoNumberIndicatorCard.setVisibility(View.GONE);
            } else {
                String indicator = "1 /" + imgUrlList.size();
                photoNumberIndicatorView.setText(indicator);
            }
        }
        pager.setAdapter(new PhotoGalleryAdapter(this, imgUrlList, R.layout.item_gallery_photo_fullscreen));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages are zero-based, so selecting index 2 of 5 photos shows "3 /5".
                String indicator = (position + 1) + " /" + imgUrlSize;
                photoNumberIndicatorView.setText(indicator);
                // Setting position to currentPosition
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Set the start position passed by the caller
        currentPosition = getIntent().getIntExtra(START_POSITION_EXTRA, 0);
        // The listener is registered before this call, so a start position other than page 0 is
        // reported through onPageSelected and the counter shows it. With position 0 no page change
        // happens and the "1 /" text set above stays.
        pager.setCurrentItem(currentPosition);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // Back also returns the viewed position with RESULT_OK, so leaving either way gives the
        // caller the same result.
        result.putExtra(EXIT_POSITION_EXTRA, currentPosition);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            Intent result = new Intent();
            result.putExtra(EXIT_POSITION_EXTRA, currentPosition);
            setResult(RESULT_OK, result);
            // On API 21 and later, finishAfterTransition lets a running activity transition play
            // in reverse before closing; older releases simply finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
            consumed = true;
        }
        // Any other menu item is reported as not handled.
        return consumed;
    }
}
