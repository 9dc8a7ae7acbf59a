/*
 * Lists users for a read-status screen; each row shows the user's name with an optional user-type
 * suffix and a small circular avatar loaded through xUtils. The avatar size is computed on the
 * first row and cached in headImgSize.
 */
package com.zaltanix.ship.adapter.message;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GroupReadStatusAdapter extends MasterListAdapter<User> {
    private int headImgSize = 0;

    /**
     * Leaves the list empty; items can be added afterwards through the base class.
     */
    public GroupReadStatusAdapter(Activity context) {
        super(context);
    }

    public GroupReadStatusAdapter(Activity context, List<User> items) {
        super(context);
        addDataItems(items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) view = View.inflate(mContext, R.layout.item_group_read_status, null);
        // When the view has no holder tag, a new ViewHolder is made and xUtils fills its fields
        // from the @ViewInject ids.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            x.view().inject(holder, view);
        }

        User user = getItem(i);
        String userName = user.getName();
        // Unlike GroupContactAdapter, there is no phone fallback, so an empty built name is shown
        // as it is.
        if (AndroidUtil.isNotEmpty(user.getUserType())) userName += "-" + user.getUserType();
        holder.userName.setText(userName);

        // The shore-head drawable is shown while the image loads and when loading fails. Images
        // are cropped to a circle at the cached size in both directions, and memory caching is on.
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_default_shore_head)
                .setFailureDrawableId(R.mipmap.ic_default_shore_head)
                .setUseMemCache(true)
                .setIgnoreGif(false)
                .setSize(getHeadImgSize(), getHeadImgSize())
                .setCircular(true)
                .build();
        x.image().bind(holder.headImage, user.getHeadImage(), imageOptions);
        return view;
    }

    private String getTime(long unixTime) {
        Date date = new Date(unixTime);
        if (DateUtils.isToday(unixTime)) {
            return DateUtil.DateToFormatStr(date, "HH:mm");
        } else {
            return DateUtil.DateToFormatStr(date, "MM-dd HH:mm");
        }
    }

    private class ViewHolder {
        @ViewInject(R.id.item_group_contacts_img)
        private ImageView headImage;
        @ViewInject(R.id.item_group_contacts_name)
        private TextView userName;
    }

    /**
     * 0 marks the size as not yet computed; the first call converts 20.0 through
     * AndroidUtil.dip2px and caches the result for every later row.
     */
    private int getHeadImgSize() {
        if (this.headImgSize == 0) {
            this.headImgSize = AndroidUtil.dip2px(this.mContext, 20.0F);
        }
        return this.headImgSize;
    }
}
