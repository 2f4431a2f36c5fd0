/*
 * Sets chatType to AUDIO_ONLY, then runs the inherited video chat click handling.
 */
package com.dorlaria.itb.apptype;

import android.content.Context;
import android.view.View;

public class ITBAudioChatType extends ITBVideoChatType {

    @Override
    public void onClick(Context context, View view) {
        chatType = "AUDIO_ONLY";
        super.onClick(context, view);
    }
}
