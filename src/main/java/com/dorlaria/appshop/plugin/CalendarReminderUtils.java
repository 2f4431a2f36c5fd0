/*
 * Wraps the Android calendar provider so callers can add a timed event with an optional alert,
 * list every event as JSON, and delete events by title. To add an event, the code first resolves a
 * calendar id through checkAndAddCalendarAccount. That method reads the first calendar row and, if
 * the table is empty, inserts a local calendar as a sync adapter and reads again. The event row is
 * inserted next, and its id, parsed from the returned Uri, links the reminder row inserted last.
 * Every provider call goes through the context's ContentResolver and needs the READ_CALENDAR and
 * WRITE_CALENDAR permissions, which checkPermissions reports on.
 */
package com.dorlaria.appshop.plugin;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.dorlaria.chat.util.TimeUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 封装一个包装类，以方便调用，提供添加、查询、删除日历事件的功能
 */
public class CalendarReminderUtils {
    public final static String[] EVENTS_COLUMNS = new String[]{
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.HAS_ALARM,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.ACCESS_LEVEL,
            CalendarContract.Events.STATUS
    };

    /**
     * Sentinel for previousDate: passing it to addCalendarEvent stores HAS_ALARM 0, inserts no
     * reminder row and makes the method return the event Uri instead of a reminder Uri.
     */
    public static int NOT_ALARMS = 666666;
    // 日历提醒的URL
    private static String CALENDER_URL = "content://com.android.calendar/calendars";
    /**
     * Content Uri of the provider's events table; deleteCalendarEvent appends a row id to it to
     * address one event.
     */
    private static String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    /**
     * Content Uri of the reminders table, where each row ties an alert to an event id.
     */
    private static String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";

    // 日历账户信息
    private static String CALENDARS_NAME = "sample";
    private static String CALENDARS_ACCOUNT_NAME = "SAMPLE@sample.example";
    private static String CALENDARS_ACCOUNT_TYPE = "com.android.sample";
    private static String CALENDARS_DISPLAY_NAME = "SAMPLE账户";


