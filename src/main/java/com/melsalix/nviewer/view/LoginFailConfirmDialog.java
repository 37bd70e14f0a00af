package com.melsalix.nviewer.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Login failure notice. OK calls retryLogin(), Cancel or Back calls failLogin(). The id and
 * password are not shown; the callback retries with its own connection.
 */
public class LoginFailConfirmDialog extends AlertDialog {
	/**
	 * 재시도 여부를 전달받는 콜백
	 */
	public interface RetryLogin {
		public void retryLogin();
		public void failLogin();
	}

	public LoginFailConfirmDialog(Context context, String title, String msg, String userId, String userPw, final RetryLogin retry) {
		super(context);
		setTitle(title);
		setMessage(msg);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> retry.retryLogin());
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> retry.failLogin());
		setOnCancelListener(dialog -> retry.failLogin());
	}
}
