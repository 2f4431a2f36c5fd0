/*
 * Plays a sound, vibrates and posts status-bar notifications for incoming messages, following
 * per-user settings kept as a JSON list under one SharedPreferences key. The singleton loads the
 * entry whose userCode matches its own on construction; the change methods update the fields and
 * rewrite that entry through updateMsgNotice. Every alert path first asks isNotice, which combines
 * the master switch with the do-not-disturb state. All paths share beforeTime, so sound and
 * vibration come at most once per 5-second remindTime window while notifications still post;
 * because beforeTime is reset on every call, messages arriving every 3 s alert only on the first.
 */
package com.dorlaria.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.contact.activity.NewFriendActivity;
import com.dorlaria.msg.ChatMouduleTypeManager;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.utils.NotifyUtil;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息通知-震动-声音
 */
public class MsgNoticeUtil {

    /**
     * One shared player for the alert sound; player() rebuilds it after any playback failure.
     */
    MediaPlayer mediaPlayer;

    private String userCode = "";
    /**
     * Minimum gap in milliseconds between two audible or vibrating alerts.
     */
    private long remindTime = 5000;
    /**
     * Time in milliseconds of the last alert attempt, whether or not it sounded.
     */
    private long beforeTime = 0;

    /**
     * Defaults used until a stored entry for this userCode overrides them.
     */
    protected boolean isNewMsgNotice = true;
    protected boolean isVoice = true;
    protected boolean isVibration = true;

    protected boolean isBanNotice = false;
    protected String stateBanNotice = "N";

    /**
     * Preference key holding the JSON array of UserMsgNoticeBean entries for all users.
     */
    public static String KEY_SETTING_NEWMSG_NOTICE = "newMsgNotice";

    public static String KEY_JSON_NOTICE_NEWMSGNOTICE = "isNewMsgNotice";
    public static String KEY_JSON_NOTICE_VOICE = "isVoice";
    public static String KEY_JSON_NOTICE_VIBRATION = "isVibration";
    public static String KEY_JSON_BANNOTICE_STATE = "stateBanNotice";


    public MsgNoticeUtil(Context contxt) {
        // Unlike the no-arg constructor, userCode is not taken from the current user here.
        vibrator = (Vibrator) contxt.getSystemService(Context.VIBRATOR_SERVICE);
        initMediaPlayer();
        initAppNoticeSetting();

    }


    public MsgNoticeUtil() {
        MpUsers user = VPClient.getInstance().getCurrentUser();
        if (user != null) this.userCode = user.userCode;
        vibrator = (Vibrator) VPClient.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        initMediaPlayer();
        initAppNoticeSetting();
    }

    /**
     * 初始化设置消息通知框
     */
    public void initAppNoticeSetting() {

        // Gson returns null for the empty default string, so with nothing stored the method
        // returns early and the field defaults stay.
        String msgNoticeString = SharedPreferencesUtils.getString(KEY_SETTING_NEWMSG_NOTICE, "");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        List<UserMsgNoticeBean> userMsgNoticeBeans = gson.fromJson(msgNoticeString, new TypeToken<List<UserMsgNoticeBean>>() {
        }.getType());
        if (userMsgNoticeBeans == null || userMsgNoticeBeans.size() == 0)
            return;

        for (int i = 0; i < userMsgNoticeBeans.size(); i++) {
            String userCode = userMsgNoticeBeans.get(i).getUserCode();
            // Only the first entry whose userCode equals this instance's userCode is applied;
            // entries without a code are skipped.
            if (userCode == null || !userCode.equals(this.userCode)) {
                continue;
            }
            UserMsgNoticeBean bean = userMsgNoticeBeans.get(i);
            isNewMsgNotice = bean.isNewMsgNotice();
            isVoice = bean.isVoice();
            isVibration = bean.isVibration();
            // An empty stored state is treated as "N", receive everything.
            stateBanNotice = TextUtils.isEmpty(bean.getBanNoticeState()) ? "N" : bean.getBanNoticeState();
            break;
        }
    }

