/*
 * A Handler that hides the meeting activity's top and right menus when sendHideControllMessage
 * posts its message. The activity is held weakly, so a pending message does not keep it alive, and
 * a message that arrives after it is collected is ignored.
 */
package com.dorlaria.meeting.view;

import android.os.Handler;
import android.os.Message;

import com.dorlaria.meeting.activity.MeetingVideoActivity;

import java.lang.ref.WeakReference;

public class MenuHideHandler extends Handler {

    private WeakReference<MeetingVideoActivity> weakRef;

    private final int MSG_HIDE=1;

    public MenuHideHandler(MeetingVideoActivity activity){
        weakRef=new WeakReference<MeetingVideoActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        MeetingVideoActivity activity=weakRef.get();
        if(activity!=null){
            if(msg.what==MSG_HIDE){
                activity.hideTopAndRightMenu();
            }
        }
        super.handleMessage(msg);
    }

    public void sendHideControllMessage(){
        // The message is queued on this handler's own looper and handled there.
        Message msg=obtainMessage(MSG_HIDE);
        msg.sendToTarget();
    }
}
