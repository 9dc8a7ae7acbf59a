/*
 * Holds a layout inflater built from the given context and an optional item-click listener; as
 * written it returns no holder and reports zero items. Its ViewHolder connects each item view's
 * click to that listener and passes the item's adapter position.
 */
package com.zaltanix.ship.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltanix.ship.callback.OnItemClickListener;

public class BaseAdapter extends RecyclerView.Adapter<BaseAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;
    private Context context;

    private OnItemClickListener onItemClickListener;
    public BaseAdapter(Context context){
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * 自定义的item的点击事件的接口
     */

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }


    class ViewHolder extends BaseViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
            // The listener field is read when the click happens rather than when the holder is
            // built, so a listener set later still applies.
            itemView.setOnClickListener(v -> onItemClickListener.onItemClick(getAdapterPosition()));
        }
    }
}
