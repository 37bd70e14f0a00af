/*
 * Collects a user ID and posts a find-password request through RetrofitManager's ipex service.
 * onResume resets the screen to the request layout and reattaches the touch listeners. A reply
 * whose HTTP status and body code are both 200 hides the request layout and shows the returned
 * email in the result layout. Other codes become toasts through handleHttpStatusCode, and
 * transport failures show the network-error toast.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalix.httpapi.body.ipex.PostUserFindPasswordRequest;
import com.melsalix.httpapi.body.ipex.PostUserFindPasswordResponse;
import com.melsalix.httpapi.retrofit.PostUserFindPassword;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.nviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SequrinetFindPasswordActivity extends Activity {

	EditText edt_id;
	/**
	 * Spinner for the request in flight, dismissed in both onResponse and onFailure.
	 */
	ProgressDialog prg;
	Activity activity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findpassword);

		activity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		((LinearLayout)findViewById(R.id.layout_findpasswd_request)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.layout_findpasswd_result)).setVisibility(View.GONE);

		((Button)findViewById(R.id.btn_findpasswd)).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only when the finger lifts. Returning false below leaves the button's own
				// touch handling in place.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					final String id = ((EditText)findViewById(R.id.edt_findpasswd_id)).getText().toString();
	                // The spinner is indeterminate and cancelable, so the back key can close it.
	                prg = ProgressDialog.show(activity, getString(R.string.waittitle), getString(R.string.waittitle), true, true);

					// parameters
					JSONObject params = new JSONObject();
					try {
						params.put("type", "e");
						params.put("language", "en");
						params.put("userId", id);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					RetrofitManager rfm = new RetrofitManager();
					// The request body carries type "e", language "en" and the typed ID.
					rfm.getRetrofitIpex().create(PostUserFindPassword.class)
							.request(new PostUserFindPasswordRequest("e", "en", id))
							.enqueue(new Callback<PostUserFindPasswordResponse>() {
								@Override
								public void onResponse(Call<PostUserFindPasswordResponse> call, Response<PostUserFindPasswordResponse> response) {
									prg.dismiss();

									// Success needs both layers: HTTP status 200, and then a body
									// code of 200.
									if (response.code() == 200) {
										int remote_code = response.body().getCode();

										if (remote_code == 200) {
											// OK - response OK
											String email = response.body().getData().getEmail();
											TextView t = (TextView) findViewById(R.id.txt_findpasswd_email);
											t.setText("[ " + email + " ] " + getString(R.string.findpasswdresult));
											t.invalidate();

											((LinearLayout) findViewById(R.id.layout_findpasswd_request)).setVisibility(View.GONE);
											((LinearLayout) findViewById(R.id.layout_findpasswd_result)).setVisibility(View.VISIBLE);
										} else {
											// Body codes share the HTTP mapping, so a body code of
											// 500 shows the server-error toast.
											handleHttpStatusCode(remote_code);
										}
									} else {
										handleHttpStatusCode(response.code());
									}
								}

								@Override
								public void onFailure(Call<PostUserFindPasswordResponse> call, Throwable t) {
									prg.dismiss();
									Toast.makeText(getBaseContext(), R.string.networkerror, Toast.LENGTH_SHORT).show();
								}
							});
				}

				return false;
			}
		});

		((Button)findViewById(R.id.btn_findpasswd_close)).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					finish();
				}

				return false;
			}
		});

		((ImageButton)findViewById(R.id.findpasswdclose)).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					finish();
				}

				// Unlike the two other buttons, this returns true and consumes the touch.
				return true;
			}
		});
	}

	/**
	 * 400, 500 and 501 each get their own message. Every other code, such as 404, shows the
	 * network-error message.
	 */
	private void handleHttpStatusCode(int statusCode) {
		if (statusCode == 400) {
			Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
		} else if (statusCode == 500) {
			Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
		} else if (statusCode == 501) {
			Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	}
}
