package com.melsalix.nviewer.activities.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells why a permission is needed before it is asked for. OK calls proceed(), where the caller
 * asks for the permission under its request code; Cancel or Back calls back().
 */
public class CheckPermissionDialog extends AlertDialog {
	/**
	 * 사용자 선택 결과를 전달받는 콜백
	 */
	public interface TryCheckPermission {
		public void proceed();
		public void back();
	}

	public CheckPermissionDialog(Activity activity, int requestCode, String title, String msg, final TryCheckPermission listener) {
		super(activity);
		setTitle(title);
		setMessage(msg);
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> listener.proceed());
		setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, which) -> listener.back());
		setOnCancelListener(dialog -> listener.back());
	}
}
