/*
 * Cordova plugin that lets the web side check calendar permissions and add, search and delete
 * calendar events, handing the device work to CalendarReminderUtils. execute saves the callback
 * and dispatches on the action name ignoring case; the add, search and delete handlers read their
 * fields from the first object of the argument array. Missing fields are reported with a toast,
 * and insertDate also sends the same text as a callback error. An exception in a handler is logged
 * and sent as an error while execute still returns true; only an unmatched action returns false.
 */
package com.dorlaria.appshop.plugin;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dorlaria.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class DateManagerPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call before dispatching; the handlers reply through it.
     */
    public CallbackContext callbackContext = null;
    /**
     * Pattern that startDate and endDate must follow for CalendarReminderUtils.stringToLong:
     * four-digit year, month, day, then a 24-hour time with seconds.
     */
    public static String dateformat = "yyyy-MM-dd HH:mm:ss";

    public static final String PLUGIN_ACTION_ADD = "addEventForTime";
    public static final String PLUGIN_ACTION_ADDALLDAY = "addEventForAllDay";
    public static final String PLUGIN_ACTION_DELEVENT = "delEventForTitle";
    public static final String PLUGIN_ACTION_DELEVENTBYID = "delEventForId";
    public static final String PLUGIN_ACTION_SEARCHEVENT = "searchEvent";
    public static final String PLUGIN_ACTION_CHECKPERMISSIONS = "checkPermissions";

    @Override
    public boolean execute(String action, JSONArray data,
                           CallbackContext callbackContext) {

        this.callbackContext = callbackContext;
        try {
            // equalsIgnoreCase lets checkpermissions or CHECKPERMISSIONS match as well.
            if (action.equalsIgnoreCase(PLUGIN_ACTION_CHECKPERMISSIONS)) {
                // The reply reports state 1 whenever this call returns without throwing; its
                // outcome is not examined.
                CalendarReminderUtils.checkPermissions(cordova.getActivity());
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("state", "1");
                jsonObj.put("msg", cordova.getActivity().getString(R.string.date_sq_success_str));
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                callbackContext.sendPluginResult(pluginResult);
                callbackContext.success(jsonObj);
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_ADD)) {
                this.insertDate(data);
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_SEARCHEVENT)) {
                this.searchEvent(data);
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_DELEVENT)) {
                this.delEventForTitle(data);
            } else {
                return false;
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null, so neither the log nor the
            // error reply receives null.
            Log.e("kecai", String.valueOf(e.getMessage()), e);
            callbackContext.error(String.valueOf(e.getMessage()));
        }
        return true;
    }

    private void searchEvent(JSONArray data) throws Exception {

        JSONObject jobj = null;
        // The length check guards getJSONObject(0); an empty array leaves jobj null and falls
        // through to the start date toast.
        if (data.length() > 0) {
            jobj = data.getJSONObject(0);
        }
        if (jobj != null && jobj.has("startDate")) {
            String startDate = jobj.getString("startDate");
            if (jobj != null && jobj.has("endDate")) {
                String endDate = jobj.getString("endDate");
                // Both bounds are passed on as raw strings; parsing them is left to
                // searchAllCalendarEvent.
                JSONObject eventJobj = CalendarReminderUtils.searchAllCalendarEvent(cordova.getActivity(), startDate, endDate);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("state", "1");
                jsonObj.put("msg", cordova.getActivity().getString(R.string.date_delete_success_str));
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, eventJobj);
                callbackContext.sendPluginResult(pluginResult);
                callbackContext.success(jobj);
            } else {
                // A missing endDate or startDate shows a toast only; no callback reply is sent
                // from this method in that case.
                showToast(cordova.getActivity().getString(R.string.date_end_date));
            }
        } else {
            showToast(cordova.getActivity().getString(R.string.date_start_date));
        }
    }

    private void delEventForTitle(JSONArray data) throws Exception {

        JSONObject jobj = null;
        if (data.length() > 0) {
            jobj = data.getJSONObject(0);
        }
        if (jobj != null && jobj.has("title")) {
            String title = jobj.getString("title");
            // A result of -1 is treated as failure and only shown as a toast; any other value
            // counts as success.
            long result = CalendarReminderUtils.deleteCalendarEvent(cordova.getActivity(), title);
            if (result == -1) {
                showToast(cordova.getActivity().getString(R.string.date_delete_error_str));
            } else {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("state", "1");
                jsonObj.put("msg", cordova.getActivity().getString(R.string.date_delete_success_str));
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                callbackContext.sendPluginResult(pluginResult);
                callbackContext.success(jobj);
            }
        } else {
            showToast(cordova.getActivity().getString(R.string.date_title));
        }
    }

    private void insertDate(JSONArray data) throws Exception {
        String title;
        String startDate;
        String endDate;
        String alarms;
        String notes;
        JSONObject jobj = null;
        if (data.length() > 0) {
            jobj = data.getJSONObject(0);
        }

        // Fields are checked in the order title, startDate, endDate, alarms, notes; the first one
        // missing decides which message is toasted and sent as the error.
        if (jobj != null && jobj.has("title")) {
            title = jobj.getString("title");
            if (jobj != null && jobj.has("startDate")) {
                startDate = jobj.getString("startDate");
                if (jobj != null && jobj.has("endDate")) {
                    endDate = jobj.getString("endDate");
                    if (jobj != null && jobj.has("alarms")) {
                        alarms = jobj.getString("alarms");
                        if (jobj != null && jobj.has("notes")) {
                            notes = jobj.getString("notes");
                            // isNumeric accepts only digits and isIntValue rejects what parseInt
                            // cannot read: 15 stays 15, while -5, an empty string and 99999999999
                            // all fall back to NOT_ALARMS, so the parseInt below sees either text
                            // that already parsed as an int or the NOT_ALARMS value.
                            if (!isNumeric(alarms) || !isIntValue(alarms)) {
                                alarms = "" + CalendarReminderUtils.NOT_ALARMS;
                            }
                            // Both times are converted with dateformat before the event is added.
                            long startTime = CalendarReminderUtils.stringToLong(startDate, dateformat);
                            long endTime = CalendarReminderUtils.stringToLong(endDate, dateformat);
                            Uri calEvent = CalendarReminderUtils.addCalendarEvent(cordova.getActivity(), title, notes, startTime, endTime, Integer.parseInt(alarms));
                            // A null Uri from addCalendarEvent is treated as failure and reported
                            // both as a toast and as an error.
                            if (calEvent != null) {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("state", "1");
                                jsonObj.put("msg", cordova.getActivity().getString(R.string.date_create_success_str));
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                                callbackContext.sendPluginResult(pluginResult);
                                callbackContext.success(jsonObj);
                            } else {
                                showToast(cordova.getActivity().getString(R.string.date_create_error_str));
                                callbackContext.error(cordova.getActivity().getString(R.string.date_create_error_str));
                            }
                        } else {
                            showToast(cordova.getActivity().getString(R.string.date_content_not_null));
                            callbackContext.error(cordova.getActivity().getString(R.string.date_content_not_null));
                        }
                    } else {
                        showToast(cordova.getActivity().getString(R.string.date_alarms_not_null));
                        callbackContext.error(cordova.getActivity().getString(R.string.date_alarms_not_null));
                    }
                } else {
                    showToast(cordova.getActivity().getString(R.string.date_end_date));
                    callbackContext.error(cordova.getActivity().getString(R.string.date_end_date));
                }
            } else {
                showToast(cordova.getActivity().getString(R.string.date_start_date));
                callbackContext.error(cordova.getActivity().getString(R.string.date_start_date));
            }
        } else {
            showToast(cordova.getActivity().getString(R.string.date_title));
            callbackContext.error(cordova.getActivity().getString(R.string.date_title));
        }
    }

    /**
     * Needed alongside isNumeric because a digit-only string can be empty or exceed the int range.
     */
    private boolean isIntValue(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void addEventForAllDay(JSONArray data) throws Exception {
    }


    /**
     * Short toast on the Cordova activity, used for the missing-field and failure messages of the
     * handlers.
     */
    private void showToast(String text) {
        CharSequence text2 = text;
        Toast.makeText(cordova.getActivity(), text2, Toast.LENGTH_SHORT).show();
    }

    public boolean isNumeric(String str) {
        // With matches() the whole string must be digits, and the star allows zero digits, so an
        // empty string returns true.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }
}
