/*
 * Builds list rows for DbVoyagePlan items and reuses row views and their holders. getView inflates
 * or reuses a row and injects the holder's views through xUtils. It then writes the voyage name, a
 * departure-to-arrival route line, the start and end times and a status badge. The badge text and
 * background come from two parallel arrays indexed directly by the plan status. A status outside
 * those arrays falls back to an unknown label.
 */
package com.zaltanix.ship.adapter.workbench;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class VoyageManagerAdapter extends MasterListAdapter<DbVoyagePlan> {

    /**
     * Label resource ids indexed by the raw status, from 0 (ready) to 4 (reject).
     */
    private int[] status = {R.string.voyage_status_ready
            ,R.string.voyage_status_start
            ,R.string.voyage_status_execute
            ,R.string.voyage_status_complete
            ,R.string.voyage_status_reject};

    /**
     * Backgrounds pair with the labels by index: 0 and 1 use ready, 2 and 4 use in-progress, and 3
     * uses end.
     */
    private int[] statusBg = {
            R.drawable.button_voyage_state_bg_ready
            ,R.drawable.button_voyage_state_bg_ready
            ,R.drawable.button_voyage_state_bg_ing
            ,R.drawable.button_voyage_state_bg_end
            ,R.drawable.button_voyage_state_bg_ing};

    public VoyageManagerAdapter(Activity context, List<DbVoyagePlan> data) {
        super(context);
        addDataItems(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row carries its holder as a tag; if that tag is null, a new holder is injected
        // below.
        ViewHolder vh = null;
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_voyage_management
                    , null);
        }
        if(vh == null){
            vh = new ViewHolder();
            x.view().inject(vh,convertView);
        }
        DbVoyagePlan voyagePlan = getItem(position);
        vh.voyageName.setText(voyagePlan.getVoyageName());
        // The template takes two arguments, and each port that AndroidUtil.isEmpty treats as empty
        // becomes an empty string.
        vh.voyage.setText(
                String.format(
                        mContext.getString(R.string.voyage_item_line_),
                AndroidUtil.isEmpty(voyagePlan.getDeparturePort())
                        ? "" : voyagePlan.getDeparturePort(),
                AndroidUtil.isEmpty(voyagePlan.getArrivalPort())
                        ? "" : voyagePlan.getArrivalPort()));
        // Times use the month-day hour:minute format. A null time clears the view's text.
        if(voyagePlan.getStartTime() != null) {
            vh.startTime.setText(
                    DateUtil.DateToFormatStr(voyagePlan.getStartTime(),"MM-dd HH:mm"));
        } else {
            vh.startTime.setText("");
        }
        if(voyagePlan.getEndTime() != null) {
            vh.endTime.setText(
                    DateUtil.DateToFormatStr(voyagePlan.getEndTime(),"MM-dd HH:mm"));
        } else {
            vh.endTime.setText("");
        }
        // Example: status 3 shows the complete label on the end background. Status -1 or 5 shows
        // the unknown label on the in-progress background, so every row's badge is rewritten.
        if(voyagePlan.getStatus() >= 0 && voyagePlan.getStatus() < status.length){
            vh.status.setText(mContext.getString(status[voyagePlan.getStatus()]));
            // Context.getDrawable(int) exists only from API level 21.
            vh.status.setBackground(mContext.getDrawable(statusBg[voyagePlan.getStatus()]));
        }else {
            vh.status.setText(mContext.getString(R.string.voyage_status_unknown));
            vh.status.setBackground(mContext.getDrawable(R.drawable.button_voyage_state_bg_ing));
        }
        // The tag is stored on every call, so a freshly injected holder stays with its row for
        // reuse.
        convertView.setTag(vh);
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(R.id.voyage_name)
        private TextView voyageName;
        @ViewInject(R.id.voyage_line)
        private TextView voyage;
        @ViewInject(R.id.voyage_start_time)
        private TextView startTime;
        @ViewInject(R.id.voyage_end_time)
        private TextView endTime;
        @ViewInject(R.id.voyage_state)
        private TextView status;
    }
}
