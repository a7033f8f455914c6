/*
 * Holds a settings list header whose only content is a title text set by bindToModel.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.R;

public class SettingsHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView titleET;

    public SettingsHeaderViewHolder(View itemView) {
        super(itemView);

        titleET = itemView.findViewById(R.id.title_edit_text);
    }

    /**
     * Each bind replaces the title shown.
     */
    public void bindToModel(String title) {
        titleET.setText(title);
    }
}
