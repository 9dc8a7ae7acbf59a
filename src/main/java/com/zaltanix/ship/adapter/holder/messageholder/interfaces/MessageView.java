/*
 * Contract for holders that bind themselves to an inflated row view.
 */
package com.zaltanix.ship.adapter.holder.messageholder.interfaces;

import android.view.View;

/**     设置ITEM
 */
public interface MessageView {

    void setView(View view);

}
