/*
 * Supplies the custom action view for a menu item, built from the send-button layout. A tap posts
 * a RequestCompleteEvent with what set to -1001 on the default EventBus. A long press opens
 * WorkCirclePublishTextActivity. The context given to the constructor is kept and used both to
 * inflate the view and to start the activity.
 */
package com.dorlaria.circle.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.circle.activity.WorkCirclePublishTextActivity;
import com.dorlaria.request.RequestCompleteEvent;

import org.greenrobot.eventbus.EventBus;

public class SendButtonActionProvider extends ActionProvider {

    /**
     * Kept because onCreateActionView and the long-press listener both need it after construction.
     */
    private Context mContext;

    public SendButtonActionProvider(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public View onCreateActionView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_workcircle_sendbutton,null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestCompleteEvent event = new RequestCompleteEvent();
                // Subscribers on the default EventBus tell this tap apart by its what value, which
                // is the only field set here.
                event.what = -1001;
                EventBus.getDefault().post(event);

            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(mContext, WorkCirclePublishTextActivity.class);
                mContext.startActivity(intent);
                // Returning true consumes the long press, so the tap listener above does not also
                // run when the finger lifts.
                return true;
            }
        });
        return view;
    }
}