    /**
     * 检查是否已经添加了日历账户，如果没有添加先添加一个日历账户再查询
     *
     * @return 获取日历账户的id, 如果失败的话则返回 -1
     */
    private static int checkAndAddCalendarAccount(Context context) {
        // Only a non-negative id counts as found; checkCalendarAccount signals both a null cursor
        // and an empty table with -1.
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                // The inserted id is not returned directly; the table is read again, so the result
                // is whichever calendar the provider lists first.
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * 检查是否存在现有账户，存在则返回账户id，否则返回 -1
     */
    private static int checkCalendarAccount(Context context) {
        // No projection or selection is given, so every column of every calendar on the device is
        // read, not only the one this class adds.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL), null,
                null, null, null);
        try {
            if (cursor == null) { // 查询返回空值
                return -1;
            }
            int count = cursor.getCount();
            if (count > 0) { // 存在现有账户，取第一个账户的id返回
                cursor.moveToFirst();
                // Takes the _ID of the first row only; with several calendars present, the choice
                // follows the provider's row order.
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 添加日历账户，账户创建成功则返回账户id，否则返回 -1
     */
    private static long addCalendarAccount(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);

        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
        Uri calendarUri = Uri.parse(CALENDER_URL);
        // The calendar provider accepts inserts into the calendars table only from a sync adapter,
        // so the Uri carries CALLER_IS_SYNCADAPTER=true together with the account name and type it
        // must match.
        calendarUri = calendarUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();
        Uri result = context.getContentResolver().insert(calendarUri, value);
        // ContentUris.parseId reads the trailing numeric segment of the returned Uri; a null
        // result from insert maps to -1.
        long id = result == null ? -1 : ContentUris.parseId(result);
        return id;
    }

    /**
     * 添加日历事件
     *
     * @param context
     * @param title         日历事件的标题
     * @param description   日历事件描述
     * @param reminderTime  开始时间的毫秒数
     * @param endTime       结束时间的毫秒数
     * @param previousDate  提前的分钟数
     * @return 新建的提醒的Uri，无提醒时为日历事件的Uri
     */
    public static Uri addCalendarEvent(Context context, String title, String description, long reminderTime, long endTime, int previousDate) {
        if (null == context) {
            return null;
        }
        int calId = checkAndAddCalendarAccount(context); // 获取日历账户的id
        if (calId < 0) { // 获取账户id失败直接返回，添加日历事件失败
            return null;
        }
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(reminderTime);//设置开始时间
        long start = mCalendar.getTime().getTime();
        mCalendar.setTimeInMillis(600000 + start);//开始时间往后推十分钟
        long end = mCalendar.getTime().getTime();

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.CALENDAR_ID, calId);
        // DTSTART is epoch milliseconds in UTC, taken unchanged from reminderTime; DTEND comes
        // straight from the endTime argument.
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, endTime);
        // Any value other than NOT_ALARMS, including 0 or a negative number, is treated as a
        // reminder offset and marks the event as having an alarm.
        if (previousDate != NOT_ALARMS) {
            event.put(CalendarContract.Events.HAS_ALARM, 1);//设置有闹钟提醒
        } else {
            event.put(CalendarContract.Events.HAS_ALARM, 0);//设置无闹钟提醒
        }
        // The provider requires EVENT_TIMEZONE on insert; the zone is fixed here and does not
        // follow the device zone, which addCalendarAccount uses for the calendar itself.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");  //这个是时区，必须有，
        //添加事件
        Uri newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), event);
        // Without an event row there is no id to attach a reminder to, so the method stops here.
        if (newEvent == null) { // 添加日历事件失败直接返回
            return null;
        }
        ContentValues values = new ContentValues();
        if (previousDate != NOT_ALARMS) {
            //事件提醒的设定
            values.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(newEvent));
            // Example: previousDate 15 makes the alert fire 15 minutes before DTSTART;
            // METHOD_ALERT asks for an on-device alert.
            values.put(CalendarContract.Reminders.MINUTES, previousDate);// 提前previousDate分钟有提醒
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            Uri uri = context.getContentResolver().insert(Uri.parse(CALENDER_REMINDER_URL), values);
            if (uri == null) { // 添加闹钟提醒失败直接返回
                // The event row inserted above stays in the calendar even when this returns null.
                return null;
            }
            return uri;
        }else {
            return newEvent;
        }
    }

    /**
     * 查询所有日历事件，start和end只做格式解析
     *
     * @param context
     * @param start
     * @param end
     */
    public static JSONObject searchAllCalendarEvent(Context context, String start, String end) throws Exception {
        if (null == context) {
            return null;
        }
        // Both strings must parse through Utils.parseStrToCld; the resulting milliseconds are not
        // passed to the query below.
        long mStartTime = Utils.parseStrToCld(start).getTimeInMillis();
        long mEndTime = Utils.parseStrToCld(end).getTimeInMillis();
        // Queries the whole events table with no selection, so every event of every calendar is
        // returned.
        Cursor instancesCursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null, null, null, null);
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
        while (instancesCursor.moveToNext()) {
            JSONObject object = new JSONObject();
            // startDate and endDate are raw epoch milliseconds from DTSTART and DTEND; notes
            // carries DESCRIPTION.
            object.put("startDate", instancesCursor.getLong(instancesCursor.getColumnIndex(CalendarContract.Events.DTSTART)));
            object.put("endDate", instancesCursor.getLong(instancesCursor.getColumnIndex(CalendarContract.Events.DTEND)));
            object.put("title", instancesCursor.getString(instancesCursor.getColumnIndex(CalendarContract.Events.TITLE)));
            object.put("notes", instancesCursor.getString(instancesCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
            jsonArray.put(object);
        }
        } finally {
            if (instancesCursor != null) {
                instancesCursor.close();
            }
        }
        // data holds the array serialized as a JSON string, not a nested array, so a reader must
        // parse it a second time.
        jsonObject.put("data", jsonArray.toString());
        jsonObject.put("msg", "授权成功");
        return jsonObject;
    }

    /**
     * 删除日历事件参数
     *
     * @param context
     * @param title   日历事件的标题
     */
    public static int deleteCalendarEvent(Context context, String title) {
        if (null == context) {
            return -1;
        }
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null, null, null, null);
        // Stays -1 when no event matches, so a title with no match gives the same result as a null
        // cursor.
        int rows = -1;
        try {
            if (eventCursor == null) { // 查询返回空值
                return -1;
            }
            if (eventCursor.getCount() > 0) {
                // 遍历所有事件，找到title跟需要查询的title一样的项
                for (eventCursor.moveToFirst(); !eventCursor.isAfterLast(); eventCursor.moveToNext()) {
                    String eventTitle = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
                    // Match is exact and case-sensitive; a null or empty title matches nothing and
                    // the method returns -1.
                    if (!TextUtils.isEmpty(title) && title.equals(eventTitle)) {
                        int id = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID));// 取得id
                        // Each match is deleted individually by its _ID; several events with the
                        // same title are all removed in this loop.
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(CALENDER_EVENT_URL), id);
                        rows = context.getContentResolver().delete(deleteUri, null, null);
                        if (rows == -1) { //事件删除失败
                            return -1;
                        }
                    }
                }
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }

        // Returns the row count of the last delete performed, normally 1, not the total across all
        // matches.
        return rows;
    }

    /**
     * Converts a formatted time string to a long through TimeUtil, returning 0 when TimeUtil
     * yields no date; a ParseException is passed to the caller.
     */
    public static long stringToLong(String strTime, String formatType)
            throws ParseException {
        Date date = TimeUtil.stringToDate(strTime, formatType); // String类型转成date类型
        if (date == null) {
            return 0;
        } else {
            return TimeUtil.dateToLong(date);
        }
    }

    //检查是否有读写权限
    public static boolean checkPermissions(Context context){
        // Runtime permissions exist from API 23; the method returns true only when both calendar
        // permissions are granted.
        if(Build.VERSION.SDK_INT>=23){
            //验证是否许可权限
            int writePermission = context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR);
            return context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                    && writePermission == PackageManager.PERMISSION_GRANTED;

        } else {
            //这个说明系统版本在6.0之下，不需要动态申请权限
            return true;
        }
    }
}
