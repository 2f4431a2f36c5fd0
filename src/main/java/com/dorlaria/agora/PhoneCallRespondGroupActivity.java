/*
 * Sets up the incoming group-call screen. It fills the group avatar and name from svrMsgHis, then
 * the caller's name and an audio or video invitation line. It then fixes the channel name and
 * stores it in AgoraUtils.channelName for other call code to read.
 */
package com.dorlaria.agora;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.utils.ImageLoaderUtils;

public class PhoneCallRespondGroupActivity extends PhoneCallRespondActivity{
    @Override
    protected void initView(){
        setContentView(R.layout.activity_phone_call_respond_group);
        ImageView imgGroup=(ImageView)findViewById(R.id.img_group);
        TextView  tvGroupName=(TextView)findViewById(R.id.tv_group_name);
        if(svrMsgHis!=null){
            ImageLoaderUtils.loadAvatar(PhoneCallRespondGroupActivity.this,imgGroup,svrMsgHis.attribute2,R.drawable.default_group);
            // An empty attribute3 shows as blank text, but chatName still takes the raw value,
            // which may be null.
            tvGroupName.setText(TextUtils.isEmpty(svrMsgHis.attribute3)?"":svrMsgHis.attribute3);
            chatName=svrMsgHis.attribute3;
        }
        TextView tvName=(TextView)findViewById(R.id.tv_name);
        String name = AgoraUtils.getName(PhoneCallRespondGroupActivity.this, id);
        tvName.setText(TextUtils.isEmpty(name)?"":name);
        TextView tvInvit=(TextView)findViewById(R.id.tv_invit);
        // Any chatType other than "AUDIO_ONLY", null included, gets the video invitation text.
        tvInvit.setText("AUDIO_ONLY".equals(chatType) ? getString(R.string.invite_you_join_audio_chat,"") : getString(R.string.invite_you_join_video_chat,""));
        long userId = VPClient.getUserId();
        if("SINGLE".equals(moduleType)){
            // the larger user id always comes first so both sides build the same channel name
            if(userId>id){
                // For example, userId 42 and id 7 give "single_42_7".
                channelName="single_"+userId+"_"+id;
            }else{
                channelName="single_"+id+"_"+userId;
            }
        }else{
            // When svrMsgHis is null, channelName keeps whatever value it already held.
            if(svrMsgHis!=null){
                channelName=svrMsgHis.attribute1;
            }
        }
        AgoraUtils.channelName=channelName;
    }
}
