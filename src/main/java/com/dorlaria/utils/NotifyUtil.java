/*
 * Builds and posts notifications through one NotificationManager and one
 * NotificationCompat.Builder per instance. Most notify methods fill that builder with
 * setCompatBuilder, add a style, icon or actions, then call sent(). sent() builds the
 * notification, passes it to the badge helper, and posts it under NOTIFICATION_ID, so each post
 * replaces the previous one from this instance. Builder state carries over between calls unless a
 * method resets it. For example, a style, large icon or actions from one call remain for the next.
 * notify_progress only prepares the builder; setBuilderProgress is what posts.
 */
package com.dorlaria.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.badgenumber.BadgeNumberManagerXiaoMi;

import java.util.ArrayList;

/**
 * 1.显示带有进度条的通知栏 notify_progress
 * 2.显示带有按钮的通知栏   notify_button
 * 3.显示邮箱邮件合并的通知栏 notify_mailbox
 * 4.显示只有一句话的通知   notify_normal_singline
 * 5.自定义显示视图的通知栏   notify_customview
 * 6.显示大范围排版的多行信息  notify_normail_moreline
 * 7.显示大范围的图片信息    notify_bigPic
 */
public class NotifyUtil {
    int requestCode= (int) SystemClock.uptimeMillis();   //PendingIntent 的requestCode
    private Context mContext;
    private NotificationManager nm;
    private Notification notification;
    /**
     * Every notify call on this instance uses this id, so later posts update one notification
     * instead of adding new ones.
     */
    private int NOTIFICATION_ID = 0;
    private NotificationCompat.Builder cBuilder;
    private android.app.Notification.Builder nBuilder;

    public NotifyUtil(Context context, int notify_id) {
        this.NOTIFICATION_ID = notify_id;
        this.mContext = context;
        nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created once and reused by every compat-based method, which is why leftover settings can
        // carry into later notifications.
        cBuilder = new NotificationCompat.Builder(mContext);
    }


