/*
 * Exposes file upload and file picking to the web page. uploadFile checks that every given path
 * exists before uploading anything. It then hands the list, the callback, webView and the progress
 * callback name to a FileHandlerRunnable on Cordova's thread pool. selectFile opens
 * FilePickerActivity for a result and gives the callback to H5Activity. onActivityResult handles
 * only select-and-upload, sending the picked file through FileUploadUtil.
 */
package com.dorlaria.appshop.plugin;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.appshop.H5Activity;
import com.dorlaria.filepicker.FilePickerActivity;
import com.dorlaria.utils.FileUploadUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用上传插件
 *
 */
public class UploadPlugin extends CordovaPlugin {

	/**
	 * uploadFile is compared case-sensitively; the two select actions are compared
	 * case-insensitively.
	 */
	public static final String PLUGIN_ACTION_UPLOAD = "uploadFile";
	public static final String PLUGIN_ACTION_SELECT_FILE = "selectFile";
	public static final String PLUGIN_ACTION_SELECT_FILE_AND_UPLOAD = "selectFileAndUpload";

	private static final int MODAL_RESULT_SELECT_FILE = 1004;
	private static final int MODAL_RESULT_SELECT_FILE_AND_UPLOAD = 1005;
	protected CallbackContext callbackContext = null;
	/**
	 * Name of the page's progress callback; cleared at the start of every execute.
	 */
	protected String callProgress;

	@Override
	public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) {
		try {
			callProgress = null;
			this.callbackContext = callbackContext;// 上传图片回调方法
			if (action.equals(PLUGIN_ACTION_UPLOAD)) {
				// A missing callProgress key throws, and execute returns false. Without filePaths
				// the call returns true with no reply.
				JSONObject jsonObject = data.getJSONObject(0);
				if (jsonObject != null && jsonObject.has("filePaths")) {
					JSONArray arrays = jsonObject.getJSONArray("filePaths");
					callProgress = jsonObject.getString("callProgress");
					uploadFile(arrays, callProgress);
				}
			} else if (PLUGIN_ACTION_SELECT_FILE.equalsIgnoreCase(action)) {
				selectFile(false);
			} else if (PLUGIN_ACTION_SELECT_FILE_AND_UPLOAD.equalsIgnoreCase(action)) {
				selectFile(true);
			} else {
				return false;
			}
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	private void selectFile(boolean selectAndUpload) {
		Intent intent = new Intent(cordova.getActivity(), FilePickerActivity.class);
		// The request code records whether the picked file should also be uploaded.
		cordova.startActivityForResult(this, intent, selectAndUpload ? MODAL_RESULT_SELECT_FILE_AND_UPLOAD : MODAL_RESULT_SELECT_FILE);
		((H5Activity) cordova.getActivity()).setCallbackContext(callbackContext);
	}

	private void uploadFile(JSONArray jsonArray, String callProgress) throws JSONException {
		int length = jsonArray.length();
		// All-or-nothing check: the first missing path produces an error naming it, and nothing is
		// uploaded. Example: ["a.jpg", "b.png"] with b.png absent → "b.png is not exists!". An
		// empty array passes and submits an empty list.
		for (int i = 0; i < length; i++) {
			String filePath = jsonArray.getString(i);// 获取文件路径
			File file = new File(filePath);
			if (!file.exists()) {
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, filePath + " is not exists!");
				callbackContext.sendPluginResult(result);
				callbackContext.error(filePath + " is not exists!");
				return;
			}
		}
		// A second pass copies the paths into a list for the background task.
		ArrayList<String> filePathList = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			filePathList.add(jsonArray.getString(i));
		}
		FileHandlerRunnable fileHandler = new FileHandlerRunnable();
		fileHandler.filePath = filePathList;
		fileHandler.callbackContext = callbackContext;
		fileHandler.cordova = cordova;
		fileHandler.webView = webView;
		fileHandler.callProgress = callProgress;
		// Runs off the UI thread; all runnable fields must be set before this call.
		cordova.getThreadPool().execute(fileHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// MODAL_RESULT_SELECT_FILE falls through to default, so plain selection sends nothing
			// from here.
			switch (requestCode) {
				case MODAL_RESULT_SELECT_FILE_AND_UPLOAD:
					String filePath = data.getStringExtra("filePath");
					// A null or no-longer-existing path shows a toast and sends nothing to the
					// page.
					if (filePath == null || !new File(filePath).exists()) {
						Toast.makeText(cordova.getActivity(), cordova.getActivity().getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
						return;
					}
					// The upload result is not reported through callbackContext on this path.
					FileUploadUtil.toSendFile(filePath, cordova.getActivity());

					break;
				default:
					break;
			}
		}
	}

}
