/*
 * Shows a floating caller card for incoming calls from numbers in a contacts directory, and keeps
 * a local copy of that directory. register stores the context and attaches a call-state listener
 * and a broadcast receiver. On ringing, queryContactInfo looks the number up in the local table
 * and either draws the card or asks the server, whose reply is queued for storage and may draw the
 * card as well. On idle the card is removed, and a number with no known record is fetched without
 * showing anything. The flags isRunning and hasNumberRecord are shared by these callbacks, and
 * each user's show or hide choice is saved as JSON in shared preferences.
 */
package com.dorlaria.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorlaria.R;
import com.dorlaria.app.AppConfigConstance;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.chat.keyboard.util.ITBUtils;
import com.dorlaria.plugin.beans.gen.MpTelContactsV;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallManager {


    public static String KEY_SETTING_INCOMING = "KEY_SETTING_INCOMING";
    private static volatile CallManager callManager;
    protected Gson gson;
    protected WindowManager windowManager;
    protected List<UserInComingBean> inComingBeanList;
    protected boolean isIncomingDisplay = false;
    protected View mLayout;
    protected boolean isRunning = false; //是否有弹出框
    protected boolean hasNumberRecord = false; //当前号码是否执行过查询
    protected Context mContext;
    /**
     * Status bar height in pixels, measured on the first popup and reused to turn raw touch
     * positions into window offsets.
     */
    protected int stateBarHeigh = 0;
    /**
     * Drag state for the card: the finger position measured below the status bar, and the point
     * inside the card where the finger pressed.
     */
    protected int mRawY = 0;
    protected int mStartY = 0;

    private TelephonyManager manager;
    private MyPhoneStateListener listener;

    /**
     * Double-checked lazy lookup; the client supplies the instance, and release clears it so the
     * next call asks the client again.
     */
    public static CallManager getInstance() {
        if (callManager == null) {
            synchronized (CallManager.class) {
                if (callManager == null)
                    callManager = VPClient.getInstance().getCallManager();
            }
        }
        return callManager;
    }

    /**
     * Each call replaces the registered listener for call-state changes with a new one.
     */
    private void registePhoneService(){
        // Relies on mContext, which register sets before its first call here.
        manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (listener != null) {
            manager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        listener = new MyPhoneStateListener();
        // 注册一个监听器
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /* 监听电话状态的监听器*/
    class MyPhoneStateListener extends PhoneStateListener {
        /*
         * 第一个参数state 当前电话的状态 1.CALL_STATE_IDLE(无任何状态时) 2.CALL_STATE_OFFHOOK(接听电话时)
         * 3.CALL_STATE_RINGING(电话响铃时) 第二个参数incomingNumber 表示来电号码
         */
        String result = null;

        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 输出这种状态下手机状态为无任何活动
                    result += " 手机空闲起来了  ";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 输出为接听状态
                    result += " 电话被挂起了 ";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 输出来电号码
                    result += "  手机铃声响了，来电号码:" + incomingNumber;
                    break;
            }
            // Without a number only result changes. Ringing starts the lookup; idle ends the call
            // by fetching an unknown number without a card, removing any card and resetting the
            // record flag for the next call.
            if(!StringUtils.isNullOrEmpty(incomingNumber)) {
                if(state == TelephonyManager.CALL_STATE_RINGING) {
                    queryContactInfo(mContext,incomingNumber);
                } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    if (!hasNumberRecord) {
                        queryAllTelContactsInfoByTelNo(mContext, incomingNumber,false);
                    }
                    dismissIncomingToast();
                    hasNumberRecord = false;
                }

            }
            super.onCallStateChanged(state,incomingNumber);
        }
    }

    /**
     * 初始化来电权限设置列表
     */
    public void initInComingSetting(){
        // An empty string is stored when nothing was saved; Gson then yields null, and the readers
        // below check the list for null.
        String incomingString = SharedPreferencesUtils.getString(KEY_SETTING_INCOMING,"");
        // setIncomingDisplay reuses this Gson instance, so this method must run first; the
        // constructor makes sure it does.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        inComingBeanList = gson.fromJson(incomingString,new TypeToken<List<UserInComingBean>>(){}.getType());
    }

    /**
     * 当期登录user code 否开启来电黄页
     */
    public boolean isIncomingDisplay() {
        // Returns the stored choice for the current user, where a missing value or Y means show;
        // an entry with N gives false. With no matching entry the cached field is returned
        // unchanged, which is false on a new instance.
        if(inComingBeanList != null && inComingBeanList.size() != 0) {
            for (int i=0; i<inComingBeanList.size();i++){
                String userCode = inComingBeanList.get(i).getUserCode();
                if(userCode != null && userCode.equals(VPClient.getInstance().getCurrentUser().userCode)) {
                    String isDisplay = inComingBeanList.get(i).getIsIncomingDisplay();
                    if(StringUtils.isNullOrEmpty(isDisplay) || isDisplay.equalsIgnoreCase("Y")) {
                        isIncomingDisplay = true;
                    } else {
                        isIncomingDisplay = false;
                    }
                    break;
                }
            }
        }
        return isIncomingDisplay;
    }

    /**
     * 当期登录设置显示或隐藏来电黄页
     */
    public void setIncomingDisplay(boolean isIncomingDisplay) {
        // Only a change from the cached value is written: the current user's entry is updated or,
        // if there is none, appended, and the whole list is saved back as JSON.
        if(this.isIncomingDisplay != isIncomingDisplay) {
            this.isIncomingDisplay = isIncomingDisplay;
            if(inComingBeanList == null) {
                inComingBeanList = new ArrayList<>();
            }
            boolean superExist = false;
            if(inComingBeanList != null && inComingBeanList.size() != 0) {
                for (int i=0; i<inComingBeanList.size();i++){
                    String userCode = inComingBeanList.get(i).getUserCode();
                    if(userCode != null && userCode.equals(VPClient.getInstance().getCurrentUser().userCode)) {
                        inComingBeanList.get(i).setIsIncomingDisplay(this.isIncomingDisplay? "Y" : "N");
                        superExist = true;
                        break;
                    }
                }
            }
            if(!superExist) {
                inComingBeanList.add(new UserInComingBean(VPClient.getInstance().getCurrentUser().userCode,this.isIncomingDisplay? "Y" : "N"));
            }
            SharedPreferencesUtils.setString(KEY_SETTING_INCOMING,gson.toJson(inComingBeanList));
        }
    }

    /**
     * Outgoing-call broadcasts are ignored. From Android 8.0 the receiver only re-attaches the
     * call-state listener and leaves the work to it; on older versions it reads the number and the
     * state from the broadcast and follows the same ringing and idle steps as the listener.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String phoneNumber = null;
            String action = intent.getAction();
            String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if(!action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
                    registePhoneService();
                } else {
                    phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if(extra.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        queryContactInfo(context, phoneNumber);
                    }else if(extra.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        if (!hasNumberRecord) {
                            queryAllTelContactsInfoByTelNo(context,phoneNumber,false);
                        }
                        dismissIncomingToast();
                        hasNumberRecord = false;
                    } else if(extra.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    }
                }
            }
        }
    };

    /**
     * Loads the saved display settings and asks for a full directory refresh as soon as the
     * instance exists.
     */
    public CallManager() {
        initInComingSetting();
        queryAllTelContactsInfo();
    }

    public void queryAllTelContactsInfo() {
        // Asks for a single page of up to 10000 entries with a total count, sent under the current
        // user id.
        Page p = new Page();
        p.setLength(10000);
        p.setCount(true);
        VPClient.sendRequest(1242, "userId", VPClient.getUserId(), "page", p);
    }

    /**
     * Undoes register: it unregisters the receiver, stops call-state callbacks and drops the
     * singleton. The receiver is unregistered whenever a context is set, so this expects register
     * to have run.
     */
    public void release() {
        if(mContext!=null) mContext.unregisterReceiver(receiver);
        if(manager != null && listener != null) {
            manager.listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }
        callManager = null;
    }

    /**
     * A null context is ignored. The listener later passes the stored context to
     * showIncomingToast, which casts it to Activity.
     */
    public void register(Context context) {
        if (context == null)
            return;
        mContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registePhoneService();
        context.registerReceiver(receiver,filter);
    }

    /**
     * 根据电话接口获取员工信息.
     *
     * @param telNo 电话号码
     */
    public void queryContactInfo(Context context, String telNo) {
        // Without overlay permission on Android 6.0 and later, the lookup stops at once, before
        // any state changes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)){
            return;
        }
        // isRunning blocks a second lookup while a card is shown or a lookup is under way.
        if(isRunning || context == null || StringUtils.isNullOrEmpty(telNo) ) return;
        // If popups are turned off for the app or for this user, any card already shown is
        // removed.
        if(!AppConfigConstance.isIncomingToast || !isIncomingDisplay()) {
            isRunning = false;
            dismissIncomingToast();
            return;
        }
        MpTelContactsV telContacts = null;
        isRunning = true;
        try {
            // The local lookup matches TEL_NO exactly; a query error is printed and counts as no
            // match.
            QueryBuilder<MpTelContactsV, Long> query = VPClient.<MpTelContactsV, Long>getDao(MpTelContactsV.class).queryBuilder();
            query.where().eq("TEL_NO", telNo);
            telContacts = query.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (telContacts != null) {
            hasNumberRecord = true;
            showIncomingToast(context, telContacts);
        } else {
            // On a local miss both flags are cleared and the server is asked with isShowToast
            // true, so its reply can draw the card.
            isRunning = false;
            hasNumberRecord = false;
            queryAllTelContactsInfoByTelNo(context,telNo,true);
        }
    }

    public void showIncomingToast(Context context, MpTelContactsV telContacts) {
        if(context == null || telContacts == null) {
            isRunning = false;
            return;
        }
        // The context must be an Activity, which supplies the layout inflater and the status bar
        // height.
        Activity ac = (Activity) context;
        // An earlier card is removed before a new one is inflated, so mLayout only ever tracks one
        // card.
        if(mLayout != null) {
            windowManager.removeView(mLayout);
        }
        mLayout = ac.getLayoutInflater().inflate(R.layout.layout_incoming, null);
        ImageView exit = (ImageView)mLayout.findViewById(R.id.img_incoming_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIncomingToast();
            }
        });
        TextView name = (TextView)mLayout.findViewById(R.id.text_incoming_name);
        if (!StringUtils.isNullOrEmpty(telContacts.userName)) {
            name.setText(telContacts.userName);
        }

        TextView department = (TextView)mLayout.findViewById(R.id.text_incoming_department);
        if (!StringUtils.isNullOrEmpty(telContacts.deptName)) {
            String departmentName = telContacts.deptName;
            if (!StringUtils.isNullOrEmpty(telContacts.orgName)) {
                departmentName = telContacts.orgName + "-" + telContacts.deptName;
            }
            // With both names present the label reads (Org-Dept) inside full-width brackets; with
            // only a department, it shows that name alone.
            department.setText( "（"+ departmentName +"）");
        }

        ImageView imgAvatar = (ImageView) mLayout.findViewById(R.id.img_incoming_avatar);
        if (StringUtils.isNullOrEmpty(telContacts.avatar)) {
            telContacts.avatar = "";
        }
        ImageLoaderUtils.loadAvatar(context, imgAvatar, telContacts.avatar);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        if(stateBarHeigh == 0) {
            stateBarHeigh = ITBUtils.getStateBarHeigh(ac);
        }

        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging moves the card up and down: mStartY keeps where the finger pressed
                // inside the card, and each move sets y to the finger's height below the status
                // bar minus that offset. For example, with a 60 px bar, a press at raw 560 and
                // local 40, moving to raw 660 gives y = 600 - 40 = 560.
                mRawY = (int) (event.getRawY() - stateBarHeigh);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        params.y = mRawY - mStartY;
                        windowManager.updateViewLayout(mLayout, params);
                        break;
                }
                return true;
            }
        });

        // A system alert window that shows over the lock screen, never takes focus and spans the
        // full width.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = 1;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        float density = context.getResources().getDisplayMetrics().density;

        params.x = 0;
        // The card starts 230 dp below the top, converted to pixels by the screen density, so at
        // density 2 it sits 460 px down.
        params.y = (int) (230 * density);

        // The window manager comes from the application context and is kept, so later removal and
        // drag updates use the same one.
        windowManager = (WindowManager)VPClient.getInstance().getApplicationContext().getSystemService(VPClient.getInstance().getApplicationContext().WINDOW_SERVICE);
        windowManager.addView(mLayout, params);
    }

    /**
     * isRunning is cleared even when no card is shown, which lets the next ringing call start a
     * lookup.
     */
    public void dismissIncomingToast() {
        isRunning = false;
        if(mLayout != null) {
            windowManager.removeView(mLayout);
            mLayout = null;
        }
    }

    /**
     * Asks the server for directory entries that match the number. A non-null contacts array is
     * parsed, queued for the local database, and marks the number as known; when isShowToast is
     * set and at least one entry came back, the first entry replaces any current card. Network
     * errors and malformed replies are dropped without notice.
     */
    protected void queryAllTelContactsInfoByTelNo(final Context context, String telNo,final boolean isShowToast) {
        if(StringUtils.isNullOrEmpty(telNo)) return;
        String url = UrlConstants.MP_HOST + "com.dorlaria.plugin.tool.svr.queryAllTelContactsInfoByTelNo.biz.ext";
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        try {
            JSONObject data = new JSONObject();

            data.put("telNo", telNo);

            RequestUtils.rest(url, data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.has("contacts") && !response.isNull("contacts")) {
                        try {
                            if(response.get("contacts") == null) return;
                            JSONArray results = response.getJSONArray("contacts");
                            List<MpTelContactsV> list = gson.fromJson(results.toString(),new TypeToken<List<MpTelContactsV>>(){}.getType());
                            VPClient.getInstance().getDbHandlerQueue().push(8, list);
                            hasNumberRecord = true;
                            if(isShowToast && list != null && list.size() > 0) {
                                dismissIncomingToast();
                                showIncomingToast(context,list.get(0));
                            }
                        } catch (JSONException e) {}
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The per-user display setting as stored in JSON; a new bean defaults to Y, which means show.
     */
    public static class UserInComingBean {
        private String userCode;
        private String isIncomingDisplay = "Y";

        public UserInComingBean(){

        }

        public UserInComingBean(String userCode,String isIncomingDisplay) {
            this.userCode = userCode;
            this.isIncomingDisplay = isIncomingDisplay;
        }

        public String getUserCode() {
            return userCode;
        }

        public void setUserCode(String userCode) {
            this.userCode = userCode;
        }

        public String getIsIncomingDisplay() {
            return isIncomingDisplay;
        }

        public void setIsIncomingDisplay(String isIncomingDisplay) {
            this.isIncomingDisplay = isIncomingDisplay;
        }
    }

}
