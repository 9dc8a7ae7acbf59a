/*
 * Renders each SimpleReport in a history list as a type label, an update time and a one-line
 * description that depends on the type. The time fields arrive as strings of epoch seconds and are
 * multiplied by 1000 before formatting. Types 0 to 4 each feed their optional fields into their
 * own format resource, using empty strings for missing values; any other type leaves the
 * description empty. Rows reuse the recycled view and keep their ViewHolder in its tag.
 */
package com.zaltanix.ship.adapter.report;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.request.ReportListResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.Utils;

import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReportHistoryAdapter extends MasterListAdapter<ReportListResponse.SimpleReport> {

    public ReportHistoryAdapter(Activity activity) {
        super(activity);
    }

    public ReportHistoryAdapter(Activity activity, List<ReportListResponse.SimpleReport> objects) {
        super(activity);
        addDataItems(objects);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated only when the list offers no recycled one; a reused row already
        // carries its holder.
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_report_history, null);
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, view);
        }

        ReportListResponse.SimpleReport report = getItem(i);

        // The report type must be a decimal string such as "2". A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int type = Integer.valueOf(report.getReportType());
        viewHolder.reportType.setText(mContext.getString(Utils.getReportType(type)));
        if (AndroidUtil.isNotEmpty(report.getUpdateTime())) {
            // updateTime is epoch seconds, so "1000" becomes 1,000,000 ms before getTime picks
            // between the today pattern and the month-day pattern.
            Long mill = Long.valueOf(report.getUpdateTime());
            viewHolder.time.setText(getTime(mill * 1000));
        } else {
            viewHolder.time.setText("");
        }

        String eta = "";
        // The ETA is formatted only when AndroidUtil.isNumber accepts it; otherwise it stays empty
        // and its slot in the format is blank.
        if (AndroidUtil.isNumber(report.getEta())) {
            long second = Long.valueOf(report.getEta()) * 1000;
            eta = DateUtil.DateToFormatStr(new Date(second), "MM-dd HH:mm");
        }

        String desc = "";
        // Each type picks its own resource and argument order. For example, type 0 passes eta,
        // course and speed, while type 2 passes course, speed and eta.
        switch (type) {
            case 0:
                desc = String.format(mContext.getString(R.string.text_report_desc_depart),
                        eta,
                        AndroidUtil.isNotEmpty(report.getCourse()) ? report.getCourse() : "",
                        AndroidUtil.isNotEmpty(report.getSpeed()) ? report.getSpeed() : ""
                );
                break;
            case 1:
                // Type 1 passes the three daily values from getDayFW, getDayFO and getDayDO before
                // course and speed.
                desc = String.format(mContext.getString(R.string.text_report_desc_noon),
                        AndroidUtil.isNotEmpty(report.getDayFW()) ? report.getDayFW() : "",
                        AndroidUtil.isNotEmpty(report.getDayFO()) ? report.getDayFO() : "",
                        AndroidUtil.isNotEmpty(report.getDayDO()) ? report.getDayDO() : "",
                        AndroidUtil.isNotEmpty(report.getCourse()) ? report.getCourse() : "",
                        AndroidUtil.isNotEmpty(report.getSpeed()) ? report.getSpeed() : ""
                );
                break;
            case 2:
                desc = String.format(mContext.getString(R.string.text_report_desc_sail),
                        AndroidUtil.isNotEmpty(report.getCourse()) ? report.getCourse() : "",
                        AndroidUtil.isNotEmpty(report.getSpeed()) ? report.getSpeed() : "",
                        eta
                );
                break;
            case 3:
                // Anchor time is also epoch seconds. It is guarded only by isNotEmpty, so any
                // non-empty value must parse as a long.
                String anchorTime = "";
                if (AndroidUtil.isNotEmpty(report.getAnchorTime())) {
                    Long mill = Long.valueOf(report.getAnchorTime());
                    anchorTime = DateUtil.DateToFormatStr(new Date(mill * 1000), "MM-dd HH:mm");
                }
                desc = String.format(mContext.getString(R.string.text_report_desc_anchor),
                        anchorTime,
                        AndroidUtil.isNotEmpty(report.getAnchorName()) ? report.getAnchorName() : ""
                );
                break;
            case 4:
                // Berth time follows the same seconds-to-milliseconds rule as the anchor time,
                // with the same isNotEmpty guard.
                String berthTime = "";
                if (AndroidUtil.isNotEmpty(report.getBerthTime())) {
                    Long mill = Long.valueOf(report.getBerthTime());
                    berthTime = DateUtil.DateToFormatStr(new Date(mill * 1000), "MM-dd HH:mm");
                }

                desc = String.format(mContext.getString(R.string.text_report_desc_berth),
                        berthTime,
                        AndroidUtil.isNotEmpty(report.getBerthName()) ? report.getBerthName() : ""
                );
                break;
        }
        viewHolder.desc.setText(desc);
        return view;
    }

    /**
     * Uses the same split as the message list: HH:mm for times on the current day, MM-dd HH:mm for
     * any other day.
     */
    private String getTime(long time) {
        Date date = new Date(time);
        String showDate;
        if (DateUtils.isToday(time)) {
            showDate = DateUtil.DateToFormatStr(date, "HH:mm");
        } else {
            showDate = DateUtil.DateToFormatStr(date, "MM-dd HH:mm");
        }
        return showDate;
    }

    /**
     * Widgets injected from the item_report_history layout.
     */
    private class ViewHolder {

        @ViewInject(R.id.report_history_type)
        private TextView reportType;

        @ViewInject(R.id.report_time)
        private TextView time;

        @ViewInject(R.id.report_history_desc)
        private TextView desc;
    }
}
