/*
 * Shared base for chat message item renderers: it holds the context, a config map and an optional
 * long-press handler, and binds the parts every message bubble has in common. init hands the
 * config parameter list to initManager, which creates the long-press handler by reflection.
 * onCreate and onNotifyData store the context and map and refresh readMsgStamp. Subclasses call
 * initBaseInfo from their bind code, which shows the date and then, by moduleType, sets up the
 * single, group or public-account avatar, click handlers and send state. Throughout, a message
 * counts as the user's own only when fromType is USER and fromId equals VPClient.getUserId();
 * everything else is handled as incoming.
 */
package com.dorlaria.chat.msgtype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlaria.R;
import com.dorlaria.app.AppConfigConstance;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.IWPTBean;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.chat.activity.ServiceNoChatInfoActivity;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.interfaces.IChatItemDetail;
import com.dorlaria.chat.interfaces.IChatMsgLongClick;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 消息类型，item 实现基类，约束相关信息
 */
public abstract class AbstractMsgChatItem implements IChatItemDetail {

    /**
     * Set by onCreate and onNotifyData, and overwritten by subclasses at each bind; onDestroy sets
     * it to null, and the avatar click handlers check for null before navigating.
     */
    protected Context mContext;
    protected List<ChatConfigParams> configParams;

    /**
     * 长按实现
     */
    protected IChatMsgLongClick iChatMsgLongClick = null;
    /**
     * Map passed on create or notify; the only key read here is "readMsgStamp".
     */
    protected  Map<String, Object>  config = null;
    /**
     * Stamp up to which the peer has read. An own single-chat message with msgStamp at or below it
     * shows as read: with readMsgStamp 120, a message stamped 118 reads as read and one stamped
     * 125 as unread.
     */
    protected long readMsgStamp = 0;





    /**
     * Must run before items are bound, because it is what creates the long-press handler that
     * initLongClickListener uses.
     */
    @Override
    public void init(List<ChatConfigParams> configParams) {
        this.configParams = configParams;
        initManager(configParams);
    }

    @Override
    public void onCreate(Context mContext, Map<String, Object>  config ) {
        this.mContext = mContext;
        this.config = config;
        initConfig( );
    }

    @Override
    public void onNotifyData(Context context, Map<String, Object> config) {
        this.mContext = context;
        this.config = config;

        initConfig( );

    }

    /**
     * A null or empty map keeps the previous readMsgStamp. Only a non-empty map that lacks the key
     * resets it to 0.
     */
    protected void initConfig( ) {
        if( config == null || config.size()==0){

        }else{
            if( config.containsKey("readMsgStamp")){
                // The cast unboxes the Object, so the stored value must be a Long; an Integer here
                // throws ClassCastException.
                readMsgStamp = (long)config.get("readMsgStamp");
            }else{
                readMsgStamp = 0;
            }
        }
    }





    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {

    }


    /**
     * 针对一些公共的属性进行初始化，扩展实现只需要关注自己的实现
     *
     * @param configParams
     */
    protected void initManager(List<ChatConfigParams> configParams) {

        // Every entry is checked, and each match overwrites the handler, so the last matching
        // entry decides the result. The name is compared ignoring case, and the value must be
        // non-blank.
        if (configParams == null || configParams.size() == 0) {

        } else {

            for (int i = 0; i < configParams.size(); i++) {

                ChatConfigParams configParams1 = configParams.get(i);

                if (configParams.get(i).getName().equalsIgnoreCase("ChatMsgLongClickManager")
                        && !StringUtils.isNullOrEmpty(configParams.get(i).getValue().trim())) {
                    // A failed instantiation returns null and replaces any handler set by an
                    // earlier matching entry.
                    iChatMsgLongClick = initIChatMsgLongClick(configParams1);
                }
            }
        }
    }


