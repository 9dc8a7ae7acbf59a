package com.zaltanix.ship.adapter.voyageplan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.report.VoyagePlan;
import com.zaltanix.ship.util.AndroidUtil;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class VoyageHistoryAdapter extends MasterListAdapter<VoyagePlan> {

    public VoyageHistoryAdapter(Activity context, List<VoyagePlan> data) {
        super(context);
        addDataItems(data);

    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        ViewHolder holder;
        if (v == null) {
            v = View.inflate(mContext, R.layout.item_voyage_history, null);
        }
        // Takes the holder stored in the view's tag, or injects a new one when the tag is empty.
        holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            x.view().inject(holder, v);
        }

        VoyagePlan voyagePlan = getItem(i);

        // Whenever isNotEmpty is false for a field, an empty string goes into the template, so
        // String.format shows a blank instead of printing "null".
        holder.voyageHistoryTitle.setText(String.format(mContext.getString(R.string.text_voyage_item_voyage_name__),
                AndroidUtil.isNotEmpty(voyagePlan.getVoyageName()) ? voyagePlan.getVoyageName() : ""));
        holder.voyageHistoryRoute.setText(String.format(mContext.getString(R.string.text_voyage_item_route_),
                AndroidUtil.isNotEmpty(voyagePlan.getRoute()) ? voyagePlan.getRoute() : ""));
        holder.voyageHistoryDistance.setText(String.format(mContext.getString(R.string.text_voyage_item_distance_),
                AndroidUtil.isNotEmpty(voyagePlan.getTotalDistance()) ? voyagePlan.getTotalDistance() : ""));
        holder.voyageHistoryTime.setText(String.format(mContext.getString(R.string.text_voyage_item_time_),
                AndroidUtil.isNotEmpty(voyagePlan.getTotalTime()) ? voyagePlan.getTotalTime() : ""));
        holder.voyageHistoryCargo.setText(String.format(mContext.getString(R.string.text_voyage_item_things_),
                AndroidUtil.isNotEmpty(voyagePlan.getCargoType()) ? voyagePlan.getCargoType() : ""));
        holder.voyageHistoryOwner.setText(String.format(mContext.getString(R.string.text_voyage_item_owner_),
                AndroidUtil.isNotEmpty(voyagePlan.getOwner()) ? voyagePlan.getOwner() : ""));

        return v;
    }

    /**
     * Static holder whose six fields xUtils fills from the matching view ids.
     */
    static class ViewHolder {
        @ViewInject(R.id.voyage_history_title)
        TextView voyageHistoryTitle;
        @ViewInject(R.id.voyage_history_route)
        TextView voyageHistoryRoute;
        @ViewInject(R.id.voyage_history_distance)
        TextView voyageHistoryDistance;
        @ViewInject(R.id.voyage_history_time)
        TextView voyageHistoryTime;
        @ViewInject(R.id.voyage_history_cargo)
        TextView voyageHistoryCargo;
        @ViewInject(R.id.voyage_history_owner)
        TextView voyageHistoryOwner;
    }
}
