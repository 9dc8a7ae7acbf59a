/*
 * Base RecyclerView holder that binds a subclass's ButterKnife-annotated views to the item view
 * when it is constructed.
 */
package com.zaltanix.ship.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