    private static MsgNoticeUtil instance;

    public synchronized static MsgNoticeUtil getInstance() {
        if (instance == null) {
            // Created once; the userCode read at this point is kept for the instance's lifetime.
            instance = new MsgNoticeUtil();
        }
        return instance;
    }

    public synchronized static MsgNoticeUtil getInstance(Context contxt) {
        if (instance == null) {
            // Prepares SharedPreferencesUtils with the given context before the constructor reads
            // settings from it.
            SharedPreferencesUtils.getInstance(contxt);
            instance = new MsgNoticeUtil(contxt);
        }
        return instance;
    }

    public boolean isBanNoitce() {
        // "Y" always bans and "N" never does. "I" allows alerts only for hours 9 through 21: 08:30
        // is banned, 09:00 and 21:59 are allowed, 22:00 is banned. Any other value leaves
        // isBanNotice at its previous result.
        if (stateBanNotice.equalsIgnoreCase("Y")) {
            isBanNotice = true;
        } else if (stateBanNotice.equalsIgnoreCase("I")) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if ((hour > 8 && hour < 22)) {
                isBanNotice = false;
            } else {
                isBanNotice = true;
            }
        } else if (stateBanNotice.equalsIgnoreCase("N")) {
            isBanNotice = false;
        }
        return isBanNotice;
    }


    //震动
    Vibrator vibrator;

    private void vibrate() {
        // Fetches the system vibrator again if it was not obtained, then vibrates for 300 ms.
        if (vibrator == null)
            vibrator = (Vibrator) VPClient.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }


    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // seekTo(0) on completion rewinds the player so the same source can start again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //播放完成后自动将播放地址指针归零，以避免第二次无法播放的问题。
                mp.seekTo(0);
            }
        });
    }

    //提示音
    private void player() {
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        try {
            // MediaPlayer accepts setDataSource only in the idle state, so the player is reset
            // before each load.
            mediaPlayer.reset();
            try {
                AssetFileDescriptor afd = VPClient.getInstance().getApplicationContext().getResources().openRawResourceFd(R.raw.alert);
                // If loading the raw alert fails, the error is swallowed here, prepare then
                // throws, and the outer catch rebuilds the player.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch (Exception e) {
            }

            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            initMediaPlayer();
        }
    }

    public boolean isNotice() {
        if (isNewMsgNotice && !isBanNoitce()) {
            return true;
        }
        return false;
    }

    /**
     * 时间控制的消息通知(声音提示，震动提示)
     */
    public void msgNotice() {
        // Sound needs the voice setting and a normal ringer mode, while vibration needs only its
        // own setting.
        if (System.currentTimeMillis() - beforeTime >= remindTime && isNotice()) {
            if (isVoice) {
                if (isSystemRingNormal())
                    player();
            }
            // 振动
            if (isVibration)
                vibrate();
        }
        // Updated even when the alert was suppressed, so a steady stream of messages keeps
        // extending the quiet window.
        beforeTime = System.currentTimeMillis();
    }

    /**
     * 判断系统提示音是不是正常模式
     */
    public boolean isSystemRingNormal() {
        AudioManager audioManager = (AudioManager) VPClient.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes both return false.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            return true;
        }
        return false;
    }


    /**
     * 设置消息提示框
     *
     * @param isNewMsgNotice 是否消息提示
     * @param isVoice        声音开关
     * @param isVibration    震动开关
     */
    public void changeMsgNoticeState(boolean isNewMsgNotice, boolean isVoice, boolean isVibration) {

        this.isNewMsgNotice = isNewMsgNotice;
        this.isVoice = isVoice;
        this.isVibration = isVibration;

        // Persists under this instance's userCode with the current do-not-disturb state unchanged.
        updateMsgNotice(userCode, stateBanNotice, isNewMsgNotice, isVoice, isVibration);

    }

    /**
     * 修改消息免打扰的状态
     *
     * @param stateBanNotice
     */
    public void changeBanNoticeStatus(String stateBanNotice) {

        // An empty state is stored as "N".
        if (TextUtils.isEmpty(stateBanNotice))
            stateBanNotice = "N";
        this.stateBanNotice = stateBanNotice;
        updateMsgNotice(userCode, stateBanNotice, isNewMsgNotice, isVoice, isVibration);

    }


    /**
     * 修改消息通知设置
     *
     * @param userCode
     * @param stateBanNotice
     * @param isNewMsgNotice
     * @param isVoice
     * @param isVibration
     */
    public void updateMsgNotice(String userCode, String stateBanNotice, boolean isNewMsgNotice, boolean isVoice, boolean isVibration) {

        // Nothing is saved without a userCode and state; this parameter userCode, not the field,
        // picks the entry.
        if (TextUtils.isEmpty(userCode) || TextUtils.isEmpty(stateBanNotice)) {
            LogUtils.e("MsgNoticeUtil.updateMsgNotice param userCode or stateBanNotice is null");
            return;
        }

        String msgNoticeString = SharedPreferencesUtils.getString(KEY_SETTING_NEWMSG_NOTICE, "");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        List<UserMsgNoticeBean> userMsgNoticeBeans = gson.fromJson(msgNoticeString, new TypeToken<List<UserMsgNoticeBean>>() {
        }.getType());


        boolean isFind = false;
        if (userMsgNoticeBeans != null && userMsgNoticeBeans.size() != 0) {

            // The first matching entry is updated in place; when none matches, a new entry is
            // appended.
            for (int i = 0; i < userMsgNoticeBeans.size(); i++) {
                String userCodeTemp = userMsgNoticeBeans.get(i).getUserCode();
                if (userCodeTemp == null || !userCodeTemp.equals(userCode)) {
                    continue;
                }
                isFind = true;
                userMsgNoticeBeans.get(i).setBanNoticeState(stateBanNotice);
                userMsgNoticeBeans.get(i).setNewMsgNotice(isNewMsgNotice);
                userMsgNoticeBeans.get(i).setVibration(isVibration);
                userMsgNoticeBeans.get(i).setVoice(isVoice);
                break;
            }
        }

        if (!isFind) {
            if (userMsgNoticeBeans == null || userMsgNoticeBeans.size() == 0)
                userMsgNoticeBeans = new ArrayList<UserMsgNoticeBean>();
            UserMsgNoticeBean userMsgNoticeBean = new UserMsgNoticeBean();
            userMsgNoticeBean.setUserCode(userCode);
            userMsgNoticeBean.setBanNoticeState(stateBanNotice);
            userMsgNoticeBean.setNewMsgNotice(isNewMsgNotice);
            userMsgNoticeBean.setVibration(isVibration);
            userMsgNoticeBean.setVoice(isVoice);
            userMsgNoticeBeans.add(userMsgNoticeBean);
        }

        // The whole list is written back, so the other users' entries are kept.
        SharedPreferencesUtils.setString(KEY_SETTING_NEWMSG_NOTICE, gson.toJson(userMsgNoticeBeans));
    }


    /**
     * 消息通知的实现
     *
     * @param context
     * @Title: showNoticication
     */
    public void showMsgHisNoticication(Context context, AbstractMsgHis msgHis) {
        boolean isNotice = isNotice();
        if (!isNotice) {
            return;
        }
        // The temp flags start from the settings and stay equal to them; only sound and vibrates
        // depend on the 5-second window and are null outside it.
        boolean isVoiceTemp = isVoice();
        boolean isVibrationTemp = isVibration();
        long[] vibrates = null;
        Uri sound = null;
        if (System.currentTimeMillis() - beforeTime >= remindTime && isNotice) {
            if (isVoice) {
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert);
                isVoiceTemp = true;
            }
            if (isVibration) {
                vibrates = new long[]{0, 100, 200, 300};
                isVibrationTemp = true;
            }

        }
        beforeTime = System.currentTimeMillis();
        ChatMouduleTypeManager chatMouduleTypeManager = VPIMClient.getInstance().getChatMouduleTypeManager();
        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        // Target order: the message's own intentName and category; else the
        // default_notification_intent_action string. A "class:" prefix loads an explicit class by
        // name, an "intent:" prefix becomes an action with the DEFAULT category, and any other
        // value opens the activity mapped to moduleType, with name and id extras.
        if (msgHis.intentName != null) {
            mIntent.setAction(msgHis.intentName); //Intent Action 名称
            if (msgHis.categoryName != null) {
                mIntent.addCategory(msgHis.categoryName);
            }
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String className = context.getResources().getString(R.string.default_notification_intent_action);
            if (className.indexOf("class:") == 0) {
                try {
                    mIntent.setClass(context, Class.forName(className.replace("class:", "")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (className.indexOf("intent:") == 0) {
                try {
                    mIntent.setAction(className.replace("intent:", ""));
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mIntent.setClass(context, chatMouduleTypeManager.getActivity(msgHis.moduleType));
                mIntent.putExtra("name", chatMouduleTypeManager.getNotifyTitle(msgHis));
                mIntent.putExtra("id", chatMouduleTypeManager.getContactId(msgHis));
            }
        }
        mIntent.addCategory("android.intent.category.LAUNCHER");
        // The request code is the contact id, so each contact keeps its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, intents of the same contact share one and take the latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                (int) chatMouduleTypeManager.getContactId(msgHis), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = chatMouduleTypeManager.getNotifyTitle(msgHis);
        if (StringUtils.isNullOrEmpty(title)) {
            title = context.getResources().getString(R.string.default_notification_message_text);
        }

        String contentText = chatMouduleTypeManager.getNotifyContent(msgHis);
        long groupId = msgHis.groupId;
        // Group messages share one notification per groupId; when groupId is 0, the contact id is
        // used. Casting to int keeps only the low 32 bits, so 4294967297L becomes 1.
        int notifyId = (int) groupId;
        if (notifyId == 0)
            notifyId = (int) chatMouduleTypeManager.getContactId(msgHis);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting happens only while a user is signed in; this path also updates the badge number.
        if (VPClient.getInstance().getCurrentUser() != null) {
            NotifyUtil notifyUtil = new NotifyUtil(context, notifyId);
            notifyUtil.notifyMsgAndSetBadgeNumber(contentIntent, R.drawable.ic_launcher, title,
                    title, contentText, isVoiceTemp, isVibrationTemp,
                    false, vibrates, sound);
        }
    }

    /**
     * 取消 某个通知
     *
     * @param notifyId
     */
    public static void cancelNoticication(long notifyId) {
        NotificationManager nm = (NotificationManager) VPClient.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Narrowed to int the same way the notification ids are when posted.
        nm.cancel((int) notifyId);
    }

    public String getStatusBanNotice() {
        return this.stateBanNotice;
    }

    public boolean isNewMsgNotice() {
        return isNewMsgNotice;
    }

    public void setNewMsgNotice(boolean isNewMsgNotice) {
        this.isNewMsgNotice = isNewMsgNotice;
    }

    public boolean isVoice() {
        return isVoice;
    }

    public void setVoice(boolean isVoice) {
        this.isVoice = isVoice;
    }

    public boolean isVibration() {
        return isVibration;
    }

    public void setVibration(boolean isVibration) {
        this.isVibration = isVibration;
    }

    /**
     * 新朋友-通知
     *
     * @param context
     * @param msgHis
     */
    public void showNewFriendNoticication(Context context, AbstractMsgHis msgHis) {
        boolean isNotice = isNotice();
        if (!isNotice) {
            return;
        }
        boolean isVoiceTemp = isVoice();
        boolean isVibrationTemp = isVibration();
        long[] vibrates = null;
        Uri sound = null;
        if (System.currentTimeMillis() - beforeTime >= remindTime && isNotice) {
            if (isVoice) {
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert);
                isVoiceTemp = true;
            }
            if (isVibration) {
                vibrates = new long[]{0, 100, 200, 300};
                isVibrationTemp = true;
            }
        }
        beforeTime = System.currentTimeMillis();

        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.setClass(context, NewFriendActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.addCategory("android.intent.category.LAUNCHER");
        // Request code 0 is fixed, so every new-friend notification shares one PendingIntent to
        // NewFriendActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getResources().getString(R.string.default_notification_title_new_friend);
        String contentText = msgHis.messageContent;
        if (StringUtils.isNullOrEmpty(contentText)) {
            contentText = context.getResources().getString(R.string.default_notification_content_new_friend);
        }
        // One notification per sender id, so a second request from the same sender replaces the
        // first.
        int notifyId = (int) msgHis.fromId;

        if (VPClient.getInstance().getCurrentUser() != null) {
            NotifyUtil notifyUtil = new NotifyUtil(context, notifyId);
            notifyUtil.notifyMsg(contentIntent, R.drawable.ic_launcher, title,
                    title, contentText, isVoiceTemp, isVibrationTemp,
                    false, vibrates, sound);
        }
    }


    /**
     * 有新消息
     */
    public void hasNewMessage(Context context, Class<?> clazz, String title, String contentText) {
        boolean isNotice = isNotice();
        if (!isNotice) {
            return;
        }
        boolean isVoiceTemp = isVoice();
        boolean isVibrationTemp = isVibration();
        long[] vibrates = null;
        Uri sound = null;
        if (System.currentTimeMillis() - beforeTime >= remindTime && isNotice) {
            if (isVoice) {
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert);
                isVoiceTemp = true;
            }
            if (isVibration) {
                vibrates = new long[]{0, 100, 200, 300};
                isVibrationTemp = true;
            }
        }
        beforeTime = System.currentTimeMillis();

        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.setClass(context, clazz);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.addCategory("android.intent.category.LAUNCHER");
        // The fixed request code means calls that target the same clazz share one PendingIntent
        // and take its latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Random id from 0 to 999, so two messages can land on the same id and replace each other;
        // unlike the other paths, no signed-in user is required.
        int notifyId = (int) (Math.random() * 1000);
        NotifyUtil notifyUtil = new NotifyUtil(context, notifyId);
        notifyUtil.notifyMsg(contentIntent, R.drawable.ic_launcher, title,
                title, contentText, isVoiceTemp, isVibrationTemp,
                false, vibrates, sound);

    }


    /**
     * One user's stored settings; Gson writes the field names as JSON keys and uses the field
     * defaults for keys missing from stored JSON.
     */
    public static class UserMsgNoticeBean {
        private String userCode;
        private boolean isNewMsgNotice = true;
        private boolean isVoice = true;
        private boolean isVibration = true;
        private String banNoticeState = "Y";//Y 禁止一切，N接收一切消息, I自定义时段

        public String getUserCode() {
            return userCode;
        }

        public void setUserCode(String userCode) {
            this.userCode = userCode;
        }

        public boolean isNewMsgNotice() {
            return isNewMsgNotice;
        }

        public void setNewMsgNotice(boolean isNewMsgNotice) {
            this.isNewMsgNotice = isNewMsgNotice;
        }

        public boolean isVoice() {
            return isVoice;
        }

        public void setVoice(boolean isVoice) {
            this.isVoice = isVoice;
        }

        public boolean isVibration() {
            return isVibration;
        }

        public void setVibration(boolean isVibration) {
            this.isVibration = isVibration;
        }

        public String getBanNoticeState() {
            return banNoticeState;
        }

        public void setBanNoticeState(String banNoticeState) {
            this.banNoticeState = banNoticeState;
        }

    }


}
