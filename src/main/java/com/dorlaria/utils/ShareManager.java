/*
 * Opens ShareActivity with an optional "share" extra, while isShowShare always reports false.
 */
package com.dorlaria.utils;

import android.content.Context;
import android.content.Intent;

import com.dorlaria.activity.ShareActivity;
import com.dorlaria.beans.ShareBean;

public class ShareManager {
	public boolean isShowShare() {
		return false;
	}

	public void toShareActivity(Context context, ShareBean shareBean) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, getShareClass());
		if (shareBean != null) {
			intent.putExtra("share", shareBean);
		}
		context.startActivity(intent);
	}

	public Class getShareClass() {
		return ShareActivity.class;
	}
}
