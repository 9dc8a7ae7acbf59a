/*
 * Fills each row of a list of operator records with the record's avatar, a line made of the
 * operator name plus an operation label, and a formatted update time. getView inflates
 * item_operator_record when no view is given to reuse, binds the row widgets into a ViewHolder
 * through xUtils injection, and then copies one record into them. The operation labels come from
 * R.array.enum_operate_type and are loaded once in the constructor. The avatar size is worked out
 * on first use and then kept for every later row.
 */
package com.zaltanix.ship.adapter.voyageplan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.db.OperatorRecord;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class OperatorRecordAdapter extends MasterListAdapter<OperatorRecord> {

    /**
     * Operation labels, looked up by the record's operate type used as an index.
     */
    private String[] operateType;
    /**
     * Avatar size in pixels; 0 means it has not been worked out yet.
     */
    private int headImgSize = 0;

    /**
     * Starts with no data; both constructors read
     * R.array.enum_operate_type.
     */
    public OperatorRecordAdapter(Activity _context) {
        super(_context);
        this.operateType = _context.getResources().getStringArray(R.array.enum_operate_type);
    }

    public OperatorRecordAdapter(Activity _context, List<OperatorRecord> data) {
        super(_context);
        this.operateType = _context.getResources().getStringArray(R.array.enum_operate_type);
        addDataItems(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = View.inflate(mContext, R.layout.item_operator_record, null);
        }
        // Takes the holder stored in the view's tag, or injects a new one when the tag is empty.
        holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            x.view().inject(holder, v);
        }

        OperatorRecord record = getItem(position);
        // Builds the description only when the type is a valid index, e.g. type 2 with a
        // four-entry array gives "name label-2", while type 4 leaves the text unset.
        if (record.getOperateType().intValue() < operateType.length) {
            String desc = record.getName() + " " + operateType[record.getOperateType().intValue()];
            holder.desc.setText(desc);
        }
        // The time is set only when the update time is not null.
        if (record.getUpdateTime() != null) {
            String dataStr = DateUtil.DateToFormatStr(record.getUpdateTime(), "yy-MM-dd HH:mm");
            holder.time.setText(dataStr);
        }
        if (AndroidUtil.isNotEmpty(record.getHeadImg())) {
            // Loads the avatar as a centre-cropped circle at the cached size, with the default
            // head shown while loading and on failure.
            ImageOptions options = new ImageOptions.Builder()
                    .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setLoadingDrawableId(R.mipmap.ic_default_shore_head)
                    .setFailureDrawableId(R.mipmap.ic_default_shore_head)
                    .setUseMemCache(true).setIgnoreGif(false)
                    .setSize(getHeadImgSize(), getHeadImgSize())
                    .setCircular(true)
                    .build();

            x.image().bind(holder.headImage, record.getHeadImg(), options);
        } else {
            // When there is no image address, the default head is shown directly.
            holder.headImage.setImageResource(R.mipmap.ic_default_shore_head);
        }
        return v;
    }

    private int getHeadImgSize() {
        // Converts 20 dp to pixels with dip2px on the first call only.
        if (headImgSize == 0) {
            int size = 20;
            headImgSize = AndroidUtil.dip2px(mContext, size);
        }
        return headImgSize;
    }

    private class ViewHolder {
        @ViewInject(R.id.record_head_img)
        private ImageView headImage;
        @ViewInject(R.id.record_desc)
        private TextView desc;
        @ViewInject(R.id.record_time)
        private TextView time;
    }
}
