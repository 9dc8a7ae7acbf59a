/*
 * Builds list rows for DbReport items and reuses row views and their holders. The constructor
 * loads the status labels from a string array and hands the data to MasterListAdapter. getView
 * inflates or reuses a row and injects the holder's views through xUtils. It then writes the name,
 * the voyage line, the report date and a coloured status label. The label and its colour come from
 * two arrays that are both indexed by the report status minus one.
 */
package com.zaltanix.ship.adapter.workbench;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReportManagerAdapter extends MasterListAdapter<DbReport> {

    private String[] status;

    /**
     * Colours pair with the status labels by index: indexes 0, 1 and 4 use the ready colour, 2
     * uses the end colour and 3 uses the in-progress colour.
     */
    private int[] colors = {R.color.state_bg_ready
            ,R.color.state_bg_ready
            ,R.color.state_bg_end
            ,R.color.state_bg_ing
            ,R.color.state_bg_ready};

    public ReportManagerAdapter(Activity context, List<DbReport> data) {
        super(context);
        status = context.getResources().getStringArray(R.array.report_manager_status);
        addDataItems(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row carries its holder as a tag; if that tag is null, a new holder is built
        // below.
        ViewHolder vh = null;
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_report_management, null);
        }
        if(vh == null){
            vh = new ViewHolder();
            x.view().inject(vh, convertView);
        }
        DbReport reportManagerVo = getItem(position);
        vh.name.setText(reportManagerVo.getName());
        // A voyage name that AndroidUtil.isEmpty treats as empty is passed to the template as an
        // empty string.
        vh.voyage.setText(
                String.format(
                        mContext.getString(R.string.report_manager_voyage)
                        ,AndroidUtil.isEmpty(reportManagerVo.getVoyageName()) ? "" : reportManagerVo.getVoyageName()));

        if(reportManagerVo.getReportTime() != null){
            vh.time.setText(DateUtil.DateToFormatStr(reportManagerVo.getReportTime(),"yyyy-MM-dd"));
        }else{
            vh.time.setText("");
        }
        // report status starts at 1
        int statusIndex = reportManagerVo.getReportStatus() - 1;
        // Example: status 3 gives index 2, so the row shows the third label in the end colour.
        // Status 0 gives index -1 and skips both the text and the colour update.
        if(statusIndex >= 0 && statusIndex < status.length){
            vh.status.setText(status[statusIndex]);
            vh.status.setTextColor(mContext.getResources().getColor(colors[statusIndex]));
        }
        // The tag is set on every call, so a row whose tag was null keeps the holder created for
        // it.
        convertView.setTag(vh);
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(R.id.name)
        private TextView name;
        @ViewInject(R.id.voyage)
        private TextView voyage;
        @ViewInject(R.id.time)
        private TextView time;
        @ViewInject(R.id.send_status)
        private TextView status;
    }
}
