/*
 * Callback that receives the list of checked item positions.
 */
package com.zaltanix.ship.callback;

import java.util.List;

public interface OnItemCheckListener {
    void getCount(List<Integer> positions);
}
