/*
 * Runs the app's self-upgrade flow: it asks a Fir or Pgy release endpoint through the shared
 * Volley queue for the latest build and hands the JSON to a CheckUpdateListener. The caller then
 * passes that JSON to a parse method, which compares the build number with the installed
 * versionCode. If the build is newer, the parse method either offers to install an APK already
 * saved under the versioned file name or shows an upgrade dialog that starts a download. The
 * isForceUpdate field, set by the upgrade dialog, decides whether download progress, errors and
 * completion go to a blocking progress dialog with retry and install prompts or to a single
 * status-bar notification.
 */
package com.dorlaria.manager;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorlaria.R;
import com.dorlaria.app.AppConfigConstance;
import com.dorlaria.app.VPClient;
import com.dorlaria.contact.utils.ApkInfoUtil;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.mutildownload.interfaces.TaskListener;
import com.dorlaria.mutildownload.manager.DownloadTask;
import com.dorlaria.mutildownload.manager.DownloadTaskManager;
import com.dorlaria.utils.DeviceUtils;
import com.dorlaria.utils.NotifyUtil;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.VplusDialialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App升级管理器
 */

public class AppUpgradeManager {
    /**
     * Holds the process-wide instance; it is volatile so the double-checked locking in getInstance
     * sees a fully published reference.
     */
    private static volatile AppUpgradeManager appUpgradeManager;
    /**
     * One id for every upgrade notification, so the start, progress, completion and error
     * notifications replace each other instead of stacking.
     */
    protected int notificationId = 1;
    /**
     * Request code shared by the pending intents built here; with FLAG_UPDATE_CURRENT, a later
     * intent with this code overwrites the earlier one's contents.
     */
    protected int requestCode = 2;
    /**
     * Set on every showUpgradeDialog call and read later by the download callbacks, so it reflects
     * the most recently shown upgrade dialog when a callback runs.
     */
    protected boolean isForceUpdate = true;
    protected NotifyUtil mNotifyUtil;
    /**
     * Lazily created by notifyForceDialogProgress; reset to null by the error and install paths so
     * the next forced download builds a fresh dialog.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Creates the notification helper with the application context and the shared notification id,
     * so it outlives any activity.
     */
    public AppUpgradeManager() {

        if (mNotifyUtil == null)
            mNotifyUtil = new NotifyUtil(VPClient.getInstance().getApplicationContext(), notificationId);
    }

    // ==================================================================================
    // init
    // ==================================================================================
    public static AppUpgradeManager getInstance(){
        // Double-checked lock: the first null test skips locking once the instance is set, and the
        // second stops two racing threads from both assigning it. The instance comes from VPClient
        // and is not constructed here.
        if(appUpgradeManager == null){
            synchronized (AppUpgradeManager.class){
                if (appUpgradeManager == null){
                    appUpgradeManager = VPClient.getInstance().getAppUpgradeManager();
                }
            }
        }
        return appUpgradeManager;
    }

