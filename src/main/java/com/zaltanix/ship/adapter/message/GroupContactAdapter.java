/*
 * Shows users as contact rows, each with a rounded avatar and a display name built from the user's
 * name, user type and phone.
 */
package com.zaltanix.ship.adapter.message;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.MasterListAdapter;
import com.zaltanix.ship.model.User;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GlideUtils;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 *  联系人列表adapter
 */

public class GroupContactAdapter extends MasterListAdapter<User> {
    private Context context;
    /**
     * The Activity is kept in context as well as passed to the base class, and the Glide avatar
     * load uses it.
     */
    public GroupContactAdapter(Activity context, List<User> items) {
        super(context);
        this.context = context;
        addDataItems(items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) view = View.inflate(mContext, R.layout.item_group_contacts, null);
        // When the view has no holder tag, a new ViewHolder is made and xUtils fills its fields
        // from the @ViewInject ids.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            x.view().inject(holder, view);
        }

        User user = getItem(i);
        String userName = user.getName();
        // The user type is added as a suffix when it is set, so name Deck and type Officer give
        // Deck-Officer. If the result is empty, the phone number is shown instead.
        if (AndroidUtil.isNotEmpty(user.getUserType())) userName += "-" + user.getUserType();
        userName = AndroidUtil.isEmpty(userName) ? user.getPhone() : userName;
        holder.userName.setText(userName);
        GlideUtils.loadFilletImage(context,user.getHeadImage(),10,holder.headImage);
        return view;
    }

    private class ViewHolder {
        @ViewInject(R.id.item_group_contacts_img)
        private ImageView headImage;
        @ViewInject(R.id.item_group_contacts_name)
        private TextView userName;
    }
}