    /**
     * The value is a fully qualified class name, instantiated through its no-argument constructor.
     * Any failure is printed and yields null: a missing class, no accessible constructor, or a
     * class that does not implement IChatMsgLongClick.
     */
    private IChatMsgLongClick initIChatMsgLongClick(ChatConfigParams chatConfigParams1) {
        IChatMsgLongClick iChatMsgLongClick = null;
        if (chatConfigParams1 == null ||  StringUtils.isNullOrEmpty(chatConfigParams1.getName())
                ||  StringUtils.isNullOrEmpty(chatConfigParams1.getValue())) {

        } else {
            try {
                // Trimmed so surrounding whitespace in the configured value does not break the
                // class lookup.
                Class<?> clazz = Class.forName(chatConfigParams1.getValue().trim());
                iChatMsgLongClick = (IChatMsgLongClick) clazz.newInstance();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iChatMsgLongClick;
    }


    /**
     * Hands the long-press wiring for layoutControl to the configured handler. With no handler
     * configured, nothing is attached here.
     */
    public void initLongClickListener(Context context, String module, long userId,
                                         RecyclerView.ViewHolder holder,
                                         View layoutControl,
                                         int position,
                                         AbstractMsgHis msgChatBean,
                                         IMsgTypeCallBack msgTypeCallBack) {



        if (iChatMsgLongClick != null) {
            iChatMsgLongClick.init(context, module, userId, holder, layoutControl, position, msgChatBean, msgTypeCallBack);

        }

    }

    /**
     * 头像显示
     * @param iv_avatar
     * @param avatarString
     */
    protected void setAvatar(ImageView iv_avatar, String avatarString) {
       // Loads through ImageLoaderUtils with the current mContext, so a context must be set before
       // binding.
       ImageLoaderUtils.loadAvatar(mContext,iv_avatar,avatarString);
    }


    /**
     * 是否显示日期
     * @param msgChatBean
     * @param tv_date
     */
    public void showDate(AbstractMsgHis msgChatBean,
                         TextView tv_date) {
       // Only the exact value "Y" shows the date; null or any other value uses GONE, so the row
       // takes no space.
       if( msgChatBean.isShowDate!=null && msgChatBean.isShowDate.equals("Y")){
           tv_date.setVisibility(View.VISIBLE);
           tv_date.setText(TimeUtil.getChatItemDate(msgChatBean.sendDate));
       }else{
           tv_date.setVisibility(View.GONE);
       }
    }


    /**
     * Indicators belong only to the user's own messages; for a null bean or an incoming message
     * both views are hidden.
     */
    protected void showState(AbstractMsgHis msgChatBean, View pb_chat_item_state, View img_chat_item_state) {
        if (msgChatBean == null || msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {
            pb_chat_item_state.setVisibility(View.GONE);
            img_chat_item_state.setVisibility(View.GONE);

        } else {
            if (msgChatBean.sendState != null) {
                //将pending状态进行处理，如果线程池中没有，表示消息发送未成功
                if (msgChatBean.sendState.equals("PENDING")
                        && (!VPIMClient.getInstance().isPendingMsg(msgChatBean.clientId))) {
                    // The bean itself is changed, so the checks below and any later bind see ERROR
                    // and the retry icon instead of the spinner.
                    msgChatBean.sendState = "ERROR";
                }

                // PENDING shows the progress view, and ERROR shows the status icon that callers
                // wire to resend. NORMAL and unknown states hide both.
                if (msgChatBean.sendState.equals("PENDING")) {
                    pb_chat_item_state.setVisibility(View.VISIBLE);
                    img_chat_item_state.setVisibility(View.GONE);
                } else if (msgChatBean.sendState.equals("ERROR")) {
                    pb_chat_item_state.setVisibility(View.GONE);
                    img_chat_item_state.setVisibility(View.VISIBLE);
                } else if (msgChatBean.sendState.equals("NORMAL")) {
                    pb_chat_item_state.setVisibility(View.GONE);
                    img_chat_item_state.setVisibility(View.GONE);
                } else {
                    pb_chat_item_state.setVisibility(View.GONE);
                    img_chat_item_state.setVisibility(View.GONE);
                }
            } else {
                pb_chat_item_state.setVisibility(View.GONE);
                img_chat_item_state.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entry point for subclasses. The bean is cast to AbstractMsgHis, so any other IWPTBean throws
     * ClassCastException. The layout needs a text_chat_item_time view.
     */
    protected void initBaseInfo(RecyclerView.ViewHolder holder,
                                IWPTBean iwptBean,
                                int position,
                                IMsgTypeCallBack msgTypeCallBack) {

        AbstractMsgHis msgChatBean = (AbstractMsgHis) iwptBean;
        TextView tv_date = (TextView) holder.itemView.findViewById(R.id.text_chat_item_time);
        showDate(msgChatBean,tv_date);

        initModuleBaseInfo(holder,msgChatBean.moduleType,msgChatBean,position,msgTypeCallBack);


    }


    /**
     * moduleType is compared ignoring case. Null, empty or unknown types leave the avatar,
     * listeners and state views as they were.
     */
    private void initModuleBaseInfo(RecyclerView.ViewHolder holder, String moduleType,  AbstractMsgHis msgChatBean, int position, IMsgTypeCallBack msgTypeCallBack) {
        if(StringUtils.isNullOrEmpty(moduleType)){

        }else if( moduleType.equalsIgnoreCase("SINGLE")){
            initSingleBaseType(holder,moduleType,msgChatBean,position,msgTypeCallBack);
        }else if( moduleType.equalsIgnoreCase("GROUP")){
            initGroupBaseType(holder,moduleType,msgChatBean,position,msgTypeCallBack);
        }else if( moduleType.equalsIgnoreCase("PUBLICNO")){
            initPublicNoBaseType(holder,moduleType,msgChatBean,position,msgTypeCallBack);
        }
    }

    /**
     * 单聊的时候不需要显示引名
     * @param holder
     * @param moduleType
     * @param msgChatBean
     * @param position
     * @param msgTypeCallBack
     */
    protected void initSingleBaseType(RecyclerView.ViewHolder holder, String moduleType,
                                     AbstractMsgHis msgChatBean,
                                     int position,
                                     IMsgTypeCallBack msgTypeCallBack) {

        View itemView = holder.itemView;

        //头像
        ImageView iv_item_avatar = (ImageView) itemView.findViewById(R.id.img_chat_item_avatar);

        // The user's own messages use the current user's stored avatar; others look up the avatar
        // by fromId through the user info manager.
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {
            setAvatar(iv_item_avatar,VPClient.getInstance().getUserInfoManager().getAvatar(msgChatBean.fromId));
        }else{
            setAvatar(iv_item_avatar,VPClient.getInstance().getCurrentUser().avatar);
        }

        // A tap opens the sender's user detail with name and avatar looked up by fromId; this
        // applies to the user's own avatar as well.
        iv_item_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext != null) {
                        VPClient.getInstance().toUserDetailActivity(mContext, "targetUserId",msgChatBean.fromId, "name",
                                VPClient.getInstance().getUserInfoManager().getName(msgChatBean.fromId), "avatar",VPClient.getInstance().getUserInfoManager().getAvatar(msgChatBean.fromId));
                }
            }
        });




        //if发送给的是自己，则显示菊花状态即可。
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {
          // 对方的消息不显示发送状态
        } else {
            // Send state and the resend tap are set up only for the user's own messages; a tap on
            // the status icon only forwards to the callback.
            showState(msgChatBean, itemView.findViewById(R.id.pb_chat_item_state),itemView.findViewById(R.id.img_chat_item_state));
            itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (msgTypeCallBack != null) {
                        msgTypeCallBack.onReSendClickListener(msgChatBean);
                    }
                }
            });
        }

    }

    /**
     * 群聊需要显示引名
     * @param holder
     * @param moduleType
     * @param msgChatBean
     * @param position
     * @param msgTypeCallBack
     */
    protected void initGroupBaseType(RecyclerView.ViewHolder holder,String moduleType,
                                     AbstractMsgHis msgChatBean,
                                     int position,
                                     IMsgTypeCallBack msgTypeCallBack) {
         View itemView = holder.itemView;
        ImageView iv_item_avatar = (ImageView) itemView.findViewById(R.id.img_chat_item_avatar);


        // Same avatar choice as in single chat: own messages use the current user's avatar, others
        // use the avatar looked up by sender id.
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {
            setAvatar(iv_item_avatar,VPClient.getInstance().getUserInfoManager().getAvatar(msgChatBean.fromId));
        }else{
            setAvatar(iv_item_avatar,VPClient.getInstance().getCurrentUser().avatar);
        }

        iv_item_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext != null) {
                    VPClient.getInstance().toUserDetailActivity(mContext, "targetUserId",  msgChatBean.fromId, "name",
                            VPClient.getInstance().getUserInfoManager().getName(msgChatBean.fromId), "avatar", VPClient.getInstance().getUserInfoManager().getAvatar(msgChatBean.fromId));
                }
            }
        });



        //if发送给的是自己，则显示菊花状态即可。
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {

            // The sender name appears only on incoming messages. The moduleType check hides it
            // again if this method is reached with SINGLE.
            TextView tv_name = (TextView) itemView.findViewById(R.id.tv_msg_item_chat_name);
            if( !msgChatBean.moduleType.equals("SINGLE")){
                tv_name.setVisibility(View.VISIBLE);

                tv_name.setText(   VPClient.getInstance().getUserInfoManager().getName(msgChatBean.fromId));
            }else{
                tv_name.setVisibility(View.GONE);
            }
            // Returning true consumes the long press, so the tap listener set above does not also
            // fire.
            iv_item_avatar.setOnLongClickListener(new View.OnLongClickListener() { //长按头像
                @Override
                public boolean onLongClick(View view) {
                    if (msgTypeCallBack != null) {
                        msgTypeCallBack.onAvatarLongClickListener( msgChatBean);
                    }

                    return true;
                }
            });
        } else {

            showState(msgChatBean, itemView.findViewById(R.id.pb_chat_item_state),itemView.findViewById(R.id.img_chat_item_state));
            itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (msgTypeCallBack != null) {
                        msgTypeCallBack.onReSendClickListener(msgChatBean);
                    }
                }
            });
        }



    }


    /**
     * 公众号聊天，对方的头像显示公众号头像，其他的只显示用户的状态信息即可。
     * @param holder
     * @param moduleType
     * @param msgChatBean
     * @param position
     * @param msgTypeCallBack
     */

    protected void initPublicNoBaseType(RecyclerView.ViewHolder holder,String moduleType,
                                        AbstractMsgHis msgChatBean,
                                        int position,
                                        IMsgTypeCallBack msgTypeCallBack) {
        //获取appId
        long appId;

        // For incoming messages the sender is the public account; for the user's own messages the
        // recipient (toId) is, so appId always names the account.
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {
             appId=msgChatBean.fromId;                                                 }else{

             appId=msgChatBean.toId ;
        }

        // Local lookup of the account record by appId. It may be null, which the avatar code below
        // handles.
        final MpAppHisV mpAppInfoV = DbOperationUtils.getMpAppHisV(appId);


        View itemView = holder.itemView;
        ImageView iv_item_avatar = (ImageView) itemView.findViewById(R.id.img_chat_item_avatar);

        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {

          // Without a stored record for appId, the public-account default avatar is shown.
          if( mpAppInfoV!=null) {

              ImageLoaderUtils.loadAvatar(mContext, iv_item_avatar, mpAppInfoV.appLogo, R.drawable.default_avatar_publicno);
          } else {
              // Clearing cancels any Glide load still aimed at this recycled view, so an earlier
              // request cannot replace the default image afterwards.
              Glide.clear(iv_item_avatar);
              iv_item_avatar.setImageResource(R.drawable.default_avatar_publicno);
          }
        }else{
            setAvatar(iv_item_avatar,VPClient.getInstance().getCurrentUser().avatar);
        }

        iv_item_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext != null) {
                //对方（公众号）的头像打开公众号信息，自己的头像打开用户详情
                if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                        || (msgChatBean.fromId != VPClient.getUserId())) {
                    // The account avatar opens the account info screen for appId with request code
                    // 103. The cast requires mContext to be an Activity.
                    Intent goServiceNo =
                            new Intent(mContext,
                                    ServiceNoChatInfoActivity.class);
                    goServiceNo.putExtra("id", appId);
                    ((Activity) mContext).startActivityForResult(goServiceNo, 103);
               }else{
                    VPClient.getInstance().toUserDetailActivity(mContext, "targetUserId",  msgChatBean.fromId, "name",
                            VPClient.getInstance().getUserInfoManager().getName(msgChatBean.fromId), "avatar", VPClient.getInstance().getUserInfoManager().getAvatar(msgChatBean.fromId));
                }
                 }
            }
        });

        //if发送给的是自己，则显示菊花状态即可。
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {
        } else {

            showState(msgChatBean, itemView.findViewById(R.id.pb_chat_item_state),itemView.findViewById(R.id.img_chat_item_state));
            itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (msgTypeCallBack != null) {
                        msgTypeCallBack.onReSendClickListener(msgChatBean);
                    }
                }
            });
        }

    }




    /**
     * After this, click handlers that check mContext do nothing until onCreate or a bind sets the
     * context again.
     */
    @Override
    public void onDestroy() {
        mContext = null;
    }

    /**
     * 设置已读未读
     * @param holder
     * @param msgChatBean
     */
    public void initLayoutReadInfo(RecyclerView.ViewHolder holder, AbstractMsgHis msgChatBean) {
        // Returns without touching the view when the holder, bean or moduleType is missing.
        if (holder == null || msgChatBean == null || msgChatBean.moduleType == null) {
            return;
        }
         // Read receipts are shown only when this app-wide switch is on.
         if( !AppConfigConstance.isSingleChatMsgRead){
             return;
         }

        //自己发送的消息
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {

        }else{
            // Layouts without the read label, such as incoming layouts, are skipped.
            if( holder.itemView.findViewById(R.id.text_chat_item_read)==null ){
               return;
            }
            TextView tv_read =  (TextView)holder.itemView.findViewById(R.id.text_chat_item_read) ;
            //只处理单聊的已读未读回执
            if( msgChatBean.moduleType.equalsIgnoreCase("SINGLE")){

                // A null sendState counts as not NORMAL. INVISIBLE keeps the label's space, so the
                // bubble does not shift when the state changes.
                if(!"NORMAL".equalsIgnoreCase(msgChatBean.sendState)){
                    tv_read.setVisibility(View.INVISIBLE);
                }else {
                    tv_read.setVisibility(View.VISIBLE);
                }
                // Uses mContext for resources, so a context must have been set by this point.
                tv_read.setTextColor(mContext.getResources().getColor(R.color.white));

                // Compares against the stamp from config; see readMsgStamp for a worked example.
                if( readMsgStamp>=msgChatBean.msgStamp){
                    tv_read.setBackgroundResource(R.drawable.shape_msg_read_single_chat);
                    tv_read.setText(mContext.getString(R.string.msg_read_single_chat));
                }else{
                    tv_read.setBackgroundResource(R.drawable.shape_msg_unread_single_chat);
                    tv_read.setText(mContext.getString(R.string.msg_unread_single_chat));
                }
            }



        }
    }

    /**
     * Message type renderers report false; a default layout presumably overrides this.
     */
    @Override
    public boolean isDefaultLayout() {
        return false;
    }
}
