/*
 * Binds SERVFORWARD messages on the text-message layout inherited from ChatTextView. The parent
 * helpers fill the base info and the text, and add the long-press handler on the content view.
 * Tapping the text opens GroupInvitationActivity.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.activity.GroupInvitationActivity;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.utils.StringUtils;

/**
 * 服务转发TEXT
 *
 */
public class ServForwardView extends ChatTextView {

	@Override
	public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder,
			int position, final AbstractMsgHis item, IMsgTypeCallBack listener) {
		mContext = context;
		initBaseInfo(holder, item, position, listener);
		initLongClickListener(mContext, "SERVFORWARD",
				VPClient.getUserId(), holder,
				holder.itemView.findViewById(R.id.text_chat_item_content),
				position, item, listener);
		TextView content = (TextView) holder.itemView
				.findViewById(R.id.text_chat_item_content);
		setContent(item, content);
		// The intent carries no extras, so the opened screen receives nothing from this message.
		holder.itemView.findViewById(R.id.text_chat_item_content)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(mContext,
								GroupInvitationActivity.class);
						mContext.startActivity(intent);
					}
				});

	}

	@Override
	public boolean isSupport(AbstractMsgHis bean) {
        // Only the message type differs from ChatTextView; the view type and the layout check are
        // inherited.
        if (bean != null && !StringUtils.isNullOrEmpty(bean.msgType)) {
            return bean.msgType.equals("SERVFORWARD");
        }
        return false;
	}
	
}
