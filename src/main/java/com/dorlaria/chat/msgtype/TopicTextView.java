/*
 * Renders TOPIC messages on their own item_chat_topic layout. Rows whose sendState is not NORMAL
 * are hidden. Otherwise the title names who started the topic, with a fixed text for the current
 * user. The body shows the topic string from the JSON content after changeAtNameStr and emoji
 * conversion.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.keyboard.util.EmojiUtil;
import com.dorlaria.utils.StringUtils;

import org.json.JSONObject;

/**
 * 自定义话题
 *
 */
public class TopicTextView extends ChatTextView {
	

	@Override
	public boolean isSupport(AbstractMsgHis bean) {
		if (bean != null && !StringUtils.isNullOrEmpty(bean.msgType)) {
            return bean.msgType.equals("TOPIC");
        }
        return false;
	}
	
    /**
     * Only delegates to the parent, so the date shows exactly as in ChatTextView.
     */
    @Override
    public void showDate(AbstractMsgHis ac, TextView tvDate) {
    	super.showDate(ac, tvDate);
	}
    
    @Override
    public int getViewType(AbstractMsgHis bean) {
        // The layout id doubles as the view type and must match isSupport(int) below.
        return R.layout.item_chat_topic;
    }

	@Override
	public boolean isSupport(int viewType) {
		return viewType == R.layout.item_chat_topic;
	}

	@Override
	public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position,
			final AbstractMsgHis item, IMsgTypeCallBack listener) {
		if (item.sendState.equalsIgnoreCase("NORMAL")) {
			holder.itemView.setVisibility(View.VISIBLE);
			mContext = context;
			showDate(item, (TextView) holder.itemView.findViewById(R.id.text_chat_item_time));
			TextView tvTitle = (TextView) holder.itemView.findViewById(R.id.tvTitle);
			TextView tvContent = (TextView) holder.itemView.findViewById(R.id.tvContent);
			// The sender is compared with the logged-in user to choose between the fixed self text
			// and the sender's display name.
			if (item.fromId == VPClient.getInstance().getCurrentUser().userId) {
				tvTitle.setText("你发起了话题:");
			}else {
				tvTitle.setText(VPClient.getInstance().getUserInfoManager().getName(item.fromId)+"发起了话题:");
			}
			String topic = "";
			// Non-JSON content or a missing topic key is swallowed and leaves topic empty, which
			// clears the body text below.
			try {
				JSONObject jsonObject = new JSONObject(item.messageContent);
				topic = jsonObject.getString("topic");
			} catch (Exception e) {
				
			}
			// The topic passes through changeAtNameStr before emoji rendering; an empty result
			// sets the body to an empty string.
			String emojiContent = VPClient.getInstance().getUserInfoManager().changeAtNameStr(topic);
            if (!StringUtils.isNullOrEmpty(emojiContent) && tvContent != null){
                tvContent.setText(EmojiUtil.getEmojiText(emojiContent.toString(), tvContent.getPaint()));
            }else if (tvContent != null){
                tvContent.setText("");
            }
		}else {
			// The row stays in the list but is hidden.
			holder.itemView.setVisibility(View.GONE);
		}
		
	}



}
