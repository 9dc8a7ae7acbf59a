package com.zaltanix.ship.adapter.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.base.BaseViewHolder;
import com.zaltanix.ship.callback.OnItemClickListener;
import com.zaltanix.ship.model.view.FragmentMessage;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.GlideUtils;
import com.othershe.combinebitmap.CombineBitmap;
import com.othershe.combinebitmap.layout.WechatLayoutManager;
import com.othershe.combinebitmap.listener.OnProgressListener;

import java.util.Date;
import java.util.List;

/**
 * RecyclerView adapter for the message list. Each row shows a name, the latest message parsed as
 * HTML, an unread badge, a time and a head image.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder>{

    private List<FragmentMessage> messageList;
    private Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * Zero means not yet computed. getHeadImgSize fills it on first use because the conversion
     * needs the context's display density.
     */
    private int headImgSize = 0;

    public MessageAdapter(Context context, List<FragmentMessage> messageList){
        this.context = context;
        this.messageList = messageList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message_index,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        FragmentMessage message = messageList.get(position);
        holder.userName.setText(message.getUserName());
        // For an @ mention, the latest message is placed into the at-self format string, and the
        // whole result is then parsed as HTML.
        if(message.isAt()){
            String loginMessage = String.format(context.getString(R.string.fragment_message_at_self),message.getLatestMessage());
            holder.latestMessage.setText(Html.fromHtml(loginMessage));
        }else{
            holder.latestMessage.setText(Html.fromHtml(message.getLatestMessage()));
        }
        if(message.getNewCount() > 0){
            holder.unreadMessageCount.setVisibility(View.VISIBLE);
            // Counts above 99 are shown as "99+", so a count of 100 and a count of 5000 look the
            // same.
            if(message.getNewCount() > 99){
                holder.unreadMessageCount.setText("99+");
            }else{
                holder.unreadMessageCount.setText(String.valueOf(message.getNewCount()));
            }
        }else{
            holder.unreadMessageCount.setVisibility(View.GONE);
        }
        // A time of zero or less means there is none. The text is cleared so a recycled row does
        // not keep the previous item's time.
        if(message.getTime() > 0){
            holder.time.setText(getTime(message.getTime()));
        }else{
            holder.time.setText("");
        }


        // Exactly one link is loaded directly with corner radius 10. A null array, an empty array
        // or several links go through setHeadImage.
        if(message.getHeadImage() != null && message.getHeadImage().length == 1){
            GlideUtils.loadFilletImage(context,message.getHeadImage()[0],10,holder.headImage);
        }else{
            setHeadImage(message.getHeadImage(), holder.headImage);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messageList == null ? 0 : messageList.size();
    }

    public FragmentMessage getItem(int position){
        return messageList.get(position);
    }

    /**
     * Messages from today show only hour and minute. Older ones also show month and day.
     */
    private String getTime(long time){
        Date date = new Date(time);
        if(DateUtils.isToday(time)){
            return DateUtil.DateToFormatStr(date,"HH:mm");
        }
        return DateUtil.DateToFormatStr(date,"MM-dd HH:mm");
    }

    /**
     * 20dp is converted to pixels once and cached for later calls.
     */
    public int getHeadImgSize(){
        if(headImgSize == 0){
            headImgSize = AndroidUtil.dip2px(context,20);
        }
        return headImgSize;
    }

    /**
     * A null or empty array, or an empty first link, shows the default head. Otherwise all links
     * are combined into one grid bitmap with a 1px gap. The result is loaded with corner radius
     * 12.
     */
    private void setHeadImage(String[] links,ImageView imageView){
        if(AndroidUtil.isEmpty(links) || AndroidUtil.isEmpty(links[0])){
            imageView.setImageResource(R.mipmap.ic_default_shore_head);
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for(String url:links){
            if(AndroidUtil.isNotEmpty(url)){
                stringBuilder.append(url);
            }
        }

        CombineBitmap.init(context)
                .setLayoutManager(new WechatLayoutManager())
                .setSize(getHeadImgSize())
                .setGap(1)
                .setGapColor(context.getResources().getColor(R.color.bottom_line))
                .setPlaceholder(R.mipmap.ic_default_shore_head)
                .setUrls(links)
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(Bitmap resource) {
                        GlideUtils.loadImageForBitmap(context,resource, 12, imageView);
                    }
                })
                .build();
    }

    /**
     * Swaps in the new list and redraws every row.
     */
    public void resetDataSource(List<FragmentMessage> messageList){
        this.messageList = messageList;
        notifyDataSetChanged();
    }

    /**
     * Returns the list the adapter currently holds, not a copy.
     */
    public List<FragmentMessage> getItemList(){
        return messageList;
    }

    class MessageViewHolder extends BaseViewHolder {
        @BindView(R.id.fragment_event_head_image)
        ImageView headImage;
        @BindView(R.id.fragment_event_name)
        TextView userName;
        @BindView(R.id.fragment_event_message)
        TextView latestMessage;
        @BindView(R.id.fragment_event_count)
        TextView unreadMessageCount;
        @BindView(R.id.fragment_event_time)
        TextView time;

        public MessageViewHolder(View itemView) {
            super(itemView);
            // The listener gets the holder's current adapter position. While an item is being
            // removed this can be RecyclerView.NO_POSITION.
            itemView.setOnClickListener(v -> onItemClickListener.onItemClick(getAdapterPosition()));
        }
    }
}