    /**
     * 设置通知的属性
     *
     * @param pIntent       设置click  Action
     * @param iconId        小图标
     * @param tickerText    小图标下面的字
     * @param contentTitle  标题
     * @param contentText   正文
     * @param defaults_sound     默认声音
     * @param defaults_vibrate   默认震动
     * @param defaults_light     默认light
     */
    private void setCompatBuilder(PendingIntent pIntent, int iconId, String tickerText, String contentTitle, String contentText, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {
        cBuilder.setContentIntent(pIntent);
        cBuilder.setSmallIcon(iconId);
        cBuilder.setTicker(tickerText);
        cBuilder.setContentTitle(contentTitle);
        cBuilder.setContentText(contentText);
        cBuilder.setWhen(System.currentTimeMillis());
        cBuilder.setAutoCancel(true);
        cBuilder.setPriority(Notification.PRIORITY_MAX);
        // Each flag adds its platform bit, so sound plus lights gives DEFAULT_SOUND |
        // DEFAULT_LIGHTS = 1 | 4 = 5. setDefaults replaces the old mask, so masks do not build up
        // across calls.
        int d = 0;
        if (defaults_sound) {
            d = d | Notification.DEFAULT_SOUND;
        }
        if (defaults_vibrate) {
            d = d | Notification.DEFAULT_VIBRATE;
        }
        if (defaults_light) {
            d = d | Notification.DEFAULT_LIGHTS;
        }
        cBuilder.setDefaults(d);
    }


    /**
     * 设置通知的属性
     *
     * @param pIntent       设置click  Action
     * @param iconId        小图标
     * @param tickerText    小图标下面的字
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBuilder(PendingIntent pIntent, int iconId, String tickerText, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {
        // A new platform builder is made on every call, so nothing carries over from earlier
        // multi-line notifications.
        nBuilder = new android.app.Notification.Builder(mContext);
        nBuilder.setContentIntent(pIntent);
        nBuilder.setSmallIcon(iconId);
        nBuilder.setTicker(tickerText);
        nBuilder.setWhen(System.currentTimeMillis());
        nBuilder.setPriority(Notification.PRIORITY_MAX);

        int d = 0;
        if (defaults_sound) {
            d = d | Notification.DEFAULT_SOUND;
        }
        if (defaults_vibrate) {
            d = d | Notification.DEFAULT_VIBRATE;
        }
        if (defaults_light) {
            d = d | Notification.DEFAULT_LIGHTS;
        }
        nBuilder.setDefaults(d);
    }

    /**
     * 单行通知显示
     *
     * @param pIntent          设置click  Action
     * @param iconId           小图标
     * @param tickerText       小图标下面的字
     * @param contentTitle     标题
     * @param contentText      正文
     * @param defaults_sound   默认声音
     * @param defaults_vibrate 默认震动
     * @param defaults_light   默认light
     */
    public void notify_normal_singline(PendingIntent pIntent, int iconId, String tickerText,
                                       String contentTitle, String contentText, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {
        setCompatBuilder(pIntent, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);
        // Clears the style, large icon, actions and progress bar that earlier calls may have left
        // on the shared builder. A progress of 0 of 0 that is not indeterminate shows no bar.
        cBuilder.setStyle(null);
        cBuilder.setLargeIcon(null);
        cBuilder.mActions = new ArrayList<NotificationCompat.Action>();
        cBuilder.setProgress(0, 0, false);


        sent();
    }

    /**
     * 普通的邮箱显示
     *
     * @param pIntent          设置click  Action
     * @param iconId           小图标
     * @param pic              大图标
     * @param partInfos        合并的数据
     * @param tickerText       小图标下面的字
     * @param contentTitle     标题
     * @param contentText      正文
     * @param defaults_sound   默认声音
     * @param defaults_vibrate 默认震动
     * @param defaults_light   默认light
     */
    @SuppressLint("NewApi")
    public void notify_mailbox(PendingIntent pIntent, int iconId, int pic, ArrayList<String> partInfos, String tickerText, String contentTitle, String contentText, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {

        setCompatBuilder(pIntent, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);

        //合并消息
        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), pic);
        cBuilder.setLargeIcon(b);
        // DEFAULT_ALL replaces the mask that setCompatBuilder built, so the three default flags
        // passed in have no effect here.
        cBuilder.setDefaults(Notification.DEFAULT_ALL);
        cBuilder.setAutoCancel(true);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // partInfos must not be null. An empty list gives an inbox with no lines and a summary of
        // "[0条]" plus the title.
        for (String part : partInfos) {
            //用户信息加入 邮件合并
            inboxStyle.addLine(part);
        }
        // For example, three lines and the title "Mail" give the summary "[3条]Mail".
        inboxStyle.setSummaryText("[" + partInfos.size() + "条]" + contentTitle);
        cBuilder.setStyle(inboxStyle);

        sent();
    }

    /**
     * 显示自定义视图的通知
     */
    public void notify_customview(RemoteViews views, PendingIntent pIntent, int iconId, String tickerText,
                                  boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {
        setCompatBuilder(pIntent, iconId, tickerText, null, null, defaults_sound, defaults_vibrate, defaults_light);

        // Built and posted directly rather than through sent(), so the badge helper is skipped.
        // The custom view is set on the built Notification, not on the builder.
        notification = cBuilder.build();
        notification.contentView = views;
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 多行显示
     */
    public void notify_normail_moreline(PendingIntent pIntent, int iconId, String tickerText,
                                        String contentTitle, String contentText,
                                        boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Sound and vibration are fixed on and lights off here, whatever flags the caller
            // passed. Those flags are used only in the fallback branch below.
            setBuilder(pIntent, iconId, tickerText, true, true, false);
            nBuilder.setContentTitle(contentTitle);
            nBuilder.setContentText(contentText);
            // This overrides the PRIORITY_MAX that setBuilder set, so multi-line notifications
            // post at high priority.
            nBuilder.setPriority(android.app.Notification.PRIORITY_HIGH);
            notification = new android.app.Notification.BigTextStyle(nBuilder).bigText(contentText).build();
            nm.notify(NOTIFICATION_ID, notification);
        } else {
            // Below API 16 there is no big-text style, so the text is shown in one line and a
            // toast tells the user.
            notify_normal_singline(pIntent, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);
            Toast.makeText(mContext, "您的手机低于Android 4.1.2，不支持多行通知显示！！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 带有进度条的通知栏
     */
    public void notify_progress(PendingIntent pIntent, int iconId, String tickerText,
                                String contentTitle, String contentText, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {
        // Only fills the builder and posts nothing. Call setBuilderProgress afterwards to show the
        // notification with its bar.
        setCompatBuilder(pIntent, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);
    }

    /**
     * 只显示切换一个按钮
     */

    public void notify_button(int iconId, int icon, String actionTitle, PendingIntent actionIntent_cancel,
                              String tickerText, String contentTitle, String contentText,
                              boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {

        requestCode= (int) SystemClock.uptimeMillis();


        // The button's intent is also the intent for tapping the notification body.
        setCompatBuilder(actionIntent_cancel, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);

        //按钮显示
        cBuilder.mActions = new ArrayList<NotificationCompat.Action>();
        cBuilder.addAction(icon, actionTitle, actionIntent_cancel);
        sent();
    }

    /**
     * 带有按钮的通知
     */
    public void notify_button(int iconId, int btn1_icon, String btn1_actionTitle, PendingIntent btn1_pIntent_cancel,
                              int btn2_icon, String btn2_actionTitle, PendingIntent btn2_pIntent_cancel,
                              String tickerText, String contentTitle, String contentText,
                              boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {

        requestCode= (int) SystemClock.uptimeMillis();

        // The second button's intent doubles as the tap action for the whole notification.
        setCompatBuilder(btn2_pIntent_cancel, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);
        //添加按钮

        cBuilder.mActions = new ArrayList<NotificationCompat.Action>();
        cBuilder.addAction(btn1_icon, btn1_actionTitle, btn1_pIntent_cancel);

        cBuilder.addAction(btn2_icon, btn2_actionTitle, btn2_pIntent_cancel);

        sent();
    }

    /**
     * 显示大范围的图片信息
     */
    @SuppressLint("NewApi")
    public void notify_bigPic(PendingIntent pIntent, int iconId, String tickerText,
                              String contentTitle, String contentText, int bigIcon, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {

        setCompatBuilder(pIntent, iconId, tickerText, contentTitle, null, defaults_sound, defaults_vibrate, defaults_light);
        NotificationCompat.BigPictureStyle b = new NotificationCompat.BigPictureStyle();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        // A sample size of 2 decodes the image at half its width and height, a quarter of the
        // pixels, to keep the bitmap small.
        options.inSampleSize = 2;
        Bitmap b1 = BitmapFactory.decodeResource(mContext.getResources(), bigIcon, options);
        b.bigPicture(b1);
        // The same bitmap also serves as the large icon in the expanded view.
        b.bigLargeIcon(b1);
        cBuilder.setContentText(contentText);
        cBuilder.setStyle(b);
        sent();

    }
    /**
     * Posts a notification with a large icon and, on API 21 and up, yes and no buttons. The tap
     * intent is pIntent, and treIcon is decoded as the large icon.
     */
    public void notify_HeadUp(PendingIntent pIntent, int iconId, int treIcon,String tickerText,
                                       String contentTitle, String contentText,
                                       int btn_icon_yes, String btn_actionTitle_yes, PendingIntent btn_pIntent_yes,
                                       int btn_icon_no,String btn_actionTitle_no, PendingIntent btn_pIntent_no,
                                       boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light) {

        setCompatBuilder(pIntent, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);
        cBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), treIcon));//获取图像
        // Below API 21 no buttons are added and a toast is shown, but the notification is still
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//判断版本5.0
            cBuilder.mActions = new ArrayList<NotificationCompat.Action>();
            cBuilder.addAction(btn_icon_yes, btn_actionTitle_yes, btn_pIntent_yes);
            cBuilder.addAction(btn_icon_no,btn_actionTitle_no,btn_pIntent_no);
        }else {
            Toast.makeText(mContext,"sdk < Andriod5.0",Toast.LENGTH_SHORT).show();
        }
        sent();
    }

    private void sent() {
        // The built notification is stored in the field and handed to the badge helper before it
        // is posted.
        LauncherBadgeNumberUntil.setBadgeNumberXiaoMi(notification=cBuilder.build());
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 设置角标数字
     * @param num 角标数字
     */
    private void sentAndSetBadgeNumber(int num) {
        // Same as sent(), except the given count is passed to the badge manager with the built
        // notification.
        BadgeNumberManagerXiaoMi.setBadgeNumber(notification=cBuilder.build(),num);
        nm.notify(NOTIFICATION_ID, notification);
    }

    public void clear() {
        // Cancels every notification this app has posted, not only NOTIFICATION_ID.
        nm.cancelAll();
    }

    /**
     * 设置通知进度，并更新
     *
     * @param progressMax   进度最大值
     * @param progress      当前进度
     * @param indeterminate 是否为不确定进度
     */
    public void setBuilderProgress(int progressMax, int progress, boolean indeterminate) {
        cBuilder.setProgress(progressMax, progress, indeterminate);
        // The string is filled with progress followed by "%", so progress 40 shows "40%".
        // progressMax is not part of the text.
        String strContent = String.format(mContext.getString(R.string.upgrade_notification_content_progress), (progress + "%"));
        cBuilder.setContentText(strContent);
        sent();
    }


    public void notifyMsg(PendingIntent pIntent, int iconId, String tickerText,
                          String contentTitle, String contentText, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light, long[] vibratePattern, Uri sound) {
        setCompatBuilder(pIntent, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);
        // A null or empty pattern leaves vibration to the defaults mask; a null sound does the
        // same for sound.
        if (vibratePattern != null && vibratePattern.length > 0) {
            cBuilder.setVibrate(vibratePattern);
        }
        if (sound != null) {
            cBuilder.setSound(sound);
        }
        sent();
    }

    public void notifyMsgAndSetBadgeNumber(PendingIntent pIntent, int iconId, String tickerText,
                          String contentTitle, String contentText, boolean defaults_sound, boolean defaults_vibrate, boolean defaults_light, long[] vibratePattern, Uri sound){
        setCompatBuilder(pIntent, iconId, tickerText, contentTitle, contentText, defaults_sound, defaults_vibrate, defaults_light);
        if (vibratePattern != null && vibratePattern.length > 0) {
            cBuilder.setVibrate(vibratePattern);
        }
        if (sound != null) {
            cBuilder.setSound(sound);
        }
        // The manufacturer is matched ignoring case. Only on a match is the unread count read and
        // passed with the notification; other devices post through sent().
        if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")){
            sentAndSetBadgeNumber(LauncherBadgeNumberUntil.getUnReadMessageNum());
        }else{
            sent();
        }
    }




}
