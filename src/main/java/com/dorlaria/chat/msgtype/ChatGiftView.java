/*
 * Renders a gift message: it looks the gift up by id in the client's gift cache, shows its
 * thumbnail, display text and an optional target name, and lets the user open an animation screen.
 * onBindViewHolder sets up the shared row info and then calls initViewsAndBindData. A tap on the
 * state icon asks for the message to be sent again.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGifts;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.lmgift.gift.GiftShowActivity;
import com.dorlaria.lmgift.utils.DataUtils;
import com.dorlaria.utils.CheckUtils;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;

/**
 * 描述 礼物消息
 */
public class ChatGiftView extends AbstractMsgChatItem {

    public static final String TAG = "ChatGiftView";

    @Override
    public boolean isSupport(int viewType) {
        // Claims both the incoming and the outgoing gift layouts, matching the two values
        // getViewType can return.
        return viewType == R.layout.item_chat_gift_left || viewType == R.layout.item_chat_gift_right;
    }

    @Override
    public boolean isSupport(AbstractMsgHis his) {
        if (his != null && !StringUtils.isNullOrEmpty(his.msgType)) {
            return his.msgType.equals("GIFT");
        }
        return false;
    }


    @Override
    public int getViewType(AbstractMsgHis his) {
        // Outgoing gifts are ones whose sender type is "USER", in any case, and whose sender id
        // matches the signed-in user.
        if (his.fromType != null && his.fromType.equalsIgnoreCase("USER") && his.fromId == VPClient.getUserId()) {
            return R.layout.item_chat_gift_right;
        }
        return R.layout.item_chat_gift_left;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis bean, final IMsgTypeCallBack msgTypeCallBack) {

        this.mContext = mContext;
        initBaseInfo(holder, bean, position, msgTypeCallBack);
        initLayoutReadInfo(holder,bean);
        initViewsAndBindData(holder.itemView, bean);
        // Tapping the state icon first tells the callback, if there is one, then sends the message
        // again with the current user id and its client id; the send happens even when the
        // callback is null.
        holder.itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgTypeCallBack != null) {
                    msgTypeCallBack.onReSendClickListener(bean);
                }
                VPIMClient.getInstance().getMsgRequestManager().sendMessage(bean, VPClient.getUserId(), bean.clientId);
            }
        });
    }

    /**
     * Binds the gift views from the message: tagId holds the target's id, attribute1 the gift id
     * and displayText the caption. Nothing is bound when the gift cache manager is missing.
     */
    public void initViewsAndBindData(final View view, final AbstractMsgHis his) {
        if (VPClient.getInstance().getGiftCacheManager() == null) {
            return;
        }

        RelativeLayout relGiftContent = (RelativeLayout) view.findViewById(R.id.relative_gift_content);
        ImageView imgGift = (ImageView) view.findViewById(R.id.img_gift);
        TextView txtGiftName = (TextView) view.findViewById(R.id.txt_gift_name);
        TextView txtGiftTarget = (TextView) view.findViewById(R.id.txt_gift_target);
        // Cleared on every bind because rows are reused and below it is set only for numeric tag ids.
        txtGiftTarget.setText("");
        try {
            // Only a tag id that parses as a long is looked up; any other value leaves the target
            // line empty.
            if (CheckUtils.isLong(his.tagId)) {
                txtGiftTarget.setText(DataUtils.getNameById(Long.parseLong(his.tagId)));
            }
            // A non-numeric attribute1 throws here and the catch skips the rest, so the image,
            // name and click handlers stay unset for this bind.
            final MpGifts mpGifts = VPClient.getInstance().getGiftCacheManager().queryGiftById(Long.parseLong(his.attribute1));
            if (mpGifts != null) {
                // Falls back to the default gift icon while the thumbnail loads or if it fails.
                ImageLoaderUtils.loadImageWithThumbnail(view.getContext(), imgGift, mpGifts.giftThumbnail, R.drawable.icon_gift_default, 0, 0);
                txtGiftName.setText(his.displayText);

                // One listener is shared by the container, the image and the name, so a tap on any
                // of them does the same thing.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no network it shows a toast and returns without starting the
                        // activity.
                        if (!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext()) ){
                            Toast.makeText(mContext,VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork),Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent theIntent = new Intent(view.getContext(), GiftShowActivity.class);
                        // GiftShowActivity gets one-element lists, pairing this gift's animation
                        // URL with this message's client id under the keys "extra_url" and
                        // "client_ids".
                        ArrayList<String> url = new ArrayList();
                        ArrayList<String> clientIdArry = new ArrayList();
                        url.add(mpGifts.gifUrl);
                        clientIdArry.add(his.clientId);
                        theIntent.putExtra("extra_url", url);
                        theIntent.putExtra("client_ids", clientIdArry);
                        view.getContext().startActivity(theIntent);
                    }
                };
                relGiftContent.setOnClickListener(listener);
                imgGift.setOnClickListener(listener);
                txtGiftName.setOnClickListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getGift() {
        Intent mIntent = new Intent(mContext, GiftShowActivity.class);
        mContext.startActivity(mIntent);
    }

}
