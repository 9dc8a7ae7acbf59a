/*
 * Lists report choices, with each row showing the item's image resource and its name. Rows reuse
 * the recycled view and keep their injected ViewHolder in its tag, so injection runs once per row
 * view.
 */
package com.zaltanix.ship.adapter.report;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.report.ReportSelect;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 描述：报告选择的适配器
 */

public class ReportSelectAdapter extends MasterListAdapter<ReportSelect> {

    public ReportSelectAdapter(Activity activity, List<ReportSelect> typeList) {
        super(activity);
        addDataItems(typeList);
    }

    public ReportSelectAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A row is inflated only when none is recycled, and the holder tag then persists across
        // rebinds.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_report_select, null);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, convertView);
        }

        ReportSelect select = getItem(i);
        // getImageSrc must be a drawable resource id, because it goes straight to
        // setImageResource.
        viewHolder.imageView.setImageResource(select.getImageSrc());
        viewHolder.textView.setText(select.getName());
        return convertView;
    }

    private class ViewHolder {

        @ViewInject(R.id.item_report_select_img)
        private ImageView imageView;

        @ViewInject(R.id.item_report_select_text)
        private TextView textView;
    }
}
