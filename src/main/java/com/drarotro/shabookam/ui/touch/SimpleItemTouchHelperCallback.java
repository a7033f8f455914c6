/*
 * Connects ItemTouchHelper gestures to an ItemTouchHelperAdapter, reporting each swiped row's
 * adapter position to it.
 */
package com.drarotro.shabookam.ui.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swiping a row left or right removes it through the adapter's onItemDismiss. Rows are not dragged.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private ItemTouchHelperAdapter adapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero drag flags turn dragging off; START and END follow the layout direction, so both
        // horizontal swipes count in right-to-left layouts too.
        return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored: either way the row is dismissed.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
