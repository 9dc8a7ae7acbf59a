/*
 * Lists users as rows with a checkbox, an avatar and a label, and keeps the checked rows as a list
 * of positions. Checking a box or tapping a name adds or removes that row's position. After each
 * checkbox change, the whole position list is passed to OnItemCheckListener.getCount. Because rows
 * are recycled, every bind rewrites the checkbox state from that list rather than relying on the
 * view.
 */
package com.zaltanix.ship.adapter.message;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.callback.OnItemCheckListener;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.GlideUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GroupAtAdapter extends MasterListAdapter<User> {

    private int headImgSize = 0;
    /**
     * Positions of checked rows, in the order they were checked; each appears at most once because
     * every add is guarded by contains.
     */
    private List<Integer> list = new ArrayList<>();
    private OnItemCheckListener onItemCheckListener;

    public GroupAtAdapter(Activity activity) {
        super(activity);
    }

    /**
     * With this constructor the listener receives the checked positions on each checkbox
     * change.
     */
    public GroupAtAdapter(Activity activity, List<User> data, OnItemCheckListener onItemCheck) {
        super(activity);
        addDataItems(data);
        onItemCheckListener = onItemCheck;
    }


    @Override
    public View getView(int position, View view, final ViewGroup parent) {

        final ViewHolder holder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_at_contacts, null);
            holder = new ViewHolder();
            // xUtils fills the ViewHolder's @ViewInject fields from this row by their view IDs,
            // once per inflated row.
            x.view().inject(holder, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        User data = getItem(position);

        String userName = data.getName();

        // The label appends the user type after a dash when one is set, e.g. name "A" and type "B"
        // give "A-B"; an empty result falls back to the phone number.
        if (AndroidUtil.isNotEmpty(data.getUserType())){
            userName=userName+"-"+data.getUserType();
        }

        String str1 = AndroidUtil.isEmpty(userName)?data.getPhone():userName;
        holder.userName.setText(str1);

        // The position is stored on the checkbox so the listeners below can look it up as an
        // Integer.
        holder.btnCheck.setTag(position);

        if (list.contains(position)) {

            holder.btnCheck.setChecked(true);

        } else {

            holder.btnCheck.setChecked(false);
        }

        holder.btnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                if (isChecked) {

                    // add uses position, while contains and remove use the Integer tag, which
                    // holds the same value.
                    if (!list.contains(holder.btnCheck.getTag())) {

                        list.add(position);

                    }


                } else {

                    if (list.contains(holder.btnCheck.getTag())) {

                        // getTag returns Object, so this calls remove(Object) and drops the
                        // matching value; passing the int position would remove by index instead.
                        list.remove(holder.btnCheck.getTag());
                    }
                }


                if (onItemCheckListener != null) {
                    onItemCheckListener.getCount(list);
                }
            }
        });


        // Tapping the name toggles the same selection; setChecked then fires the checked listener
        // when the state changes, which finds the list already updated and only reports it to
        // onItemCheckListener.
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                if (!list.contains(holder.btnCheck.getTag())) {

                    list.add(position);
                    holder.btnCheck.setChecked(true);

                } else if (list.contains(holder.btnCheck.getTag())) {

                    list.remove(holder.btnCheck.getTag());
                    holder.btnCheck.setChecked(false);

                }

            }
        });


        String imgUrl = data.getHeadImage();
        GlideUtils.loadFilletImage(mContext, imgUrl, 10,holder.headImage);

        return view;
    }


    private String getTime(long dateTime) {
        Date date = new Date(dateTime);
        if (DateUtils.isToday(dateTime)) {
            return DateUtil.DateToFormatStr(date, "HH:mm");
        } else {
            return DateUtil.DateToFormatStr(date, "MM-dd HH:mm");
        }
    }

    private int getHeadImgSize() {
        if (headImgSize == 0) {
            headImgSize = AndroidUtil.dip2px(mContext, 20);
        }
        return headImgSize;
    }


    /**
     * The fields are filled by xUtils injection in getView, using the IDs in their annotations.
     */
    public static class ViewHolder {
        @ViewInject(R.id.item_group_contacts_check)
        public CheckBox btnCheck;
        @ViewInject(R.id.item_group_contacts_img)
        private ImageView headImage;
        @ViewInject(R.id.item_group_contacts_name)
        private TextView userName;
    }
}
