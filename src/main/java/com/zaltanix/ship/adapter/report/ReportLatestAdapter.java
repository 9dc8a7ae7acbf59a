/*
 * Shows each DynamicReport as a single text line built from its time (yyyy-MM-dd HH:mm), a report
 * type label and a send-status label. Rows reuse the recycled view and keep an injected ViewHolder
 * in its tag.
 */
package com.zaltanix.ship.adapter.report;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.report.DynamicReport;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.Utils;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReportLatestAdapter extends MasterListAdapter<DynamicReport> {

    public ReportLatestAdapter(Activity activity) {
        super(activity);
    }

    public ReportLatestAdapter(Activity activity, List<DynamicReport> objects) {
        super(activity);
        addDataItems(objects);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_latest_report, null);
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, view);
        }

        DynamicReport report = getItem(i);

        // Every part is optional. With a null time and a null type, the text holds only the status
        // label; for example, status 3 gives just the success string.
        String text = "";
        if (report.getTime() != null) {
            String time = DateUtil.DateToFormatStr(report.getTime(), "yyyy-MM-dd HH:mm");
            text += time;
        }
        // The leading space separates the type from the time and is added even when the time was
        // null.
        if (report.getReportType() != null) {
            text += " ";
            int type = report.getReportType();
            text += mContext.getString(Utils.getReportType(type)) + " ";
        }
        // Only statuses 2, 3 and 4 append a label (sending, success and fail by resource name).
        // Any other value leaves the line without a status.
        switch (report.getSendStatus()) {
            case 2:
                text += mContext.getString(R.string.text_voyage_report_status_sending);
                break;
            case 3:
                text += mContext.getString(R.string.text_voyage_report_status_success);
                break;
            case 4:
                text += mContext.getString(R.string.text_voyage_report_status_fail);
                break;
        }
        viewHolder.reportText.setText(text);
        return view;
    }

    private class ViewHolder {

        /**
         * Reuses the report_history_type id, here looked up inside item_latest_report.
         */
        @ViewInject(R.id.report_history_type)
        private TextView reportText;
    }
}
