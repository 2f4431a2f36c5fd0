/*
 * Shows one image, with a title and description taken from intent extras, and can offer a toolbar
 * action to replace it. The action picks a new image through ImageSelectorActivity or takes one
 * with the system camera, depending on the allowSelect and cameraType extras. onActivityResult
 * turns each result into lastPhotoFile and drops the path if no file exists there. When autoApply
 * is on, completeShow returns that path as a one-element "photos" list with RESULT_OK and
 * finishes.
 */
package com.dorlaria.activity;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorlaria.R;
import com.dorlaria.file.FileUtils;
import com.dorlaria.utils.CameraUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 该类得到的结果码为-1,或者回调来的onActivityResult的resultCode为-1,则将图片数据放入extra中,key还是"photos".如果取消选择或者拍照,
 * 则返回的resultCode为0
 */
public class SingleImageShow extends PicShowItemActivity {

	private String imgDesc;
	private String imgTitle;
	private String imgPath;
	private boolean allowReplace;
	private String replaceText;
	private boolean allowSelect;
	//默认为标准
	private String cameraType;
	private int reaplceDrawable;

	/**
	 * The three request codes are 2000, 2001 and 2002. onActivityResult uses them to tell the
	 * three image sources apart.
	 */
	protected int REQ_SELECT_PHOTO = 2000;
	protected int REQ_TAKE_PHOTO_BY_SYSTEM = REQ_SELECT_PHOTO + 1;
	protected int REQ_TAKE_PHOTO_BY_CUSTOM = REQ_TAKE_PHOTO_BY_SYSTEM + 1;

	private boolean autoApply;

	/**
	 * Returning false leaves the click unconsumed after starting the replacement.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_sample_done) {
			replacePhoto();
		}
		return false;
	}

	@Override
	protected String getImageTitle(int index) {
		return imgTitle;
	}

	@Override
	protected String getImageSummary(int index) {
		return imgDesc;
	}

	@Override
	protected String getImageUrl(int index) {
		return imgPath;
	}

	/**
	 * Missing extras fall back to defaults: selection allowed, auto-apply on, camera type
	 * STANDARD, no replace icon (0). The fields are filled before the base call so they are
	 * already set when it runs.
	 */
	@Override
	protected void initContentData() {
		imgDesc = getIntent().getStringExtra("imgDesc");
		imgTitle = getIntent().getStringExtra("imgTitle");
		imgPath = getIntent().getStringExtra("imgPath");
		allowReplace = getIntent().getBooleanExtra("allowReplace" , false);
		replaceText = getIntent().getStringExtra("replaceText");
		reaplceDrawable = getIntent().getIntExtra("reaplceDrawable" , 0);
		allowSelect = getIntent().getBooleanExtra("allowSelect" , true);
		cameraType = getIntent().getStringExtra("cameraType");
		if(cameraType == null) {
			cameraType = "STANDARD";
		}
		autoApply = getIntent().getBooleanExtra("autoApply" , true);
		super.initContentData();
	}

	@Override
	protected int getImageCount() {
		return 1;
	}

	@Override
	protected int getDefaultImage() {
		return -1;
	}

	/**
	 * Builds nothing unless allowReplace is set. A non-zero reaplceDrawable gives an icon menu
	 * item. Otherwise a transparent text button becomes the item's action view, labelled with
	 * replaceText or a fixed fallback.
	 */
	@Override
	protected void initToolbarMenu() {
		if (allowReplace) {
			if(reaplceDrawable != 0) {
				headerToolbar.inflateMenu(R.menu.pic_show_menu);
				headerToolbar.getMenu().findItem(R.id.action_sample_done).setIcon(reaplceDrawable);
				headerToolbar.setOnMenuItemClickListener(this);
			}
			else {
				headerToolbar.inflateMenu(R.menu.simple_text_done);
				MenuItem menuItem = headerToolbar.getMenu().findItem(R.id.action_sample_done);
				LinearLayout linearLayout = (LinearLayout)View.inflate(this, R.layout.menu_item_button_layout, null);
				Button button = (Button) linearLayout.findViewById(R.id.btn_action_item);
				button.setText(replaceText == null ? "重新设置" : replaceText);
				button.setTextColor(getResources().getColor(R.color.white));
				button.setBackgroundColor(getResources().getColor(R.color.transparent));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						replacePhoto();
					}
				});
				menuItem.setActionView(linearLayout);
			}
			
		}
	}

	/**
	 * Selection takes priority over the camera. With selection off, any camera type other than
	 * STANDARD or SIMPLE does nothing.
	 */
	protected void replacePhoto() {
		if (allowSelect) {
			ImageSelectorActivity.start(this, REQ_SELECT_PHOTO, 1, false, true, true, false);
		} else {
			if("STANDARD".equalsIgnoreCase(cameraType)) {
				takePhotoBySysCamera();
			}
			else if("SIMPLE".equalsIgnoreCase(cameraType)) {
				takePhotoByCustomCamera();
			}
		}
	}

	protected void takePhotoByCustomCamera() {
	}

	/**
	 * The target path is chosen before the camera starts, because the system camera result branch
	 * reads no path from the returned intent and relies on this field.
	 */
	protected void takePhotoBySysCamera() {
		lastPhotoFile = FileUtils.getNewPhotoFileName();
		CameraUtils.takePhoto(REQ_TAKE_PHOTO_BY_SYSTEM, this);
	}

	/**
	 * Holds the path of the latest picked or captured image. null means there is nothing to
	 * return.
	 */
	private String lastPhotoFile;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_SELECT_PHOTO || requestCode == REQ_TAKE_PHOTO_BY_SYSTEM || requestCode == REQ_TAKE_PHOTO_BY_CUSTOM) {
			// A picked image arrives in the "images" list and a custom camera image in the
			// "photos" list. Only the first entry is kept, and an empty or missing list clears the
			// path.
			if (requestCode == REQ_SELECT_PHOTO && resultCode == RESULT_OK && data != null) {
				List<String> photos = data.getStringArrayListExtra("images");
				lastPhotoFile = (photos == null || photos.size() == 0) ? null : photos.get(0);
			} 
			else if (requestCode == REQ_TAKE_PHOTO_BY_SYSTEM && resultCode == RESULT_OK && data != null) {
				//So we should not do anything here.
			} 
			else if (requestCode == REQ_TAKE_PHOTO_BY_CUSTOM && resultCode == RESULT_OK && data != null) {
				List<String> photos = data.getStringArrayListExtra("photos");
				lastPhotoFile = (photos == null || photos.size() == 0) ? null : photos.get(0);
			}
			//不存在的文件我们不返回
			if(lastPhotoFile != null && !new File(lastPhotoFile).exists()) {
				lastPhotoFile = null;
			}
			// By this point a path that names no existing file has been cleared. For example, an
			// unused camera target file counts as nothing to return.
			if(autoApply) { //为应用状态，则我们自动返回路径
				if(lastPhotoFile != null) {
					completeShow();
				}
			}
		}
		// The base handler runs for every request code, including these three.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing when there is no path. Otherwise it wraps the single path in an ArrayList under
	 * "photos", the result shape the class comment describes.
	 */
	private void completeShow() {
		if(lastPhotoFile != null) {
			Intent intent = new Intent();
			ArrayList<String> list = new ArrayList<String>();
			list.add(lastPhotoFile);
			intent.putExtra("photos", list);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void registerRequestHandler() {
	}

}
