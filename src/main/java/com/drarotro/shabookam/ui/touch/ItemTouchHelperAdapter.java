/*
 * Declares callbacks for moving an item between positions and dismissing one.
 */
package com.drarotro.shabookam.ui.touch;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int from, int to);

    void onItemDismiss(int position);

}
