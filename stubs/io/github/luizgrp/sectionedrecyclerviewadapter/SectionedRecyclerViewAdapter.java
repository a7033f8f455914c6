// Stand-in for luizgrp's SectionedRecyclerViewAdapter (not served): a RecyclerView adapter that
// lists its sections one after another, each as its header row then its item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<StatelessSection> sections = new ArrayList<>();

    public void addSection(StatelessSection section) {
        sections.add(section);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections) {
            count += section.getContentItemsTotal() + 1;
        }
        return count;
    }

    /** The index of the section holding position[0], which becomes the row in it (0: the header). */
    private int find(int[] position) {
        int i = 0;
        while (position[0] > sections.get(i).getContentItemsTotal()) {
            position[0] -= sections.get(i++).getContentItemsTotal() + 1;
        }
        return i;
    }

    /** 2 * section index for a header row, + 1 for an item row. */
    @Override
    public int getItemViewType(int position) {
        int[] row = {position};
        return 2 * find(row) + (row[0] == 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StatelessSection section = sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext()).inflate(header
                ? section.parameters.headerResourceId : section.parameters.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] row = {position};
        StatelessSection section = sections.get(find(row));
        if (row[0] == 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, row[0] - 1);
        }
    }
}
