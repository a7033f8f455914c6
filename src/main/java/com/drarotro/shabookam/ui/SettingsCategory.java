/*
 * Groups settings rows under one header for a sectioned RecyclerView adapter, using the entry and
 * header layouts set in the constructor. The adapter asks for the item count, creates holders from
 * the inflated views, binds each row to the SettingsEntry at its position in this section, and
 * binds the header to the title.
 */
package com.drarotro.shabookam.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.ui.viewholder.SettingsHeaderViewHolder;
import com.drarotro.shabookam.ui.viewholder.SettingsItemViewHolder;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class SettingsCategory extends StatelessSection {
    private String title;
    private List<SettingsEntry> children;
    private Context context;

    public SettingsCategory(Context context) {
        super(SectionParameters.builder()
                .itemResourceId(R.layout.settings_entry_layout)
                .headerResourceId(R.layout.settings_header_layout)
                .build());
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<SettingsEntry> getChildren() {
        return children;
    }

    public void setChildren(List<SettingsEntry> children) {
        this.children = children;
    }

    @Override
    public int getContentItemsTotal() {
        // children must be set before the adapter counts items; a null list throws
        // NullPointerException here.
        return children.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new SettingsItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // pos counts within this section, so 0 is the first child under this header.
        SettingsEntry settingsEntry = children.get(pos);
        SettingsItemViewHolder itemHolder = (SettingsItemViewHolder) viewHolder;
        itemHolder.bindToModel(context, settingsEntry);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SettingsHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
        SettingsHeaderViewHolder headerHolder = (SettingsHeaderViewHolder) viewHolder;
        headerHolder.bindToModel(title);
    }

}
