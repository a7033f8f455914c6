/*
 * Builds the settings screen from three string arrays: section titles, row titles and row
 * descriptions. Rows are cut into sections by fixed position ranges. Each row becomes a
 * SettingsEntry carrying its title, description, layout name and absolute position. Each section
 * becomes a SettingsCategory added to one SectionedRecyclerViewAdapter. The clear-cache menu item
 * asks for confirmation in a dialog before anything else happens.
 */
package com.drarotro.shabookam;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.ui.OnSettingsEntryClickListener;
import com.drarotro.shabookam.ui.SettingsCategory;
import com.drarotro.shabookam.ui.SettingsEntry;

import java.util.ArrayList;
import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * The settings list: sections of rows whose positions (0 country ... 11 bug report) are the ids
 * that OnSettingsEntryClickListener and SettingsItemViewHolder act on; the menu clears the cache.
 */
public class SettingsActivity extends InstabookActivity {

    /** Row layouts by position, and the first position of each section. */
    private static final int[] ROW_LAYOUTS = {R.string.settings_icon_layout, R.string.settings_plain_layout,
            R.string.settings_switch_layout, R.string.settings_color_layout, R.string.settings_color_layout,
            R.string.settings_plain_layout, R.string.settings_plain_layout, R.string.settings_icon_layout,
            R.string.settings_icon_layout, R.string.settings_icon_layout, R.string.settings_switch_layout,
            R.string.settings_plain_layout};
    /**
     * Section s holds positions SECTION_STARTS[s] up to, but not including, SECTION_STARTS[s + 1].
     * That gives 0-2, 3-4, 5-6, 7-9 and 10-11, and the last value 12 equals ROW_LAYOUTS.length. So
     * settings_sections may have at most five titles, and the title and description arrays need at
     * least twelve entries each.
     */
    private static final int[] SECTION_STARTS = {0, 3, 5, 7, 10, 12};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String[] sectionTitles = getResources().getStringArray(R.array.settings_sections);
        String[] titles = getResources().getStringArray(R.array.settings_titles);
        String[] descriptions = getResources().getStringArray(R.array.settings_descriptions);
        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        for (int s = 0; s < sectionTitles.length; s++) {
            List<SettingsEntry> entries = new ArrayList<>();
            // For example, section 1 yields positions 3 and 4, both with the color layout.
            for (int position = SECTION_STARTS[s]; position < SECTION_STARTS[s + 1]; position++) {
                SettingsEntry entry = new SettingsEntry();
                entry.title = titles[position];
                entry.description = descriptions[position];
                // The entry keeps the resolved layout string, not the resource id.
                entry.layout = getString(ROW_LAYOUTS[position]);
                // The position counts across all sections, not within this one, so row 0 of
                // section 1 is 3.
                entry.absolutePosition = position;
                entries.add(entry);
            }
            SettingsCategory category = new SettingsCategory(this);
            category.setTitle(sectionTitles[s]);
            category.setChildren(entries);
            adapter.addSection(category);
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_clear_cache) {
            // One listener serves both OK and Cancel. It is built with -1 rather than a row
            // position from 0 to 11.
            OnSettingsEntryClickListener listener = new OnSettingsEntryClickListener(this, -1);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.clear_cache_question)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
