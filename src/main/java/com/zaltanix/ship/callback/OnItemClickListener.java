/*
 * Callback that receives the position of a clicked item.
 */
package com.zaltanix.ship.callback;

public interface OnItemClickListener {
    void onItemClick(int position);
}
