/*
 * Runs speech recognition on a stored voice message: it reads the file's web path and client id
 * from the message JSON, uses the local copy named in the database or downloads one into the app
 * audio folder, then feeds the file to the recognizer. The recognizer's listener opens
 * VoiceRegnizeActivity with the final text and reports completion through IRecognizeListener.
 * Audio reaches the recognizer through InFileStream's static state, which is filled just before
 * asr.start names its factory method as the input.
 */
package com.dorlaria.chat.util.voice;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.activity.VoiceRegnizeActivity;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.mutildownload.DownloadException;
import com.dorlaria.mutildownload.DownloadManager;
import com.dorlaria.mutildownload.DownloadRequest;
import com.dorlaria.mutildownload.interfaces.DownLoadCallBack;
import com.dorlaria.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRegnizeUtils {

	private EventManager asr;
	private Activity mActivity;
	/**
	 * May be null; every call site checks before calling onFinish.
	 */
	private IRecognizeListener mIRecognizeListener;

	public VoiceRegnizeUtils(Activity mActivity, IRecognizeListener mIRecognizeListener) {
		this.mActivity = mActivity;
		this.mIRecognizeListener = mIRecognizeListener;
		initRecog();
	}

	/**
	 * Each call reuses the recognizer built through initRecog, creating it only if none exists
	 * yet.
	 */
	public void reginze(final AbstractMsgHis his) {
		try {
			if (asr == null) {
				initRecog();
			}
			// A message that is not JSON lands in the catch below; one without webPath does
			// nothing and never calls onFinish.
			JSONObject contentObject = new JSONObject(his.messageContent);
			if (contentObject.has("webPath")) {
				final String webPath = contentObject.getString("webPath");
				String clientIdExitHis = null;
				if (contentObject.has("clientId")) {
					clientIdExitHis = contentObject.getString("clientId");
				}
				String fullPath = null;
				// With a client id, the database record is tried first; a missing record or an
				// empty local path falls back to a download named after the client id.
				if (!StringUtils.isNullOrEmpty(clientIdExitHis)) {
					final MpPhysicalFiles physicalFiles = DbOperationUtils.getMpPhysicalFilesByClientId(clientIdExitHis);
					if (physicalFiles == null) {
						downLoadVoiceFile(his, clientIdExitHis, webPath);
					} else {
						fullPath = physicalFiles.getLocalPath();
						if (TextUtils.isEmpty(fullPath)) {
							downLoadVoiceFile(his, clientIdExitHis, webPath);
						} else {
							initVoiceRegnize(fullPath);
						}
					}
				} else {
					if (StringUtils.isNullOrEmpty(webPath)) {
						return;
					}
					// Without a client id, the file name is the URL's last segment minus its
					// extension, e.g. ".../v/abc.amr" gives "abc"; a URL with no dot after the
					// last slash makes substring throw, which the catch turns into onFinish.
					downLoadVoiceFile(his,
							webPath.substring(webPath.lastIndexOf("/") + 1, webPath.lastIndexOf(".")), webPath);
				}
			}

		} catch (Exception e) {
			// Any failure while parsing or dispatching still ends with onFinish.
			if (mIRecognizeListener != null) {
				mIRecognizeListener.onFinish();
			}
		}
	}

	public interface IRecognizeListener {
		void onFinish();
	}

	private void downLoadVoiceFile(final AbstractMsgHis his, final String fileClientId, final String url) {
		if (!TextUtils.isEmpty(fileClientId) && !TextUtils.isEmpty(url)) {
			// Names whose canonical path leaves the audio folder, such as "../x", are dropped
			// silently, without onFinish.
			if (!isInsideFolder(new File(FilePathConstants.APP_AUDIO_ROOT_PATH), fileClientId)) {
				return;
			}
			// The url plus id key marks the download: a repeat while it is still running is
			// skipped, and the callbacks compare desc with it to ignore other downloads.
			final String flag = url + "_" + fileClientId;
			if (DownloadManager.getInstance().isDownLoading(flag)) {//正在下载
				return;
			}
			final DownloadRequest request = new DownloadRequest.Builder().setFileName(fileClientId).setUrl(url)
					.setFolder(new File(FilePathConstants.APP_AUDIO_ROOT_PATH)).build();
			//初始化一个下载管理器
			DownloadManager.getInstance().init(VPClient.getInstance().getApplicationContext());
			DownloadManager.getInstance().sieDownload(request, flag, new DownLoadCallBack() {
				@Override
				public void onCompleted(String desc) {

					if (his != null && flag.equals(desc)) {
						his.sendState = "NORMAL";
						// The path rebuilt here matches the folder and file name given to the
						// request builder.
						initVoiceRegnize(request.getFolder().getAbsolutePath() + "/" + fileClientId);
					}
				}

				@Override
				public void onFailed(String desc, DownloadException e) {
					if (flag.equals(desc) && mIRecognizeListener != null) {
						mIRecognizeListener.onFinish();
					}
				}

				@Override
				public void onConnecting(String desc) {

				}

				@Override
				public void onConnected(String desc, long total, boolean isRangeSupport) {

				}

				@Override
				public void onStarted(String desc) {

				}

				@Override
				public void onProgress(String desc, long downLoaded, long total, int progress) {

				}

				@Override
				public void onDownloadCanceled(String desc) {

				}

				@Override
				public void onDownloadPaused(String desc) {

				}

			});
		}
	}

	private static boolean isInsideFolder(File folder, String name) {
		try {
			String base = folder.getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			// The separator is appended so that a sibling such as "/audio2/x" does not count as
			// inside "/audio".
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void initVoiceRegnize(String fullPath) {
		File file = new File(fullPath);
		if (!file.exists()) {
			// A missing file only shows a toast; the listener's onFinish is not called on this
			// path.
			Toast.makeText(mActivity, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
		} else {
			try {//开始语音识别
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("accept-audio-volume", "false");
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				// The stream must sit in InFileStream before asr.start, because the infile value
				// points the recognizer at InFileStream's static factory to pull its audio.
				InFileStream.reset();
				InFileStream.setInputStream(bis);
				params.put("infile", "#com.dorlaria.chat.util.voice.InFileStream.create16kStream()");
				JSONObject paramsJson = new JSONObject(params);
				String paramStr = paramsJson.toString();
				// Results arrive asynchronously through the listener registered in initRecog.
				asr.send("asr.start", paramStr, null, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initRecog() {
		asr = EventManagerFactory.create(VPClient.getInstance().getApplicationContext(), "asr");
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(String name, String params, byte[] data, int offset, int length) {
				// Partial events carry JSON; only the final one opens VoiceRegnizeActivity,
				// passing the first candidate as the "Result" extra.
				if (name.equals("asr.partial")) {//识别回调
					RecogResult recogResult = RecogResult.parseJson(params);
					String[] results = recogResult.getResultsRecognition();
					if (recogResult.isFinalResult()) {
						final String finalResult = results[0];
						Intent intent = new Intent(mActivity, VoiceRegnizeActivity.class);
						intent.putExtra("Result", finalResult);
						mActivity.startActivity(intent);
					}
				} else if ("asr.finish".equals(name)) {//识别结束回调
					if (mIRecognizeListener != null) {
						mIRecognizeListener.onFinish();
					}
					try {
						JSONObject json = new JSONObject(params);
						int error = json.getInt("error");
						if (error != 0) {
							Toast.makeText(mActivity, R.string.regnize_faild, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A finish payload without an integer "error" field is only logged.
						e.printStackTrace();
					}
				}
			}
		};
		asr.registerListener(listener);
	}
}
