/*
 * Binds each FragmentMessage to a conversation row that shows a name, the latest message parsed as
 * HTML, an unread badge, a time stamp and a combined avatar. getView does not use the recycled
 * convertView. It keeps one inflated row per target user id in a map, so a conversation always
 * rebinds the same view. Each row stores a ViewHolder of injected widgets in its tag. setHeadImage
 * draws a combined avatar from the URL array and stores an MD5 of the joined URLs in the ImageView
 * tag, so an unchanged URL set is not rebuilt.
 */
package com.zaltanix.ship.adapter.message;

import android.app.Activity;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.view.FragmentMessage;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.MD5Util;
import com.othershe.combinebitmap.CombineBitmap;
import com.othershe.combinebitmap.layout.DingLayoutManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 描述：消息模块MainFragment的适配器
 */

public class MainFragmentMessageAdapter extends MasterListAdapter<FragmentMessage> {

    /**
     * One inflated row per getToUserId value, looked up in getView in place of convertView; items
     * that share a user id share one view, and entries are only ever added here.
     */
    private Map<String, View> convertViewList = new HashMap<String, View>(16);

    /**
     * Avatar size in pixels; 0 means it has not been computed yet, and getHeadImgSize fills it on
     * first use.
     */
    private int headImgSize = 0;

    public MainFragmentMessageAdapter(Activity activity) {
        super(activity);
    }

    public MainFragmentMessageAdapter(Activity activity, List<FragmentMessage> typeList) {
        super(activity);
        addDataItems(typeList);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        FragmentMessage fragmentEntry = getItem(i);
        // The convertView argument is not used. Because rows are cached per user, a row's holder
        // and avatar tag stay with its conversation.
        View cache = convertViewList.get(fragmentEntry.getToUserId());
        if (cache == null) {
            cache = View.inflate(mContext, R.layout.item_message_index, null);
            convertViewList.put(fragmentEntry.getToUserId(), cache);
        }

        // A cached row already carries its holder, which is set at the end of this method, so
        // injection runs only on the first bind of each row.
        ViewHolder holder = (ViewHolder) cache.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            x.view().inject(holder, cache);
        }

        holder.userName.setText(fragmentEntry.getUserName());
        if (fragmentEntry.isAt()) {
            // The at-self resource is a format string that takes the latest message as its
            // argument. The result is parsed as HTML, the same as the plain case.
            String atSelf = String.format(mContext.getString(R.string.fragment_message_at_self), fragmentEntry.getLatestMessage());
            holder.latestMessage.setText(Html.fromHtml(atSelf));
        } else {
            holder.latestMessage.setText(Html.fromHtml(fragmentEntry.getLatestMessage()));
        }

        if (fragmentEntry.getNewCount() > 0) {
            // Counts above 99 show "...", for example 120 gives "..." and 99 gives "99"; a count
            // of zero or less hides the badge.
            if (fragmentEntry.getNewCount() > 99) {
                holder.unreadMessageCount.setText("...");
            } else {
                holder.unreadMessageCount.setText(String.valueOf(fragmentEntry.getNewCount()));
            }
            holder.unreadMessageCount.setVisibility(View.VISIBLE);
        } else {
            holder.unreadMessageCount.setVisibility(View.GONE);
        }

        // A time of 0 or less counts as no time stamp. The text is cleared so the cached row does
        // not show a stale time.
        if (fragmentEntry.getTime()  > 0L) {
            holder.time.setText(getTime(fragmentEntry.getTime()));
        } else {
            holder.time.setText("");
        }

        setHeadImage(fragmentEntry.getHeadImage(), holder.headImage);
        cache.setTag(holder);
        return cache;
    }

    /**
     * Epoch milliseconds are formatted as HH:mm when DateUtils.isToday is true, otherwise as MM-dd
     * HH:mm.
     */
    private String getTime(long time) {
        Date date = new Date(time);
        if (DateUtils.isToday(time)) {
            return DateUtil.DateToFormatStr(date, "HH:mm");
        } else {
            return DateUtil.DateToFormatStr(date, "MM-dd HH:mm");
        }
    }

    /**
     * Converts 20dp to pixels on the first call and caches the result. If the conversion yielded 0
     * px, it would be recomputed on every call because 0 is the "unset" marker.
     */
    public int getHeadImgSize() {
        if (headImgSize == 0) {
            headImgSize = AndroidUtil.dip2px(mContext, 20f);
        }
        return headImgSize;
    }

    /**
     * The ImageView tag holds the MD5 of the URL set last drawn into it, or null after the default
     * image was set.
     */
    private void setHeadImage(String[] headImageUrls, ImageView imageView) {
        // With no URLs or an empty first URL, the default image is set only when a combined image
        // was drawn before (non-null tag). The tag is then cleared so the next non-empty URL set
        // always rebuilds.
        if (AndroidUtil.isEmpty(headImageUrls) || AndroidUtil.isEmpty(headImageUrls[0])) {
            if (imageView.getTag() != null) {
                imageView.setImageResource(R.mipmap.ic_default_shore_head);
            }
            imageView.setTag(null);
            return;
        }
        // Empty entries are left out of the key, but the full array, empties included, is still
        // passed to CombineBitmap.
        StringBuilder buffer = new StringBuilder();
        for (String url : headImageUrls) {
            if (AndroidUtil.isNotEmpty(url)) {
                buffer.append(url);
            }
        }
        String md5 = "";
        if (AndroidUtil.isNotEmpty(buffer.toString())) {
            md5 = MD5Util.getInstance().getMD5(buffer.toString().getBytes());
        }
        // The combined bitmap is rebuilt only when this URL set differs from the one the ImageView
        // last showed, so rebinding the same conversation does not reload images.
        if (!md5.equals((String) imageView.getTag())) {
            CombineBitmap.init(mContext)
                    .setLayoutManager(new DingLayoutManager())
                    .setSize(getHeadImgSize())
                    .setGap(1)
                    .setPlaceholder(R.mipmap.ic_default_shore_head)
                    .setUrls(headImageUrls)
                    .setImageView(imageView)
                    .build();
        }
        // Recording the key after the build marks this view as showing that URL set.
        imageView.setTag(md5);
    }

    /**
     * Widgets injected by xUtils from the item_message_index layout.
     */
    private class ViewHolder {

        @ViewInject(R.id.fragment_event_head_image)
        private ImageView headImage;

        @ViewInject(R.id.fragment_event_name)
        private TextView userName;

        @ViewInject(R.id.fragment_event_message)
        private TextView latestMessage;

        @ViewInject(R.id.fragment_event_time)
        private TextView time;

        @ViewInject(R.id.fragment_event_count)
        private TextView unreadMessageCount;
    }
}
