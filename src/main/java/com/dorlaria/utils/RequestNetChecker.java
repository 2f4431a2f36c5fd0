/*
 * Turns a failed request event into a user-facing message and either shows it as a toast or writes
 * it to the log. Both check methods return false in every case.
 */
package com.dorlaria.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.tencent.mm.sdk.platformtools.Log;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.request.RequestErrorEvent;

public class RequestNetChecker {
    public static boolean checkIsNetError(Context context,RequestErrorEvent event){

        // A NoConnectionError replaces any message with the no-network text. Any other error keeps
        // the event's message, and only an empty one falls back to the generic request error.
        if(event!=null&&event.exception!=null){
            if(event.exception instanceof NoConnectionError){
                event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
            }
        }
        if(TextUtils.isEmpty(event.errMsg)){
            event.errMsg = context.getResources().getString(R.string.request_error);
        }
        alertError(context, event.errMsg);
        return false;
    }
    public static boolean checkLogNetError(Context context,RequestErrorEvent event,int TAG){

        if(event!=null&&event.exception!=null){
            if(event.exception instanceof NoConnectionError){
                event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
            }
        }
        if(TextUtils.isEmpty(event.errMsg)){
            event.errMsg = context.getResources().getString(R.string.request_error);
        }
        // The int parameter is only printed, as "queryPoint", to tell call sites apart in the log.
        Log.i("Error","error msg:"+event.errMsg+" queryPoint:"+TAG);
        return false;
    }

    public static void alertError(Context context,String msg){
         Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void alertError(Context context,int errorType){
        // errorType is used as a string resource id, so it must name an existing string.
        alertError(context,context.getResources().getString(errorType));
    }
    public static void alertNetError(Context context){
        Toast.makeText(context, context.getResources().getString(R.string.request_error), Toast.LENGTH_SHORT).show();
    }
    public static void alertMobileNetError(Context context){
        Toast.makeText(context, context.getResources().getString(R.string.error_net_alert), Toast.LENGTH_SHORT).show();
    }
}
