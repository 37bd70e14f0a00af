package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.NfAuthChecker;
import com.melsalix.android.AudioPlayer;
import com.melsalix.decoder.ITXDecoder2;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.stream.ITXRTSPTask;
import com.melsalix.stream.ITXRTSPTask.CannotTransitStateException;
import com.melsalix.stream.SyncManager;
import com.melsalix.videoview.DewarpGlSurfaceView;
import com.melsalix.videoview.VideoPlayView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the screens that show the recorder's video (live view, playback, AI event search).
 *
 * The connection comes in the intent extra "conn". Subclasses call requestWindowFeature after
 * super.onCreate, so the content is set in onResume by the subclass's setLayout (which binds
 * mVideoView and progressbar), followed by initControlItems. onResume then makes the decoder
 * (ITXDecoder2), the RTSP task (ITXRTSPTask, fed into the decoder's input queue) and starts the
 * drawer of mVideoView; once the user's authority (get_setup.usr.usrauthority) allows the screen
 * (checkUserAuthority) the RTSP task connects. When its SETUP has succeeded doPlay runs: it gives
 * the decoder its queues, starts it, joins its output queue to the drawer, and the subclass then
 * asks for live or playback. onPause closes everything (closeActivity).
 */
public abstract class VideoPlayBaseActivity extends Activity implements GestureDetector.OnGestureListener {
	private static final String TAG = "VideoPlayBaseActivity";
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	protected static boolean isFisheyeCamera = false;

	protected ITXDecoder2 mDecoder;
	protected ITXRTSPTask mRtspTask;
	protected Thread mRTSPThread;
	protected VideoPlayView mVideoView;
	protected DewarpGlSurfaceView mGLSurfaceView;
	protected ScaleGestureDetector mScaleDetector;
	protected ProgressBar progressbar;
	protected AudioPlayer audio;
	protected Connection conn;
	protected Activity context;
	protected RetrofitManager retrofitManager;
	/** Init HTTP requests by name, true once answered. */
	protected Map<String, Boolean> httpInitJobs = new HashMap<String, Boolean>();
	protected NfAuthChecker nfAuthChecker;
	protected boolean isFisheyeDewarpingMode = false;
	protected boolean inZoom = false;
	protected SeekBar sliderBarZoomControl;
	protected boolean isPtzMode = false;
	protected boolean showControlPanel = true;
	/** 1 when the screen is left on purpose (another screen opened, stream torn down). */
	protected int chkPause = 0;
	/** The stored stream choice for the single view: "HD" (stream 1) or "NOTHD". */
	protected String HDorNot = "NOTHD";
	/** Continuous PTZ (joystick and hold-down buttons) is supported. */
	protected boolean enablePTZ = false;
	protected Toast tNoPermission;
	protected Toast tLocalLinkErr;

	private GestureDetector gestureDetector;
	private boolean noTouchEvent = false;

	/**
	 * 1 first picture drawn after the progress bar was shown: hide it; 2 show the progress bar
	 * until the next picture; 251 the drawer's zoom changed: move the zoom slider; and the RTSP
	 * task's events.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (progressbar != null) progressbar.setVisibility(View.GONE);
				break;
			case 2:
				if (progressbar != null) progressbar.setVisibility(View.VISIBLE);
				if (mVideoView != null) mVideoView.getDrawer().progressbarIsShown = true;
				break;
			case 251:
				if (sliderBarZoomControl != null && mVideoView != null)
					sliderBarZoomControl.setProgress((int) Math.round((mVideoView.getDrawer().getTotalRatio() - 1) * 10));
				break;
			case ITXRTSPTask.MSG_READY:
				if (mRtspTask != null) doPlay();
				break;
			case ITXRTSPTask.MSG_FIRST_FRAME:
				onRtspTaskFirstFrameReceived(msg.arg1, msg.obj);
				break;
			case ITXRTSPTask.MSG_EOF:
				onRtspTaskEOFreceived((String) msg.obj);
				break;
			case ITXRTSPTask.MSG_DISCONNECTED:
				if (mRtspTask != null && !isFinishing()) {
					closeActivity();
					displayRtspDisconnectDialog(context, "Connection lost", (String) msg.obj).show();
				}
				break;
			}
		}
	};

	/** Status of the system (get_setup.system.manage): swver and so what the device supports. */
	protected Callback<String> callbackGetSystemManage = new Callback<String>() {
		@Override
		public void onResponse(Call<String> call, Response<String> response) {
			if (response.body() == null) return;
			checkedAlarmSupportHandler(response.body());
			changePTZVisibility();
		}

		@Override
		public void onFailure(Call<String> call, Throwable t) {
			Log.e(TAG, "system manage", t);
		}
	};

	/** Live status (get_live.live.status): video loss, alarms, login and rights into ITX. */
	protected Callback<String> callbackLiveStatusData = new Callback<String>() {
		@Override
		public void onResponse(Call<String> call, Response<String> response) {
			if (response.body() == null) return;
			Map<String, String> values = StringResponseParser.Companion.parseStringBodyToMap(response.body());
			ITX.setLiveStatusData(values, values.get("return_code"));
			liveStatusAlarmHandler(response.body());
		}

		@Override
		public void onFailure(Call<String> call, Throwable t) {
			Log.e(TAG, "live status", t);
		}
	};

	private final Callback<String> callbackUserAuthority = new Callback<String>() {
		@Override
		public void onResponse(Call<String> call, Response<String> response) {
			if (response.body() == null) {
				onFailure(call, new Exception("HTTP " + response.code()));
				return;
			}
			nfAuthChecker.update(StringResponseParser.Companion.parseStringBodyToMap(response.body()));
			httpInitJobs.put("UserAuthority", true);
			if (mRtspTask == null || isFinishing()) return;
			if (checkUserAuthority()) {
				mRTSPThread.start();
			} else {
				closeActivity();
				displayAlertDialog(context, "No permission", "User authority setting has been changed by administrator.").show();
			}
		}

		@Override
		public void onFailure(Call<String> call, Throwable t) {
			Log.e(TAG, "user authority", t);
			if (mRtspTask == null || isFinishing()) return;
			closeActivity();
			displayAlertDialog(context, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.").show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		conn = getIntent().getParcelableExtra("conn");
		ITX.deviceType = conn.getDeviceType();
		retrofitManager = new RetrofitManager();
		nfAuthChecker = new NfAuthChecker();
		audio = new AudioPlayer();
		gestureDetector = new GestureDetector(this, this);
		tNoPermission = makeToast("You do not have permission for this function.");
		tLocalLinkErr = makeToast("This function is not available over this connection.");
	}

	/** A toast with its own view, so that getView().isShown() can be asked. */
	private Toast makeToast(String text) {
		Toast toast = new Toast(this);
		TextView view = new TextView(this);
		view.setText(text);
		view.setBackgroundColor(0xCC000000);
		view.setTextColor(0xFFFFFFFF);
		view.setPadding(24, 16, 24, 16);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		return toast;
	}

	@Override
	protected void onResume() {
		super.onResume();
		HDorNot = getSharedPreferences("PrefName", Context.MODE_PRIVATE).getString("HD", "NOTHD");
		setLayout();
		initControlItems();
		changeIconOn(ITX.current_view_cnt);
		checkUiSupport();
		requestSubClassHttpData();
		requestLiveStatusData(callbackLiveStatusData);

		mDecoder = new ITXDecoder2(ITX.infoDVRChannel);
		int rtspPort = conn.getRtspPort() > 0 ? conn.getRtspPort() : ITX.infoRTSPPort;
		mRtspTask = new ITXRTSPTask(conn.getHost(), rtspPort, conn.getUserId(), conn.getUserPw(), mDecoder, audio, handler);
		mRTSPThread = new Thread(mRtspTask, "ITXRTSPTask");
		mVideoView.getDrawer().setHandler(handler);
		mVideoView.getDrawer().progressbarIsShown = progressbar != null && progressbar.getVisibility() == View.VISIBLE;
		mVideoView.getDrawer().startDraw();

		httpInitJobs.put("UserAuthority", false);
		retrofitManager.enqueueUserAuthority(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), callbackUserAuthority);
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeActivity();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (noTouchEvent) return super.onTouchEvent(event);
		if (mScaleDetector != null) mScaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1 && ITX.current_view_cnt == 1 && !inZoom && !isFisheyeCamera) enterZoomMode();
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/** A tap shows or hides the controls. */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		showControlPanel = !showControlPanel;
		showHideControls(showControlPanel);
		return true;
	}

	/** A drag moves the zoomed picture. */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (inZoom && mVideoView != null && mVideoView.getDrawer().getTotalRatio() > 1) {
			mVideoView.getDrawer().panning(-distanceX, -distanceY);
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A horizontal swipe (not zoomed) shows the next (leftward) or previous group of
	 * current_view_cnt channels, wrapping within the recorder's; playback goes on from the last
	 * frame drawn.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (inZoom || mRtspTask == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH
				|| Math.abs(e1.getX() - e2.getX()) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) return false;
		int last = (ITX.infoDVRChannel - 1) / ITX.current_view_cnt * ITX.current_view_cnt + 1;
		int next = ITX.currentViewChannel + (velocityX < 0 ? ITX.current_view_cnt : -ITX.current_view_cnt);
		ITX.currentViewChannel = next > last ? 1 : next < 1 ? last : next;
		mRtspTask.setChMask(setChannelMask());
		if (ITX.play_mode == 2) {
			long time = mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000;
			mRtspTask.setPbParameter(mRtspTask.isForward() ? time : 0, mRtspTask.isForward(), mRtspTask.isForward() ? 0 : time);
		}
		try {
			mRtspTask.play();
		} catch (CannotTransitStateException e) {
			Log.d(TAG, e.getMessage());
		}
		return true;
	}

	/**
	 * Runs when the RTSP session is ready: the decoder gets its queues (buffering when
	 * ITX.doBuffering) and starts, the drawer takes its output, the stored stream choice and the
	 * channel masks are applied. Subclasses then ask for live or playback.
	 */
	public void doPlay() {
		mDecoder.useDefaultQueue(ITX.doBuffering);
		mVideoView.getDrawer().setQueue(mDecoder.getOutput_queue_bmdata());
		mDecoder.startDecode();
		isFisheyeDewarpingMode = false;
		ResetFisheyeControl();
		hideHDControll();
		play1stStream("HD".equals(HDorNot) && ITX.current_view_cnt == 1);
		mRtspTask.setChMask(setChannelMask());
		mRtspTask.setAudioChMask(setAudioChannelMask());
	}

	/**
	 * Stops recording, the decoder, the drawer, the RTSP session (TEARDOWN, then the connection
	 * closes) and the audio. May be called more than once.
	 */
	protected void closeActivity() {
		stopRecording();
		SyncManager.getSyncManager().setIsFirstFrame(true);
		if (mDecoder != null) {
			mDecoder.stopDecode();
			mDecoder.destroyDecoderObject();
			mDecoder = null;
		}
		if (mVideoView != null) {
			mVideoView.getDrawer().setRunning(false);
			// the drawer's timer may wait for a frame that will not come
			if (mVideoView.getDrawer().timer != null) mVideoView.getDrawer().timer.interrupt();
		}
		if (mRtspTask != null) {
			try {
				mRtspTask.stop();
			} catch (CannotTransitStateException e) {
				Log.d(TAG, e.getMessage());
			}
			mRtspTask.getClient().getTransport().disconnect();
			mRtspTask.getClient().getTransport().stopTransport(false);
			mRtspTask.setRunning(false);
			mRTSPThread.interrupt();
			mRtspTask = null;
			mRTSPThread = null;
		}
		audio.stopAudio();
	}

	/** Ends the RTSP session before another screen opens. */
	protected void doTearDown() {
		if (mRtspTask == null) return;
		try {
			mRtspTask.stop();
		} catch (CannotTransitStateException e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/** Ends a running MP4 recording; the recording handler is told (code 0, completed). */
	protected void stopRecording() {
		if (mDecoder != null && mDecoder.isRecording()) mDecoder.stopRecording(ITXDecoder2.RECORDING_ERR_NORMAL);
	}

	/** Stores the stream choice of the single view; subclasses switch the stream. */
	protected void play1stStream(boolean toHDstream) {
		if (ITX.current_view_cnt != 1) return;
		HDorNot = toHDstream ? "HD" : "NOTHD";
		if (ITX.usableHD) getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("HD", HDorNot).apply();
	}

	/** Asks for I frames only (Iframe_only=1) from the next PLAY on. */
	protected void changeIframeOnly(boolean iframeOnly) {
		ITX.isIframeOnly = iframeOnly;
	}

	/** Channels shown, bit 0 = channel 1: current_view_cnt channels from currentViewChannel. */
	protected int setChannelMask() {
		int mask = 0;
		for (int ch = ITX.currentViewChannel - 1; ch < ITX.currentViewChannel - 1 + ITX.current_view_cnt && ch < 16; ch++) {
			if (ch >= 0) mask |= 1 << ch;
		}
		return mask;
	}

	/** The audio channel to hear, bit 0 = channel 1; 0 while audio is off. */
	protected int setAudioChannelMask() {
		if (!audio.getAudioPlaying() || ITX.current_audio_channel <= 0) return 0;
		return 1 << (ITX.current_audio_channel - 1);
	}

	protected void requestGetSystemManage(Callback<String> callback) {
		retrofitManager.enqueueSystemManage(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), callback);
	}

	protected void requestLiveStatusData(Callback<String> callback) {
		retrofitManager.fetch(conn.getFullURL(), conn.getUserId(), conn.getUserPw()).request("get_live.live.status").enqueue(callback);
	}

	/** Whether the user's rights allow authority n (0 live, 1 archive, 2 PTZ, 3 search, 4 setup). */
	protected boolean checkUserAuthority(int authority) {
		return nfAuthChecker.hasAuthority(authority);
	}

	protected void setVisibleControls(boolean toVisible) {
		showControlPanel = toVisible;
	}

	/** Over a relay (not a direct connection) the P2P warning is shown. */
	protected void setLimitFunctionForP2P() {
		View warning = findViewById(R.id.warning_msg_p2p);
		if (warning == null) warning = findViewById(R.id.warning_msg_p2p_playback);
		if (warning != null) warning.setVisibility(View.VISIBLE);
	}

	/**
	 * Continuous PTZ needs a device that takes the speed scale of the joystick: webra2 or a
	 * firmware whose swver starts with 49 or more.
	 */
	protected void changePTZVisibility() {
		int swver = 0;
		try {
			swver = Integer.parseInt(ITX.swver.substring(0, 2));
		} catch (RuntimeException e) {
			// no or no numeric swver
		}
		enablePTZ = ITX.infoSupportWebra2 || swver >= 49;
	}

	/** While true, touches on the screen are not taken as gestures. */
	protected void SetNoTouchEvent(boolean noTouch) {
		noTouchEvent = noTouch;
	}

	/** The RTSP connection failed; Ok closes the screen. */
	protected Dialog displayRtspDisconnectDialog(Context context, String title, String message) {
		return alert(context, title, message);
	}

	/** Ok closes the screen. */
	protected Dialog displayAlertDialog(Context context, String title, String alertMessage) {
		return alert(context, title, alertMessage);
	}

	private Dialog alert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		return builder.create();
	}

	/** The reply of get_live.live.status, after ITX took it. */
	protected void liveStatusAlarmHandler(String response) {
	}

	/** The reply of get_setup.system.manage. */
	protected void checkedAlarmSupportHandler(String response) {
	}

	/** Hides what the device does not support. */
	protected void checkUiSupport() {
	}

	/** Sets the content view and binds mVideoView, progressbar (and the other views streamed into). */
	protected abstract void setLayout();

	protected abstract void initControlItems();

	/** Whether the user may use this screen; see checkUserAuthority(int). */
	protected abstract boolean checkUserAuthority();

	/** HTTP requests of the subclass, sent on each resume. */
	protected abstract void requestSubClassHttpData();

	protected abstract void showHideControls(boolean toVisible);

	protected abstract void enterZoomMode();

	protected abstract void fisheyeDewarpingModeToggle();

	protected abstract void ResetFisheyeControl();

	protected abstract void changeIconOn(int currentViewCount);

	/** Empties the decoder and audio queues after the stream was changed. */
	public abstract void clearQueueAfterStream();

	abstract void hideHDControll();

	public abstract void onRtspTaskFirstFrameReceived(int channel, Object header);

	public abstract void onRtspTaskEOFreceived(String msg);
}
