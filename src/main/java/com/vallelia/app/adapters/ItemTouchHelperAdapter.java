/*
 * Callbacks for moving a list item or dismissing one.
 */
package com.vallelia.app.adapters;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
