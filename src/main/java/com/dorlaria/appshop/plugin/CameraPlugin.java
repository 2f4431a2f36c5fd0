/*
 * Cordova plugin that lets a web page pick photos, take a photo or pick a file, and then either
 * return the local paths or upload them. execute resets the per-call options, stores the callback
 * and launches one activity with a request code that encodes both the source and whether to
 * upload. onActivityResult reads the activity's extras and, for uploads and camera shots, runs
 * PicCompressAsyncTask. Its onPostExecute then either replies with an images array through
 * afterSelectPhoto or hands the paths to a FileHandlerRunnable or FileHandlerWithWater task on
 * Cordova's thread pool. All of these steps read the shared fields set by the latest execute call,
 * so a second call before the first result arrives redirects that result.
 */
package com.dorlaria.appshop.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.activity.ImageSelectorActivity;
import com.dorlaria.appshop.H5Activity;
import com.dorlaria.camera.opencamera.CameraActivity;
import com.dorlaria.filepicker.FilePickerActivity;
import com.dorlaria.utils.FileUploadUtil;
import com.dorlaria.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each action starts an activity. Its result comes back in onActivityResult and is reported
 * through the callbackContext stored by the latest execute call (selectFile's by H5Activity).
 */
public class CameraPlugin extends CordovaPlugin {

	public static final String PLUGIN_ACTION_SELECT_PHOTO = "selectPhoto";
	public static final String PLUGIN_ACTION_SELECT_PHOTO_AND_UPLOAD = "selectPhotoAndUpload";
	public static final String PLUGIN_ACTION_TAKE_PHOTOT = "takePhoto";
	public static final String PLUGIN_ACTION_TAKE_PHOTOT_AND_UPLOAD = "takePhotoAndUpload";
	public static final String PLUGIN_ACTION_SELECT_FILE = "selectFile";
	public static final String PLUGIN_ACTION_SELECT_FILE_AND_UPLOAD = "selectFileAndUpload";
	public static final String PLUGIN_ACTION_SELECT_PHOTO_WITH_CFG = "selectPhotoWidthConfig";
	public static final String MORE_PUTRUE_UPLOAD = "morePicturesUpload";

	/**
	 * Launches the picker with the camera tile shown and results sent to the upload path;
	 * sourceCode and the attribute fields are read only when opts contains sourceCode.
	 */
	public static final String PLUGIN_ACTION_SELECT_PHOTO_AND_UPLOAD_WITH_CFG ="selectPhotoAndUploadWithCfg";

	/**
	 * Upload metadata filled only by the selectPhotoAndUploadWithCfg action and cleared at the
	 * start of each execute.
	 */
	String sourceCode;
	String sourceId;
	String tagId;
	String attribute1;
	String attribute2;
	String attribute3;
	String attribute4;
	String attribute5;

	/**
	 * Path reported by the camera activity, stored in onActivityResult.
	 */
	String cameraPath;

	/**
	 * True by default; when it stays true, the compress task shrinks large images, and when opts
	 * set it false, paths pass through unchanged.
	 */
	private boolean isCompression; //图片是否被压缩
	boolean useUploadModalProgress;

	/**
	 * 调用摄影模块后返回处理执行:选择图片.
	 */
	private static final int MODAL_RESULT_SELECT_PHOTO = 1000;

	/**
	 * 调用摄影模块后返回处理执行:选择图片 并 上传.
	 */
	private static final int MODAL_RESULT_SELECT_PHOTO_AND_UPLOAD = 1001;

	/**
	 * 调用摄影模块后返回处理执行:拍摄照片.
	 */
	private static final int MODAL_RESULT_TAKE_PHOTO = 1002;

	/**
	 * 调用摄影模块后返回处理执行:拍摄照片 并 上传.
	 */
	private static final int MODAL_RESULT_TAKE_PHOTO_AND_UPLOAD = 1003;

	/**
	 * 调用模块后返回处理执行:选择文件.
	 */
	private static final int MODAL_RESULT_SELECT_FILE = 1004;

	/**
	 * 调用模块后返回处理执行:选择文件 并 上传.
	 */
	private static final int MODAL_RESULT_SELECT_FILE_AND_UPLOAD = 1005;

	/**
	 * 接收Activity回调的Result
	 */
	CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Stored before the option parsing, so this callback receives the result even if it
		// replaces one still waiting.
		this.callbackContext = callbackContext;
		try {
			JSONObject opts = null;
			// These fields are reset on every call so options from an earlier call do not carry
			// over.
			mWaterObject = null;
			sourceCode = null;
			sourceId = null;
			tagId = null;
			attribute1 = null;
			attribute2 = null;
			attribute3 = null;
			attribute4 = null;
			attribute5 = null;
			isCompression = true;
			cameraPath=null;
			useUploadModalProgress = false;

			if(action.equals(PLUGIN_ACTION_SELECT_PHOTO_WITH_CFG)) {
				if(args.length() > 0) {
					opts = args.getJSONObject(0);
				}
				int maxNum = 1;
				if(opts != null && opts.has("maxNum")) {
					maxNum = opts.getInt("maxNum");
				}
				boolean showCamera = false;
				if(opts != null && opts.has("showCamera")) {
					showCamera = opts.getBoolean("showCamera");
				}
				// Negative maxNum is clamped to 0; selectPhoto then treats 0 like 1 for
				// SelectMode.
				selectPhoto(Math.max(0, maxNum), showCamera, false);
			} else if (PLUGIN_ACTION_SELECT_PHOTO.equalsIgnoreCase(action)) {
				selectPhoto(1, false, false);
			} else if(action.equalsIgnoreCase(PLUGIN_ACTION_SELECT_PHOTO_AND_UPLOAD_WITH_CFG)){
				if(args.length() > 0) {
					opts = args.getJSONObject(0);
				}
				int maxNum = 1;
				if(opts != null && opts.has("maxNum")) {
					maxNum = opts.getInt("maxNum");
				}
				if (opts != null&&opts.has("sourceCode")){
					sourceCode = opts.getString("sourceCode");
					// Once sourceCode is present, org.json getString throws for any missing key,
					// and the JSONException makes execute return false without launching the
					// picker.
					sourceId =opts.getString("sourceId");
					attribute1 = opts.getString("attribute1");
					attribute2 = opts.getString("attribute2");
					attribute3 = opts.getString("attribute3");
					attribute4 = opts.getString("attribute4");
					attribute5 = opts.getString("attribute5");
				}
				selectPhoto(Math.max(0, maxNum), true,true);
			}else if (PLUGIN_ACTION_SELECT_PHOTO_AND_UPLOAD.equalsIgnoreCase(action)) {
				if(args.length() > 0) {
					opts = args.getJSONObject(0);
				}
				if(opts != null && opts.has("isCompression")) {
					isCompression = opts.getBoolean("isCompression");
				}
				selectPhoto(1, false, true);
			} else if (PLUGIN_ACTION_TAKE_PHOTOT.equalsIgnoreCase(action)) {
				takePhoto(false);
			} else if (PLUGIN_ACTION_TAKE_PHOTOT_AND_UPLOAD.equalsIgnoreCase(action)) {
				if(args.length() > 0) {
					opts = args.getJSONObject(0);
				}
				if(opts != null && opts.has("isCompression")) {
					isCompression = opts.getBoolean("isCompression");
				}
				takePhoto(true);
			} else if (PLUGIN_ACTION_SELECT_FILE.equalsIgnoreCase(action)) {
				selectFile(false);
			} else if (PLUGIN_ACTION_SELECT_FILE_AND_UPLOAD.equalsIgnoreCase(action)) {
				if(args.length() > 0) {
					opts = args.getJSONObject(0);
				}
				if(opts != null && opts.has("isCompression")) {
					isCompression = opts.getBoolean("isCompression");
				}
				selectFile(true);
			} else if (MORE_PUTRUE_UPLOAD.equalsIgnoreCase(action)){
				if(args.length() > 0) {
					// A first argument here becomes mWaterObject, which sends the later upload
					// through FileHandlerWithWater instead of uploadFile.
					mWaterObject = args.getJSONObject(0);
				}
				// Allows up to 9 images, which puts the picker in SelectMode 1.
				selectPhoto(9, false,true);
			} else {
				return false;
			}
			return true;
		} catch (JSONException e) {
			// Reached when an argument has the wrong type or a required key is missing; by then
			// the fields are already reset and the callback already replaced.
			return false;
		}
	}

	private void selectFile(boolean needUpload) {
		Intent intent = new Intent(cordova.getActivity(), FilePickerActivity.class);
		cordova.startActivityForResult(this, intent, needUpload ? MODAL_RESULT_SELECT_FILE_AND_UPLOAD : MODAL_RESULT_SELECT_FILE);
		((H5Activity) cordova.getActivity()).setCallbackContext(callbackContext);
	}

	private void selectPhoto(int maxNum, boolean showCamera, boolean needUpload) {
		Intent intent = new Intent();

		intent.setClass(cordova.getActivity(), ImageSelectorActivity.class);
		intent.putExtra("MaxSelectNum", maxNum);
		// SelectMode is 2 for maxNum 0 or 1 and 1 for anything larger; for example, maxNum 9 gives
		// 1.
		intent.putExtra("SelectMode", (maxNum <= 1 ? 2 : 1));
		intent.putExtra("ShowCamera", showCamera);
		intent.putExtra("EnablePreview", true);

		cordova.startActivityForResult(this, intent, needUpload ? MODAL_RESULT_SELECT_PHOTO_AND_UPLOAD : MODAL_RESULT_SELECT_PHOTO);
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// On cancel or a missing intent, no reply is sent, so the stored callback receives
		// nothing.
		if (resultCode != Activity.RESULT_OK || intent == null){
			return;
		}
		if (requestCode == MODAL_RESULT_SELECT_PHOTO && intent.hasExtra("images")) {
			List<String> imgs = (List<String>) intent.getStringArrayListExtra("images");
			afterSelectPhoto(imgs);
		} else if (requestCode == MODAL_RESULT_SELECT_PHOTO_AND_UPLOAD && intent.hasExtra("images")){
			List<String> imgs = (List<String>) intent.getStringArrayListExtra("images");
			// For this request the compress task gets !isCompression, so with the default
			// isCompression true, images larger than 100 KB are shrunk.
			boolean isOriginal=intent.getBooleanExtra("PicOriginal",false);
			//压缩图片
			new PicCompressAsyncTask().execute(imgs,!isCompression,MODAL_RESULT_SELECT_PHOTO_AND_UPLOAD);
		} else if (requestCode == MODAL_RESULT_TAKE_PHOTO && intent.hasExtra("filePath")) {
			cameraPath = intent.getStringExtra("filePath");
			File file = new File(cameraPath);
			if (file.exists()) {
				List<String> list =new ArrayList<String>();
				list.add(cameraPath);
				// A camera shot without upload always gets false here, so its image is shrunk when
				// larger than 100 KB, and then onPostExecute replies with afterSelectPhoto.
				new PicCompressAsyncTask().execute(list, false, MODAL_RESULT_TAKE_PHOTO);
			} else {
				PluginResult result = new PluginResult(
						PluginResult.Status.ERROR, file + " is not exists!");
				callbackContext.sendPluginResult(result);
				callbackContext.error(file + " is not exists!");
			}
		} else if (requestCode == MODAL_RESULT_TAKE_PHOTO_AND_UPLOAD && intent.hasExtra("filePath")) {
			cameraPath = intent.getStringExtra("filePath");
			File file = new File(cameraPath);
			if (file.exists()) {
				List<String> list =new ArrayList<>();
				list.add(cameraPath);
				//压缩图片
				new PicCompressAsyncTask().execute(list, !isCompression, MODAL_RESULT_TAKE_PHOTO_AND_UPLOAD);
			} else {
				PluginResult result = new PluginResult(
						PluginResult.Status.ERROR, file + " is not exists!");
				callbackContext.sendPluginResult(result);
				callbackContext.error(file + " is not exists!");
			}
		} else if(resultCode == Activity.RESULT_OK && requestCode == MODAL_RESULT_SELECT_FILE_AND_UPLOAD) {
			// The picked file goes to FileUploadUtil only when the path exists; otherwise a toast
			// is shown and the callback receives no result.
			String filePath = intent.getStringExtra("filePath");
			if(filePath != null && new File(filePath).exists()) {
				FileUploadUtil.toSendFile(filePath, cordova.getActivity());
			} else {
				Toast.makeText(cordova.getActivity(), cordova.getActivity().getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected void afterSelectPhoto(List<String> mSelectedFile) {
		// A null or empty list sends no reply at all.
		if (mSelectedFile != null && mSelectedFile.size() > 0) {
			JSONObject jsonObj = null;
			try {
				int count= mSelectedFile.size();
				//包装JSONObject, 因为拍照, 照片列表等方式,统一返回array,准备了属性名称"images"
				jsonObj= new JSONObject("{\"images\":[]}");
				JSONArray array = jsonObj.getJSONArray("images");
				for (int i = 0; i < count; i++) {
					// Paths keep their list order as array indexes 0..count-1 under the images
					// key.
					array.put(i, mSelectedFile.get(i));
				}
				PluginResult result = new PluginResult(PluginResult.Status.OK,jsonObj);
				callbackContext.sendPluginResult(result);
				callbackContext.success(jsonObj);

			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 调用拍照Activity
	 */
	public void takePhoto(boolean needUpload){
		Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
		cordova.startActivityForResult(this, intent, needUpload ? MODAL_RESULT_TAKE_PHOTO_AND_UPLOAD : MODAL_RESULT_TAKE_PHOTO);
	}

	/**
	 * Set only by the morePicturesUpload action; when non-null, the upload goes through
	 * FileHandlerWithWater.
	 */
	JSONObject mWaterObject;

	/**
	 * 上传文件
	 * @param mSelectedImage
	 */
	protected void uploadFile(List<String> mSelectedImage) {
		// Runs on Cordova's thread pool, and the runnable gets the callback current at this
		// moment, which a later execute call may already have replaced.
		FileHandlerRunnable runnable = new FileHandlerRunnable();
		runnable.filePath = mSelectedImage;
		runnable.cordova = cordova;
		runnable.callbackContext = callbackContext;

		cordova.getThreadPool().execute(runnable);
	}

	/**
	 * 异步压缩图片
	 */
	class PicCompressAsyncTask extends AsyncTask<Object, Void, List<String>> {
		// 请求码
		protected int requestCode;

		@Override
		protected List<String> doInBackground(Object... params) {
			// 图片需要压缩则执行
			List<String> srcPathList = (List<String>) params[0];
			// A true value here means skip compression: the input list is returned unchanged,
			// including paths whose files do not exist.
			boolean isCompression = (boolean) params[1];
			requestCode = (int) params[2];
			if (isCompression) {
				return srcPathList;
			}
			List<String> resultPathList = new ArrayList<String>();
			String tempPath = null;
			for (String path : srcPathList) {
				File file = new File(path);
				if(file.exists()){
					// Files under 100*1024 = 102400 bytes are kept as they are; for example, an 80
					// KB photo keeps its path and a 2 MB photo is replaced by its thumbnail.
					if(file.length() < 100*1024){
						resultPathList.add(path);
						continue;
					}

					tempPath = ImageUtils.getThumbnailImage(cordova.getActivity(),path);
					// A missing source file, an empty thumbnail path or a thumbnail file that does
					// not exist drops that image, so the result can be shorter than the input.
					if(!TextUtils.isEmpty(tempPath)){
						File fil = new File(tempPath);
						if(fil.exists()){
							resultPathList.add(tempPath);
						}
					}
				}

			}
			return resultPathList;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List<String> resultPathList) {
			super.onPostExecute(resultPathList);
			// Only the three request codes that start this task are handled;
			// MODAL_RESULT_SELECT_PHOTO results go to afterSelectPhoto directly and never reach
			// this switch.
			switch (requestCode) {
				case MODAL_RESULT_SELECT_PHOTO_AND_UPLOAD:
					if(mWaterObject != null){
						FileHandlerWithWater runnable = new FileHandlerWithWater();
						runnable.filePath = resultPathList;
						runnable.mObject = mWaterObject;
						runnable.cordova = cordova;
						runnable.callbackContext = callbackContext;

						cordova.getThreadPool().execute(runnable);
					}else {
						uploadFile(resultPathList);
					}
					break;
				case MODAL_RESULT_TAKE_PHOTO:
					afterSelectPhoto(resultPathList);
					break;
				case MODAL_RESULT_TAKE_PHOTO_AND_UPLOAD:
					uploadFile(resultPathList);
					break;
			}
		}
	}
}
