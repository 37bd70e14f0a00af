/*
 * Takes a Connection from the launching intent and, on the first resume, either connects at once
 * or asks for an ID and password in a dialog. connect shows a spinner and enqueues a
 * "get_live.live.status" request, and callbackLiveStatus parses the reply body into a map and
 * branches on its return_code. A success code sets the "http_login" stage to 1, and
 * connectionSuccess then hands conn back with RESULT_OK, possibly as a rebuilt instance. Every
 * other reply shows a toast and finishes. Both dialogs are built by onCreateDialog from the
 * current conn, so conn must be set before showDialog is called.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.TimezoneController;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.utils.ResponseCode;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity {
	/**
	 * Dialog ids for showDialog/onCreateDialog.
	 */
	private static final int CONNECTING_PROGRESS_DIALOG = 0;
	private static final int LOG_IN_DIALOG = 1; // ID and Password Input Dialog
	private static final int DEVICE_RESOURCE_FULL = 1;
	private static final int DEVICE_INTERNAL_ERR = 2;
	private static final int REQ_PARAMETER_ERR = 3;
	private static final int AUTHENTICATION_ERR = 4;
	private static final int FAIL_TO_CONNECT = 5;
	private static final int SUCCESS_TO_CONNECT = 0;

	/**
	 * The connection being tried. The login dialog and a success without an RTSP port both replace
	 * it, and the instance current at success goes back in the result.
	 */
	Connection conn;

	TimezoneController connTz;

	/**
	 * Row id taken from the incoming connection so that each rebuilt Connection keeps it.
	 */
	private long rowId;

	/**
	 * Set false in onCreate and true on the first onResume. The connect-or-ask decision therefore
	 * runs once per instance, even though onResume fires again after a dialog or a return from the
	 * background.
	 */
	private boolean bIsConnectStart;

	/**
	 * Stage flags by name: 0 is pending, 1 is done and -1 is failed. connectionSuccess and
	 * connectionAbnormal unbox the "http_login" value, so initVars must seed it first or unboxing
	 * a missing key throws.
	 */
	private Map<String, Integer> http_goal = new HashMap<>();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.sign_up);

		// The launching intent must carry extras with a Parcelable "conn". Without extras,
		// getExtras returns null and this line throws.
		this.conn = getIntent().getExtras().getParcelable("conn");
		this.rowId = conn.getRowId();
		this.bIsConnectStart = false;
		initVars(conn);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!this.bIsConnectStart) {
			this.bIsConnectStart = true;
			// Order of checks: a valid connection connects. Otherwise a null or empty ID or
			// password opens the login dialog. Otherwise the Sequrinet flag still connects, and
			// anything else toasts and finishes.
			if (this.conn.isValid()) {
				connect(this.conn);
			} else if (this.conn != null && (this.conn.getUserId() == null || this.conn.getUserId().equals("") || this.conn.getUserPw() == null || this.conn.getUserPw().equals(""))) {
				showDialog(LOG_IN_DIALOG);
			} else if (this.conn.getIsSequrinet()) {
				connect(this.conn);
			} else {
				Toast.makeText(this, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private void initVars(Connection conn) {
		http_goal.put("http_login", 0);
		http_goal.put("http_auth", 0);
	}

	private void connect(Connection conn) {
		showDialog(CONNECTING_PROGRESS_DIALOG);

		RetrofitManager rfm = new RetrofitManager();
		rfm.fetch(conn.getFullURL(), conn.getUserId(), conn.getUserPw()).request("get_live.live.status").enqueue(callbackLiveStatus);
	}

	private void connectionSuccess() {
		// removeDialog drops the cached dialog so the next showDialog rebuilds the message from
		// the current conn.
		dismissDialog(CONNECTING_PROGRESS_DIALOG);
		removeDialog(CONNECTING_PROGRESS_DIALOG);
		// Only a login marked 1 by the callback returns RESULT_OK with conn as the "conn" extra.
		// The spinner is dropped in either case.
		if (http_goal.get("http_login") == 1) {
			Intent i = new Intent();
			i.putExtra("conn", conn);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	private void connectionAbnormal() {
		if (http_goal.get("http_login") == -1) {
			connectionFail();
		}
	}

	private void connectionFail() {
		// An empty intent with RESULT_CANCELED tells the caller that no connection came back.
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case CONNECTING_PROGRESS_DIALOG: {
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setMessage("Connecting to " + this.conn.getDvrServerName() + ".\n(" + this.conn.getHost() + ":" + this.conn.getHttpPort() + ")\nPlease wait...");
				// Tapping outside cancels the spinner, and the cancel listener turns that into
				// connectionFail, ending the activity with RESULT_CANCELED.
				pDialog.setCanceledOnTouchOutside(true);
				pDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						connectionFail();
					}
				});
				return pDialog;
			}
			case LOG_IN_DIALOG: {
				LayoutInflater li = LayoutInflater.from(this);
				View view = li.inflate(R.layout.login_dialog, null);
				EditText inputId = (EditText) view.findViewById(R.id.input_id);
				EditText inputPw = (EditText) view.findViewById(R.id.input_password);
				// The fields start with the stored ID and password, so the user only has to
				// correct them.
				inputId.setText(this.conn.getUserId());
				inputPw.setText(this.conn.getUserPw());
				Dialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle("Input ID & Password").setView(view).setMessage("Connect to " + this.conn.getDvrServerName() + "\n(http://" + this.conn.getHost() + ":" + this.conn.getHttpPort() + ")").setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reassigning conn means a later success result carries this rebuilt
						// instance, with the ID and password as typed.
						conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), inputId.getText().toString(), inputPw.getText().toString(), conn.getAutoLogin(), conn.getDeviceType(), conn.getIsSequrinet(), "", -1, "m", ITX.DEFAULT_SSL);
						connect(conn);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel finishes without setResult, so the caller receives Activity's
						// default RESULT_CANCELED with no data.
						finish();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back calls connectionFail, and returning false leaves the dialog to
						// handle the key as well.
						if (keyCode == KeyEvent.KEYCODE_BACK)
							connectionFail();
						return false;
					}
				}).create();

				return dialog;
			}
		}
		return null;
	}

	private Callback<String> callbackLiveStatus = new Callback<String>() {
		@Override
		public void onResponse(Call<String> call, Response<String> response) {
			// The body is parsed into key/value pairs. return_code decides the branch below, and
			// return_msg feeds the fallback toast.
			Map<String, String> result_map = StringResponseParser.Companion.parseStringBodyToMap(response.body());
			String result = result_map.get("return_code");
			// Runs before branching, so ITX receives the map and the code for every reply that
			// reaches here, failures included.
			ITX.setLiveStatusData(result_map, result);

			if (result == null) {
				// An error status, such as the 401 of a wrong password, brings no body to read.
				Toast.makeText(getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
				finish();
			} else if (ResponseCode.INSTANCE.isSuccessToConnect(result)) {
				// A connection whose RTSP port is zero or negative is rebuilt from its own fields,
				// with the same trailing values the login dialog uses.
				if (conn.getRtspPort() <= 0) {
					conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(), conn.getDeviceType(), conn.getIsSequrinet(), "", -1, "m", ITX.DEFAULT_SSL);
				}
				// Must be set before connectionSuccess, which only returns the result when this
				// flag reads 1.
				http_goal.put("http_login", 1);
				connectionSuccess();
			} else if (ResponseCode.INSTANCE.isDeviceResourceFull(result)) {
				Toast.makeText(getBaseContext(), "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
				finish();
			} else if (ResponseCode.INSTANCE.isDeviceInternalError(result)) {
				Toast.makeText(getBaseContext(), "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
				finish();
			} else if (ResponseCode.INSTANCE.isRequireParameterError(result)) {
				Toast.makeText(getBaseContext(), "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
				finish();
			} else if (ResponseCode.INSTANCE.isAuthenticationError(result)) {
				Toast.makeText(getBaseContext(), "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Unrecognised codes show return_msg and the raw code. A missing return_msg is
				// concatenated as the text "null".
				Toast.makeText(getBaseContext(), result_map.get("return_msg") + "Fail to Connect.\n" + result, Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		public void onFailure(Call<String> call, Throwable t) {
			http_goal.put("http_infojs", -1);
			Toast.makeText(getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
			connectionAbnormal();
			finish();
		}
	};
}
