/*
 * Shows WITHDRAWAL messages as a notice row and, while the message is recent enough, appends a
 * clickable edit label. The label appears only when attribute1 is non-empty and less than
 * MSG_EDIT_TIME has passed since sendDate. Tapping it checks the time again and either reports
 * expiry in a dialog or hands the message to onRevokeMessage4EditClickListener on the callback.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.PublicDialog;

import java.util.Date;

/**
 * 撤回编辑显示的view
 *
 */
public class ChatWithDrawalLView extends ChatNoticeView {

	/**
	 * 1000 * 60 * 3 = 180000 ms. The expiry text in EditClickSpan is formatted with the literal 3,
	 * so both must change together.
	 */
	public static final int MSG_EDIT_TIME = 1000 * 60 * 3;//消息编辑有效时长（毫秒）


	@Override
	public boolean isSupport(AbstractMsgHis bean) {
        if (bean != null && !StringUtils.isNullOrEmpty(bean.msgType)) {
            return bean.msgType.equals("WITHDRAWAL");
        }
        return false;
	}
	
	
	/**
	 * Matches the notice layout; getViewType is not overridden here, so the type comes from
	 * ChatNoticeView.
	 */
	@Override
	public boolean isSupport(int viewType) {
		return viewType == R.layout.item_chat_notice;
	}

	@Override
	public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder,
			int position, final  AbstractMsgHis item,
			final IMsgTypeCallBack listener) {
		mContext = context;
		showDate(item, (TextView) holder.itemView.findViewById(R.id.text_chat_item_time));
		
        TextView textChatItemNotice = (TextView) holder.itemView.findViewById(R.id.text_chat_item_notice);
        textChatItemNotice.setText(item.messageContent);
        // A recycled row may carry a listener from an earlier bind, so it is cleared before the
        // span may add its own handling.
        textChatItemNotice.setOnClickListener(null);
        if(!StringUtils.isNullOrEmpty(item.attribute1)) {
            //编辑  有效时间内
            Date currentDate = new Date();
            // For example, a message sent 100 s ago gives 100000 < 180000, so the label is shown;
            // once 180 s have passed only the plain text stays.
            if ((currentDate.getTime() - item.sendDate.getTime()) < MSG_EDIT_TIME) {
                String msgChange = item.messageContent + "\t" + mContext.getString(R.string.msg_edit_withdrawal);
                SpannableString ss = new SpannableString(msgChange);
                ClickableSpan span = new EditClickSpan(msgChange, item, listener);
                // The span starts where the appended edit label begins, so only the label is
                // clickable. For example, "abc" + "\t" + label puts the tab at 3 and starts the
                // span at 4, whatever characters messageContent itself holds.
                ss.setSpan(span, msgChange.length() - mContext.getString(R.string.msg_edit_withdrawal).length(), msgChange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textChatItemNotice.setText(ss);
                // LinkMovementMethod is what lets the ClickableSpan receive taps inside the
                // TextView.
                textChatItemNotice.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                textChatItemNotice.setText(item.messageContent);
            }
        }
	}

    class EditClickSpan extends ClickableSpan {

        String text;
        AbstractMsgHis bean;
        IMsgTypeCallBack msgTypeCallBack;

        public EditClickSpan(String s, AbstractMsgHis item, IMsgTypeCallBack msgTypeCallBack) {
            text = s;
            bean = item;
            this.msgTypeCallBack = msgTypeCallBack;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the colour is set and super is not called, so the label is drawn without the
            // default link underline.
            ds.setColor(mContext.getResources().getColor(R.color.msg_edit_witdrawal));
        }

        @Override
        public void onClick(View widget) {
            //  回到编辑页面
            if (msgTypeCallBack != null && bean != null) {
                Date currentDate = new Date();
                // The check repeats on click because the row can be tapped long after it was bound
                // with the label showing.
                if ((currentDate.getTime() - bean.sendDate.getTime()) >= MSG_EDIT_TIME) {
                    String message = String.format(mContext.getString(R.string.msg_edit_withdrawal_error), 3);
                    final PublicDialog publicRedDialog = new PublicDialog(mContext);
                    publicRedDialog.setContent(message);
                    publicRedDialog.setLeftButton(R.string.sure);
                    publicRedDialog.showDialog();

                    return;
                }

                msgTypeCallBack.onRevokeMessage4EditClickListener(bean);

            }
        }
    }


}