    /**
     * Does nothing when either the bundle id or the token is null or empty; the listener is not
     * called in that case. Otherwise it queues a GET, and the result arrives asynchronously
     * through the listener.
     */
    public void checkUpdateAppForFir(final Context context,String bundleId, String apiToken, final CheckUpdateListener listener) {
        if (StringUtils.isNullOrEmpty(bundleId)) return;
        if (StringUtils.isNullOrEmpty(apiToken)) return;

        // The bundle id and token are joined into the query string as given, with no URL encoding.
        String url = "https://api.fir.im/apps/latest/" + bundleId + "?api_token=" + apiToken + "&type=android";

        try {
            StringRequest request = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        try {
                            // A body holding an "errors" object is a failure: the first entry of
                            // its "exception" array becomes both the message and the Exception
                            // text. Any other JSON body is passed whole to onCheckUpdateSuccess,
                            // which is the shape toParseFirUpgradeResult reads.
                            if (object.has("errors")){
                                JSONObject errors = object.getJSONObject("errors");
                                String message = errors.getJSONArray("exception").getString(0);
                                if(null != listener){
                                    listener.onCheckUpdateFail(message, new Exception(message));
                                }
                            }else {
                                if (null != listener) {
                                    listener.onCheckUpdateSuccess(object);
                                }
                            }
                        } catch (Exception e) {
                            // Reached when the "errors" object lacks a non-empty "exception"
                            // array, or when the listener itself throws; either way the caller
                            // gets the generic check-error string.
                            e.printStackTrace();
                            if (null != listener) {
                                String message = VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error);
                                listener.onCheckUpdateFail(message, e);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != listener) {
                            String message = VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error);
                            listener.onCheckUpdateFail(message, e);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                // Network and HTTP failures from Volley go to the listener with the generic
                // message and the VolleyError as the exception.
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (null != listener) {
                        String message = VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error);
                        listener.onCheckUpdateFail(message, error);
                    }
                }
            }){

            };
            // The request is only queued here, so the method returns before any listener callback
            // runs.
            VPClient.getInstance().getHttpManager().add(request);
        } catch (Exception e) {
            // Catches failures while building or queueing the request; the listener gets the
            // generic message, just as it does for a response error.
            e.printStackTrace();
            if (null != listener) {
                listener.onCheckUpdateFail(VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error), e);
            }
        }
    }

    /**
     * Same callback contract as the Fir check, but it sends a POST and reads success from the
     * numeric "code" field. Returns silently when the bundle id is null or empty.
     */
    public void checkUpdateAppForPgy(final Context context, final String bundleId, final CheckUpdateListener listener) {
        if (StringUtils.isNullOrEmpty(bundleId)) return;
        try {
            StringRequest request = new StringRequest(StringRequest.Method.POST, "https://www.pgyer.com/apiv2/app/check", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        try {
                            // A "code" of 0 passes the whole response on; toParseUpgradeResult
                            // later reads the same "code" key and a "data" object. Any other code
                            // is reported with the server's "message". A missing "code" or
                            // "message" throws and falls to the generic error below.
                            if (object.getInt("code") == 0) {
                                if (null != listener) {
                                    listener.onCheckUpdateSuccess(object);
                                }
                            } else {
                                String message = object.getString("message");
                                if(null != listener){
                                    listener.onCheckUpdateFail(message, new Exception(message));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (null != listener) {
                                String message = VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error);
                                listener.onCheckUpdateFail(message, e);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != listener) {
                            String message = VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error);
                            listener.onCheckUpdateFail(message, e);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (null != listener) {
                        String message = VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error);
                        listener.onCheckUpdateFail(message, error);
                    }
                }
            }) {
                // Volley sends these pairs as the form-encoded POST body; the bundle id goes in as
                // the app key.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    String _api_key = "YOUR_PGYER_API_KEY";
                    String appKey = bundleId;

                    map.put("_api_key", _api_key);
                    map.put("appKey", appKey);
                    return map;
                }
            };
            VPClient.getInstance().getHttpManager().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            if (null != listener) {
                listener.onCheckUpdateFail(VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error), e);
            }
        }
    }

    /**
     * Reads a Fir response object. A null object does nothing, and any missing field or unparsable
     * number ends in the catch, which shows an error toast only when isShowUpToDate is set.
     */
    public void toParseFirUpgradeResult(Context context, JSONObject resultbean, boolean isShowUpToDate, boolean isShowUpdateCheckBox, boolean isShowInstallRemind) {
        if (resultbean != null) {
            try {
                String downloadURL = resultbean.getString("install_url");
                String buildVersion = resultbean.getString("versionShort");
                String buildVersionNo = resultbean.getString("version");
                String buildUpdateDescription = resultbean.getString("changelog");
                // A changelog that reads as the literal text "null", in any case, is treated as
                // empty, so the formatted default description is used.
                if (buildUpdateDescription.equalsIgnoreCase("null"))
                    buildUpdateDescription = "";
                if (StringUtils.isNullOrEmpty(buildUpdateDescription))
                    buildUpdateDescription = String.format(VPClient.getInstance().getApplicationContext().getString(R.string.dialog_upgrade_content), buildVersion);

                // Compares integer build numbers, not the display version; for example "57"
                // against an installed versionCode of 56 counts as newer. A non-numeric value
                // throws NumberFormatException and is handled by the catch.
                int version = Integer.valueOf(buildVersionNo);
                if (version > ApkInfoUtil.getVersionCode(VPClient.getInstance().getApplicationContext())) {
                    // The file name matches the one the download methods use, for example
                    // "<app_name>_v_2.1.apk", so an APK fetched earlier is found here and not
                    // downloaded again.
                    File currentApk = new File(FilePathConstants.APP_ROOT_PATH + "/apk/",
                            VPClient.getInstance().getApplicationContext().getString(R.string.app_name) + "_v_" + buildVersion + ".apk");
                    if(currentApk.exists()){
                        // The install prompt is skipped only when reminders are on and the user
                        // earlier ticked the checkbox for this exact display version; passing
                        // isShowInstallRemind false always shows it.
                        if(!SharedPreferencesUtils.getBoolean(buildVersion, false) || !isShowInstallRemind){
                            showSilenceInstallApkDialog(context, currentApk.getAbsolutePath(), buildVersion, isShowInstallRemind);
                        }
                    }else {
                        // The description is trimmed first so that a leading "*" force marker sits
                        // at index 0 when showUpgradeDialog checks for it.
                        showUpgradeDialog(context, buildVersion, buildUpdateDescription.trim(), downloadURL, isShowUpdateCheckBox);
                    }
                } else {
                    // With no newer build, the toast appears only for checks the user asked for,
                    // so background checks stay silent.
                    if (isShowUpToDate) {
                        Toast.makeText(context, VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_lastest_current), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (isShowUpToDate) {
                    Toast.makeText(context, VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // ==================================================================================
    // methods
    // ==================================================================================

    public void toParseUpgradeResult(Context context, JSONObject resultbean, boolean isShowUpToDate, boolean isShowUpdateCheckBox) {
        // Defaults install reminders to on, so an already-downloaded APK prompts only until the
        // user mutes that version.
        toParseUpgradeResult(context, resultbean, isShowUpToDate, isShowUpdateCheckBox, true);
    }

    /**
     * Reads a Pgy-style response, where a "code" of 0 wraps the build fields in "data". Any other
     * code ends the method silently, with no toast even when isShowUpToDate is set.
     */
    public void toParseUpgradeResult(Context context, JSONObject result, boolean isShowUpToDate, boolean isShowUpdateCheckBox, boolean isShowInstallRemind) {
        try {
            if (result != null) {
                JSONObject resultbean = null;
                int code = result.getInt("code");
                if (code == 0) {
                    resultbean = result.getJSONObject("data");
                    String downloadURL = resultbean.getString("downloadURL");
                    String buildVersion = resultbean.getString("buildVersion");
                    String buildVersionNo = resultbean.getString("buildVersionNo");
                    String buildUpdateDescription = resultbean.getString("buildUpdateDescription");
                    // The value is discarded, but getString still throws if the key is missing, so
                    // such a response goes to the error toast path.
                    resultbean.getString("buildShortcutUrl");

                    if (StringUtils.isNullOrEmpty(buildUpdateDescription))
                        buildUpdateDescription = String.format(VPClient.getInstance().getApplicationContext().getString(R.string.dialog_upgrade_content), buildVersion);

                    // Same numeric comparison as the Fir path: only a strictly greater build
                    // number leads to a dialog, so an equal build counts as up to date.
                    int version = Integer.valueOf(buildVersionNo);
                    if (version > ApkInfoUtil.getVersionCode(VPClient.getInstance().getApplicationContext())) {
                        File currentApk = new File(FilePathConstants.APP_ROOT_PATH + "/apk/",
                                VPClient.getInstance().getApplicationContext().getString(R.string.app_name) + "_v_" + buildVersion + ".apk");
                        if(currentApk.exists()){
                            if(!SharedPreferencesUtils.getBoolean(buildVersion, false) || !isShowInstallRemind){
                                showSilenceInstallApkDialog(context, currentApk.getAbsolutePath(), buildVersion, isShowInstallRemind);
                            }
                        }else {
                            showUpgradeDialog(context, buildVersion, buildUpdateDescription.trim(), downloadURL, isShowUpdateCheckBox);
                        }
                    } else {
                        if (isShowUpToDate) {
                            Toast.makeText(context, VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_lastest_current), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isShowUpToDate) {
                Toast.makeText(context, VPClient.getInstance().getApplicationContext().getString(R.string.toast_upgrade_check_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Offers to install an APK that is already on disk. The "don't remind" checkbox appears only
     * when reminders are on, and only the cancel button stores its state.
     */
    public void showSilenceInstallApkDialog(final Context context, final String apkFile, final String version, final boolean isShowInstallRemind){

        View mContentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_update, null);
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) mContentView.findViewById(R.id.checkbox_dialog_update);
        checkBox.setVisibility(isShowInstallRemind ? View.VISIBLE : View.GONE);
        final VplusDialialog.Builder builder = new VplusDialialog.Builder(context).setContentView(mContentView);
        builder.setTitle(context.getString(R.string.dialog_install_title));
        builder.setNegativeButton(context.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowInstallRemind){
                    if (checkBox.isChecked()) {
                        // Marks this display version, such as "2.1", as muted, so the parse
                        // methods stop prompting for it while reminders stay on.
                        SharedPreferencesUtils.setBoolean(version, true);
                    }
                }
            }
        });
        builder.setPositiveButton(context.getString(R.string.sure), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String apkPath = "file://" + apkFile;
                intent.setAction(Intent.ACTION_VIEW);

                if(Build.VERSION.SDK_INT >= 24) {
                    String type = "application/vnd.android.package-archive";
                    String authority = context.getPackageName() + ".fileprovider";
                    Uri contentUri = FileProvider.getUriForFile(context, authority, new File(apkFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, type);
                } else {
                    intent.setDataAndType(Uri.parse(apkPath), "application/vnd.android.package-archive");
                }
                VPClient.getInstance().getApplicationContext().startActivity(intent);
            }
        });

        TextView mContentTV = (TextView) mContentView.findViewById(R.id.text_dialog_update_content);
        mContentTV.setText(R.string.dialog_install_content);

        final Dialog mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Shows the new build's description with confirm and, when not forced, cancel. Confirm
     * downloads with visible progress. A non-forced dialog, once dismissed, may also start a quiet
     * background download when AppConfigConstance.isWifiLoadApp is set.
     */
    public void showUpgradeDialog(Context context, final String buildVersion, String buildUpdateDescription, final String downloadURL, boolean isShowCheckBox) {
        View mContentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_update, null);
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) mContentView.findViewById(R.id.checkbox_dialog_update);
        if (!isShowCheckBox) {
            checkBox.setVisibility(View.GONE);
        }
        final VplusDialialog.Builder builder = new VplusDialialog.Builder(context).setContentView(mContentView);

        builder.setTitle(context.getString(R.string.dialog_upgrade_title));
        // 更新说明以"*"开头表示强制更新
        isForceUpdate = buildUpdateDescription.indexOf("*") == 0;
        if (isForceUpdate) {
            buildUpdateDescription = buildUpdateDescription.substring(1);
            View view = mContentView.findViewById(R.id.checkbox_dialog_update);
            view.setVisibility(View.GONE);
            // A forced dialog has no cancel button, hides the checkbox and ignores back presses,
            // leaving confirm as the only way out.
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(context.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        // The key is built from the installed app's version code, not the offered
                        // build, for example "VERSION56".
                        SharedPreferencesUtils.setBoolean("VERSION" + DeviceUtils.getVersionCode(), true);
                    }
                    // A declined optional update can still be fetched in the background when the
                    // Wi-Fi download flag is set, so the next check finds the file and offers to
                    // install.
                    if (AppConfigConstance.isWifiLoadApp) {
                        silenceDownloadApk(downloadURL, buildVersion);
                    }
                }
            });
        }
        builder.setPositiveButton(context.getString(R.string.sure), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm stores the checkbox state too, then starts the download whose progress
                // and result follow isForceUpdate.
                if (checkBox.isChecked()) {
                    SharedPreferencesUtils.setBoolean("VERSION" + DeviceUtils.getVersionCode(), true);
                }
                downloadApk(downloadURL, buildVersion);
            }
        });

        TextView mContentTV = (TextView) mContentView.findViewById(R.id.text_dialog_update_content);
        mContentTV.setText(buildUpdateDescription);

        final Dialog mDialog = builder.create();

        // The dismiss hook is added only for optional updates, because a forced dialog cannot be
        // dismissed by the user.
        if (!isForceUpdate) {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (AppConfigConstance.isWifiLoadApp) {
                        silenceDownloadApk(downloadURL, buildVersion);
                    }
                }
            });
        }

        mDialog.show();
    }

    /**
     * Queues the APK under the shared versioned name with no listener, so it gives no progress,
     * error or completion feedback; the parse methods find the file on a later check.
     */
    public void silenceDownloadApk(final String downloadURL, final String buildVersion) {
        final DownloadTask task = DownloadTaskManager.getInstance().addTask(downloadURL, FilePathConstants.APP_ROOT_PATH + "/apk/",
                VPClient.getInstance().getApplicationContext().getString(R.string.app_name) + "_v_" + buildVersion + ".apk", downloadURL);
        DownloadTaskManager.getInstance().start(task);
    }

    /**
     * Queues the APK under the shared versioned name and routes each download event by the current
     * isForceUpdate value. The error dialog's retry calls this method again, which adds another
     * task for the same URL.
     */
    public void downloadApk(final String downloadURL, final String buildVersion) {
        final DownloadTask task = DownloadTaskManager.getInstance().addTask(downloadURL, FilePathConstants.APP_ROOT_PATH + "/apk/",
                VPClient.getInstance().getApplicationContext().getString(R.string.app_name) + "_v_" + buildVersion + ".apk", downloadURL);
        task.registerTaskListener(new TaskListener() {
            @Override
            public void notifyProgress(String taskId, int progress, long downloadSize, long totalSize) {
                if (isForceUpdate) {
                    // Forced updates show progress in the blocking dialog; this creates the dialog
                    // on first use and then only moves its bar.
                    notifyForceDialogProgress(buildVersion, progress);
                }
            }

            @Override
            public void notifyFinish(String taskId, String folder, String fileName, long totalSize) {
                // Completion goes to downloadCompele, which launches the installer in both modes.
                downloadCompele(buildVersion, folder, fileName, downloadURL);
            }

            @Override
            public void notifyError(String taskId, Exception e) {
                if (isForceUpdate) {
                    // Forced updates offer a retry that restarts the download; optional ones only
                    // post an error notification.
                    showForceDownloadErrorDialog(buildVersion, downloadURL);
                } else {
                    showUpdateNotifyError(buildVersion);
                }
            }

            @Override
            public void notifyStart(String taskId, String folder, String fileName, long totalSize, long receiveSize, int progress) {
                if (isForceUpdate) {
                    // Starting at 0 makes the forced progress dialog appear as soon as the
                    // download begins, before any progress event.
                    notifyForceDialogProgress(buildVersion, 0);
                } else {
                    showUpdateNotifyStart(buildVersion);
                }
            }

            @Override
            public void notifyProgressInBackThread(String taskId, int progress, long downloadSize, long totalSize) {
                // Moves the notification bar for optional updates only; the maximum of 100 assumes
                // progress is a percentage.
                if ((!isForceUpdate) && (mNotifyUtil != null))
                    mNotifyUtil.setBuilderProgress(100, progress, false);
            }

        });
        DownloadTaskManager.getInstance().start(task);
    }

    /**
     * Posts a determinate progress notification titled with the app name and version, for example
     * "<app_name> v2.1". Later progress updates and the completion or error notification reuse the
     * same notification id and replace it.
     */
    private void showUpdateNotifyStart(String buildVersion) {
        Intent viewDownloadIntent = new Intent();
        viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent viewDownloadPendingIntent = PendingIntent.getActivity(
                VPClient.getInstance().getApplicationContext(), requestCode, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = R.drawable.ic_launcher;
        String tickerText = VPClient.getInstance().getApplicationContext().getString(R.string.upgrade_notification_ticker_start);
        boolean indeterminate = false;
        if (mNotifyUtil == null) {
            mNotifyUtil = new NotifyUtil(VPClient.getInstance()
                    .getApplicationContext(), notificationId);
        }
        // The helper is created again above if it is null, so this call does not run on a null
        // helper.
        mNotifyUtil.notify_progress(viewDownloadPendingIntent, icon,
                tickerText,
                VPClient.getInstance().getApplicationContext().getString(R.string.app_name) + " v" + buildVersion,
                VPClient.getInstance().getApplicationContext().getString(R.string.upgrade_notification_content_text),
                indeterminate, false, false);
    }

    /**
     * Replaces the progress notification with one that has an ignore button and an install button,
     * then also opens the installer at once, so the notification stays as a way back if the user
     * leaves the installer.
     */
    private void showUpdateNotifyComplete(String buildVersion, String apkPath) {
        VPClient client = VPClient.getInstance();
        /* 指定点击时跳转路径 */
        String completeText = client.getApplicationContext().getString(R.string.upgrade_notification_ticker_finish);
        Intent installIntent;
        int icon = R.drawable.ic_launcher;
        int iconLeft = R.drawable.upgrade_notify_left;
        String textLeft = client.getApplicationContext().getString(R.string.upgrade_notification_finish_ignore);
        installIntent = new Intent();
        // The ignore button's pending intent wraps an empty intent with request code 0, so it does
        // not replace the install intent that uses requestCode.
        PendingIntent pendingIntentLeft = PendingIntent.getActivity(client.getApplicationContext(), 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconRight = R.drawable.upgrade_notify_right;
        String textRight = client.getApplicationContext().getString(R.string.upgrade_notification_finish_install);
        PendingIntent pendingIntentRight;
        installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String apkurl = "file://" + apkPath;
        // toApkUri picks the content or file URI by API level, and the read grant flag lets the
        // installer open a content URI.
        installIntent.setDataAndType(toApkUri(client.getApplicationContext(), apkPath), "application/vnd.android.package-archive");
        pendingIntentRight = PendingIntent.getActivity(
                client.getApplicationContext(), requestCode, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String icoText = client.getApplicationContext().getString(R.string.app_name) + " v" + buildVersion;
        String desText = client.getApplicationContext().getString(R.string.upgrade_notification_finish_content_title);

        mNotifyUtil.notify_button(icon, iconLeft, textLeft, pendingIntentLeft, iconRight, textRight,
                pendingIntentRight, completeText, icoText, desText, true, true,
                false);

        Intent viewApkIntent = new Intent();
        viewApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewApkIntent.setAction(Intent.ACTION_VIEW);

        apkurl = "file://" + apkPath;
        viewApkIntent.setDataAndType(toApkUri(client.getApplicationContext(), apkPath), "application/vnd.android.package-archive");
        // The installer starts right after the notification is posted, without waiting for the
        // user to tap it.
        VPClient.getInstance().getApplicationContext().startActivity(viewApkIntent);
    }

    private Uri toApkUri(Context context, String apkPath) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath));
        }
        return Uri.parse("file://" + apkPath);
    }

    /**
     * Replaces the progress notification with a single-line error built from the app name and
     * version; the error text is used both as the ticker and as the body.
     */
    private void showUpdateNotifyError(String buildVersion) {
        VPClient client = VPClient.getInstance();
        // 通知栏
        Intent viewDownloadIntent = new Intent();
        viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent viewDownloadPendingIntent = PendingIntent.getActivity(
                client.getApplicationContext(), requestCode, viewDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = R.drawable.ic_launcher;
        String errorText = client.getApplicationContext().getString(R.string.upgrade_notification_ticker_error);
        String tick = client.getApplicationContext().getString(R.string.app_name) + " v" + buildVersion;
        String icoErrorText = client.getApplicationContext().getString(
                R.string.upgrade_notification_ticker_error);
        mNotifyUtil.notify_normal_singline(viewDownloadPendingIntent, icon, errorText, tick,
                icoErrorText, true, true, false);
    }

    /**
     * Builds the full APK path from the folder and file name the task reports. Forced updates move
     * to the blocking install dialog; optional ones clear the progress notification before posting
     * the completion one.
     */
    protected void downloadCompele(String buildVersion, String folder, String fileName, String downloadURL) {
        if (isForceUpdate) {
            String path = new File(folder, fileName).getAbsolutePath();
            showForceInstallDialog(buildVersion, path, downloadURL);
        } else {
            // Clears the progress notification before posting the completion one under the same
            // id.
            if (mNotifyUtil != null)
                mNotifyUtil.clear();
            String path = new File(folder, fileName).getAbsolutePath();
            showUpdateNotifyComplete(buildVersion, path);
        }
    }

    /**
     * Removes the progress dialog first, so the retry dialog is not drawn over a stale bar, and
     * nulls it so a retry builds a new one.
     */
    protected void showForceDownloadErrorDialog(final String buildVersion, final String downloadURL) {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The version is shown with a "v_" prefix, for example "v_2.1", filled into the format
        // string.
        final String errorText = String.format(VPClient.getInstance().getApplicationContext().getString(R.string.dialog_upgrade_download_error_force), "v_" + buildVersion);
        // Shown on the current activity, not cancelable, with a retry button only; retry calls
        // downloadApk again.
        showDiolog(MyActivityManager.getInstance().getCurrentActivity(), errorText, true, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadApk(downloadURL, buildVersion);
            }
        }, null);
    }

    /**
     * Builds a non-cancelable horizontal progress dialog on the current activity the first time it
     * is called and only moves its bar after that. Progress runs from 0 to 100, and the "x/y"
     * count text is blanked.
     */
    private void notifyForceDialogProgress(String buildVersion, int progress) {
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(MyActivityManager.getInstance().getCurrentActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(VPClient.getInstance().getApplicationContext().getString(R.string.app_name) + " v" + buildVersion);
            progressDialog.setMax(100);
            progressDialog.setProgressNumberFormat("");
            progressDialog.setIndeterminate(false);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        progressDialog.setProgress(progress);
    }

    /**
     * Closes the progress dialog, starts the installer at once, then leaves a non-cancelable
     * dialog behind it so the user cannot carry on with the old version.
     */
    protected void showForceInstallDialog(final String buildVersion, final String apkPath, final String downloadURL) {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Intent installIntent = new Intent();
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setAction(Intent.ACTION_VIEW);
        String apkurl = "file://" + apkPath;
        installIntent.setDataAndType(toApkUri(VPClient.getInstance().getApplicationContext(), apkPath), "application/vnd.android.package-archive");
        VPClient.getInstance().getApplicationContext().startActivity(installIntent);

        String confirmText = VPClient.getInstance().getApplicationContext().getString(R.string.dialog_upgrade_install_force);
        // Calls showDiolog with isReTry false, so the button is made from the dialog's own
        // positive button rather than by setPositiveButton.
        showDiolog(MyActivityManager.getInstance()
                        .getCurrentActivity(), confirmText,
                true, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = new File(apkPath);
                        // The file is checked again on each tap; if it still exists, the installer
                        // opens again.
                        if (file.exists()) {
                            Intent installIntent = new Intent();
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            installIntent.setAction(Intent.ACTION_VIEW);
                            String apkurl = "file://" + apkPath;
                            installIntent.setDataAndType(toApkUri(VPClient.getInstance().getApplicationContext(), apkPath), "application/vnd.android.package-archive");
                            VPClient.getInstance().getApplicationContext().startActivity(installIntent);
                        } else {
                            // If the APK is gone, a retry dialog offers a fresh download, which
                            // comes back through the same forced install path.
                            String confirmText = VPClient.getInstance().getApplicationContext().getString(R.string.dialog_upgrade_install_error_force);
                            showDiolog(MyActivityManager.getInstance()
                                            .getCurrentActivity(),
                                    confirmText, true, true,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            downloadApk(downloadURL, buildVersion);
                                        }
                                    }, null);
                        }
                    }
                }, null);
    }

    /**
     * The isForceUpdate parameter hides the field of the same name and only controls this dialog.
     * When true, the dialog cannot be cancelled and shows only the confirm button. When false, it
     * adds a cancel button that runs the cancel listener, which may be null.
     */
    public Dialog showDiolog(Context context, String content, boolean isForceUpdate, boolean isReTry, View.OnClickListener onReTryClickListener, View.OnClickListener onCancleClickListener) {
        VplusDialialog.Builder builder = new VplusDialialog.Builder(context);
        builder.setTitle(MyActivityManager.getInstance().getCurrentActivity().getString(R.string.dialog_upgrade_title));
        builder.setMessage(content);
        builder.create();

        if (isForceUpdate) {
            builder.setCancelable(false);
            if (isReTry) {
                builder.setPositiveButton(VPClient.getInstance().getApplicationContext().getString(R.string.sure),
                        onReTryClickListener);
            } else {
                // With no retry, the dialog's existing positive button is shown and given the
                // confirm text and the listener directly.
                TextView btnSwitch = (TextView) builder.getIDialog().getPositiveButton();
                btnSwitch.setText(VPClient.getInstance().getApplicationContext().getString(R.string.sure));
                btnSwitch.setOnClickListener(onReTryClickListener);
                btnSwitch.setVisibility(View.VISIBLE);
            }
        } else {
            builder.setPositiveButton(VPClient.getInstance().getApplicationContext().getString(R.string.sure),
                    onReTryClickListener);

            builder.setNegativeButton(VPClient.getInstance().getApplicationContext().getString(R.string.cancel),
                    onCancleClickListener);

        }
        // Returns the shown dialog so callers can dismiss it; the callers in this class ignore it.
        return builder.show();
    }

    /**
     * Reports the result of the Fir and Pgy checks. Failures give a displayable message together
     * with the cause, and success gives the raw response, which is meant for the matching parse
     * method.
     */
    public interface CheckUpdateListener {
        void onCheckUpdateFail(String param, Exception e);

        void onCheckUpdateSuccess(JSONObject s);
    }
}
