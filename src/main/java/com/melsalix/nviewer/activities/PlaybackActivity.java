/*
 * Plays recorded DVR video through the RTSP task inherited from VideoPlayBaseActivity, starting at
 * the time passed in the launching intent, and lets the user change layout, direction, speed,
 * stream quality, audio channel, zoom and fisheye dewarping, and take snapshots and MP4
 * recordings. Playback state is shared through static fields on ITX and SendRequestMsg, which this
 * class writes and the base class also reads. Almost every layout or transport change follows the
 * same sequence: update ITX view state, set the channel mask and stream, move the start or end
 * time to the last rendered frame timestamp divided by 1000, then call play or playback on the
 * task. Where the screen returns to depends on the "back" extra, matched against the PREV_STEP
 * constants.
 */
package com.melsalix.nviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.ConnectionListActivity;
import com.melsalix.nviewer.activities.push_message.NotificationCenterActivity;
import com.melsalix.nviewer.activities.util.CheckPermissionDialog;
import com.melsalix.nviewer.activities.util.CheckPermissionDialog.TryCheckPermission;
import com.melsalix.stream.ITXRTSPTask.CannotTransitStateException;
import com.melsalix.stream.SendRequestMsg;
import com.melsalix.utils.CovertConfigure;
import com.melsalix.utils.MyTimeZoneManager;
import com.melsalix.videoview.DewarpGlSurfaceView;
import com.melsalix.videoview.OnImageSaveListener;
import com.melsalix.videoview.VideoDrawer;
import com.melsalix.videoview.VideoPlayView;

import java.util.ArrayList;

public class PlaybackActivity extends VideoPlayBaseActivity implements
		OnGestureListener {

	/**
	 * Written into ITX.play_mode in onResume; the HD toggle repositions playback only while
	 * ITX.play_mode still equals this value.
	 */
	protected final int playMode = 2;
	View playbackController;
	View titleBarController;
	View title;
	View channelController;
	View ctrlBox;
	View ctrlPause;
	View ctrlPlayBackward;
	View ctrlPlayForward;
	View ctrlFasterForward;
	View ctrlFasterBackward;
	View infoSpeed;
	View infoStatus;
	/**
	 * Requested start time from the intent; doPlay divides it by 1000 before passing it to the
	 * RTSP task, and it is handed back to the timeline screen on return.
	 */
	long selTime;

	View playbackStatusInfo;

	ImageView btn_zoom_on;
	ImageView btn_zoom_off;
	ImageView hdOnOff;

	View btnBack;
	View btnLiveview;
	View btn1ch;
	View btn4ch;
	View btn9ch;
	View btn16ch;
	View btnMp4Recording;
	View btnCapturePlayback;
	Button btnFisheyeDewarpingToggle;
	Button btnFisheyeSetupPosition;

	/**
	 * Set to 1 on each exit path in this class (title back, live view, onBackPressed and the
	 * no-network case) before the screen is left.
	 */
	int chkPause;

	int chId;
	int screenWidth;
	int screenHeight;
	/**
	 * Identifies the screen that opened playback; compared with the PREV_STEP constants to choose
	 * the back destination and whether the live view button is hidden.
	 */
	int back;
	/**
	 * Local copy of the task speed, published to ITX.speed, which setInfoStatus reads to pick
	 * icons; 0 means paused.
	 */
	int speed;

	/**
	 * Bundle received in the intent extras and returned unchanged to SearchByTimelineActivity when
	 * going back.
	 */
	private Bundle instanceState;

	/**
	 * Set just before a rewind, fast-forward or direction change so the next clearQueueAfterStream
	 * marks the sync manager to wait for a first frame; that call clears it again.
	 */
	boolean needIsFirstFrametrue = false;
	/**
	 * The two flags make setFasterBackward and setFasterForward run only on the first press in a
	 * direction; pressing one re-arms the other, so alternating presses switch mode each time.
	 */
	boolean fastBackwardFlag = true;
	boolean fastForwardFlag = true;
	/**
	 * Touch-down offset inside the draggable P2P warning view, used to keep the grab point under
	 * the finger while it moves.
	 */
	float pointX = 0.0F;
	float pointY = 0.0F;

	/**
	 * Values of the "back" extra naming the screen that launched playback.
	 */
	final private int PREV_STEP_TIMELINE_ACTIVITY = 1;
	final private int PREV_STEP_LOGVIEW_ACTIVITY = 2;
	final private int PREV_STEP_PUSH_ACTIVITY = 3; // from Push activity
	final private int PREV_STEP_AI_DETECT_ACTIVITY = 4; // from advanced fence
														// detection activity
	Spinner audioChSpinner;
	Button audiobtn;
	/**
	 * Permission request code shared by the snapshot and recording buttons and passed to
	 * CheckPermissionDialog.
	 */
	final private int WRITE_EXTERNAL_STORAGE = 1002;
	private MyTimeZoneManager mytzman;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests a title-less, full-screen window that keeps the screen on during playback.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	ActivityManager am;

	@Override
	protected boolean checkUserAuthority() {
		// Delegates to the base check with level 3.
		return super.checkUserAuthority(3);
	}

	/**
	 * Leaves digital zoom: clears inZoom, restores the normal controls and resets the drawer to
	 * its default unscaled screen.
	 */
	private void turnOffZoomMode() {
		inZoom = false;
		setVisibleControls(true);
		mVideoView.getDrawer().setDefaultScreen();
	}

	@Override
	protected void onResume() {

		// Playback parameters are re-read from the intent on every resume; a missing int or long
		// key reads as 0, and a missing "instanceState" reads as null.
		Bundle extras = getIntent().getExtras();

		ITX.doBuffering = true;

		instanceState = extras.getBundle("instanceState");
		selTime = extras.getLong("selTime");
		chId = extras.getInt("chId");
		back = extras.getInt("back");
		int message = extras.getInt("message");
		// Each resume restarts at normal forward speed, both locally and in ITX.speed.
		speed = 1;
		ITX.speed = 1;

		// Get the dimensions of the screen
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen size bounds the drag of the P2P warning view below.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// A "message" extra of -1 marks that a DST change was applied; only a toast is shown for
		// it.
		if (message == -1) //DST update
			Toast.makeText(PlaybackActivity.this, "DST Applied", Toast.LENGTH_SHORT).show();


		super.onResume();

		// Channels here are 1-based: arrays such as ITX.CAMERA_MODEL and ITX.actVloss are indexed
		// with currentViewChannel - 1.
		ITX.currentViewChannel = chId;
		ITX.play_mode = playMode;


		btn_zoom_on = (ImageView) findViewById(R.id.btn_zoom_on);
		// On release the zoom button takes one of three paths: if a fisheye camera is zoomed it
		// leaves zoom, if a fisheye camera is not zoomed it toggles dewarping, and otherwise it
		// enters zoom with the slider reset to 0 (scale 1.0) and the normal controls hidden.
		btn_zoom_on.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isFisheyeCamera && inZoom) {
						turnOffZoomMode();
						if (inZoom) {
							turnOffZoomMode();
						}
					} else if (isFisheyeCamera) { // fisheye
						fisheyeDewarpingModeToggle();
					} else { // not fisheye
						inZoom = true;
						sliderBarZoomControl.setProgress(0);
						setVisibleControls(false);
					}
				}
				return true;
			}
		});
		btn_zoom_off = (ImageView) findViewById(R.id.btn_zoom_off);
		btn_zoom_off.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					inZoom = false;
					setVisibleControls(true);
					mVideoView.getDrawer().setDefaultScreen();
				}
				return true;
			}
		});

		// Slider progress maps to scale as progress / 10 + 1, so progress 10 gives 2.0x; only user
		// drags are applied here, which is why the zoom buttons below apply the scale themselves
		// after setProgress.
		sliderBarZoomControl = (SeekBar) findViewById(R.id.slider_bar_zoom_control);
		sliderBarZoomControl
			.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar bar, int value, boolean fIsFromUser) {

					if (fIsFromUser) {
						VideoDrawer drawer = mVideoView.getDrawer();
						drawer.doScaleCanvas((value / 10.0) + 1);
					}
				}
			});

		findViewById(R.id.btn_zoom_in)
		.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Each zoom-in tap adds 2 steps, that is 0.2 scale: progress 4 becomes 6 and
					// the canvas is scaled by 1.6. SeekBar clamps the value to its range, and
					// returning false lets the event continue to the view.
					sliderBarZoomControl
					.setProgress(sliderBarZoomControl.getProgress() + 2);
					VideoDrawer drawer = mVideoView.getDrawer();
					drawer.doScaleCanvas((sliderBarZoomControl.getProgress() / 10.0) + 1);
				}
				return false;
			}
		});

		findViewById(R.id.btn_zoom_out)
		.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Zoom-out removes 2 steps; SeekBar clamps progress at 0, so the scale never
					// goes below 1.0.
					sliderBarZoomControl
					.setProgress(sliderBarZoomControl.getProgress() - 2);

					VideoDrawer drawer = mVideoView.getDrawer();
					drawer.doScaleCanvas((sliderBarZoomControl.getProgress() / 10.0) + 1);
				}
				return false;
			}
		});

		// Drags the P2P warning box: touch-down stores the grab offset, and each move relays out
		// the box with its left edge at rawX - pointX and its bottom at rawY. For example, with
		// rawX 300, pointX 20, width 200, height 50 and rawY 400 the box moves to (280, 350, 480,
		// 400), but only when all four edges stay on screen.
		findViewById(R.id.warning_msg_p2p_playback).setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pointX = event.getX();
					pointY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {

					if ((int) (event.getRawX() - pointX) >= 0
							&& (int) (event.getRawY() - v.getHeight()) >= 0
							&& (int) (event.getRawX() + v.getWidth() - pointX) <= screenWidth
							&& (int) (event.getRawY() + v.getHeight() - v.getHeight()) <= screenHeight) {
							v.layout((int) (event.getRawX() - pointX),
									(int) (event.getRawY() - v.getHeight()),
									(int) (event.getRawX() + v.getWidth() - pointX),
									(int) (event.getRawY() + v.getHeight() - v.getHeight()));
					}
				}
				return false;
			}
		});

		hdOnOff = (ImageView) findViewById(R.id.btn_hd_on_off_playback);
		// Toggles between the HD stream ("1") and the low stream; then, in playback mode, it sets
		// the start time (forward) or end time (backward) from the last rendered frame so playback
		// resumes where it was, and calls play.
		hdOnOff.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((SendRequestMsg.HD).equals("1")) {
						play1stStream(false);
						changeIframeOnly(false);
					} else {
						// On SDK 16 or lower, HD is refused for cameras whose model text appears
						// in this comma-separated list; the match is a substring search on the
						// whole string.
						if (ITX.SDK_VERSION <= 16 && "INX-5007P, INB-5007PRH, IND-5007PRH, INDi-5007PR, Sunell 4M camera, INDi-3007PR, IND-3007PRH, INB-3007PRH, INB-3005PR, IND-3005PR, INDi-3005PR, NMZ-3000, IND-5005PR"
								.contains(ITX.CAMERA_MODEL[ITX.currentViewChannel - 1])) {
							// old Android versions cannot play HD on these models
							Toast.makeText(context, getString(R.string.warning_hd_not_support), Toast.LENGTH_SHORT).show();
							return true;
						}
						play1stStream(true);
					}
					try {

						if (ITX.play_mode == playMode) {

							if (mRtspTask.isForward()) {
								mRtspTask.setPbStartTime((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000));
							} else {
								mRtspTask.setPbEndTime((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000));
							}
						}

						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		// Spinner position equals the audio channel: index 0 is "OFF" and indexes 1 to 16 are
		// channels 1 to 16.
		audioChSpinner = (Spinner) findViewById(R.id.audioch_select_spinner_pb);

		ArrayList<String> list = new ArrayList<String>();
		list.add("OFF");

		for (int i = 1; i <= 16; i++) {
			list.add(Integer.toString(i));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				PlaybackActivity.this, R.layout.spinnerlayout, list);

		audioChSpinner.setAdapter(adapter);
		audioChSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The position is stored before the check, so selecting OFF leaves
				// ITX.current_audio_channel at 0.
				ITX.current_audio_channel = position;

				if (position == 0) {
					audio.pauseAudio();
				} else {
					if (!audio.getAudioPlaying()) {
						audio.playAudio();
					}
					if (mRtspTask != null) {
						// The new audio channel mask only takes effect once play is sent again to
						// the task.
						mRtspTask.setAudioChMask(setAudioChannelMask());
						Log.d("PlaybackActivity",
								"Audio ch change "
										+ ITX.current_audio_channel);
						try {
							mRtspTask.play();
						} catch (CannotTransitStateException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// All seventeen audio channel buttons share one listener, which tells them apart by view
		// id.
		findViewById(R.id.audioch0)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch1)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch2)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch3)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch4)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch5)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch6)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch7)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch8)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch9)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch10)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch11)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch12)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch13)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch14)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch15)
				.setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch16)
				.setOnClickListener(audioItemClickListener);

		// The AUDIO button only shows or hides the scrollable channel list; choosing a channel
		// closes it again.
		audiobtn = (Button) findViewById(R.id.audiobtn);
		audiobtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScrollView layout = (ScrollView) findViewById(R.id.audiochlayout);
				if (layout.getVisibility() == View.GONE) {
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
			}
		});

		// hide the live view button when coming from push or fence detection
		if (PREV_STEP_PUSH_ACTIVITY == back || PREV_STEP_AI_DETECT_ACTIVITY == back) {
			Button liveViewBtn = (Button) findViewById(R.id.title_btn_liveview);
			liveViewBtn.setVisibility(View.GONE);
		}

		// change HD on off btn image
		if (SendRequestMsg.HD.equals("1")) {
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
		}

		// Without an active, connected network the screen is paused and backed out of, then the
		// connection list is opened with CLEAR_TOP so the stack above it is cleared.
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			Toast.makeText(this,getString(R.string.network_connect_fail), Toast.LENGTH_SHORT).show();
			chkPause = 1;
			this.onPause();
			this.onBackPressed(); // go to last activity
			Intent newIntent = new Intent();
			newIntent.setClass(getBaseContext(), ConnectionListActivity.class);
			newIntent.putExtra("conn", conn);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
		}
		// Highlights the layout button for the current view count; hideHDControll then hides the
		// quality button when HD is not usable.
		changeIconOn(ITX.current_view_cnt);

		hideHDControll();
	}

	/**
	 * Resets all seventeen channel buttons to black, then the clicked one is coloured blue at the
	 * end. audioch0 only pauses audio and shows "AUDIO OFF" while keeping
	 * ITX.current_audio_channel, unlike the spinner; channels 1 to 16 set the channel, relabel the
	 * button, e.g. "AUDIO\n3CH", start audio if needed, update the task mask, replay and close the
	 * list.
	 */
	View.OnClickListener audioItemClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			((Button) findViewById(R.id.audioch0)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch1)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch2)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch3)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch4)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch5)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch6)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch7)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch8)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch9)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch10)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch11)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch12)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch13)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch14)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch15)).setTextColor(Color.BLACK);
			((Button) findViewById(R.id.audioch16)).setTextColor(Color.BLACK);

			Button audiobtn = (Button) findViewById(R.id.audiobtn);

			if (v.getId() == R.id.audioch0) {
				audio.pauseAudio();
				audiobtn.setText("AUDIO" + "\n" + "OFF");
				audiobtn.invalidate();
			} else {

				if (v.getId() == R.id.audioch1) {
					ITX.current_audio_channel = 1;
				} else if (v.getId() == R.id.audioch2) {
					ITX.current_audio_channel = 2;
				} else if (v.getId() == R.id.audioch3) {
					ITX.current_audio_channel = 3;
				} else if (v.getId() == R.id.audioch4) {
					ITX.current_audio_channel = 4;
				} else if (v.getId() == R.id.audioch5) {
					ITX.current_audio_channel = 5;
				} else if (v.getId() == R.id.audioch6) {
					ITX.current_audio_channel = 6;
				} else if (v.getId() == R.id.audioch7) {
					ITX.current_audio_channel = 7;
				} else if (v.getId() == R.id.audioch8) {
					ITX.current_audio_channel = 8;
				} else if (v.getId() == R.id.audioch9) {
					ITX.current_audio_channel = 9;
				} else if (v.getId() == R.id.audioch10) {
					ITX.current_audio_channel = 10;
				} else if (v.getId() == R.id.audioch11) {
					ITX.current_audio_channel = 11;
				} else if (v.getId() == R.id.audioch12) {
					ITX.current_audio_channel = 12;
				} else if (v.getId() == R.id.audioch13) {
					ITX.current_audio_channel = 13;
				} else if (v.getId() == R.id.audioch14) {
					ITX.current_audio_channel = 14;
				} else if (v.getId() == R.id.audioch15) {
					ITX.current_audio_channel = 15;
				} else if (v.getId() == R.id.audioch16) {
					ITX.current_audio_channel = 16;
				}

				audiobtn.setText("AUDIO" + "\n" + ITX.current_audio_channel
						+ "CH");
				audiobtn.invalidate();

				if (!audio.getAudioPlaying()) {
					audio.playAudio();
				}

				if (mRtspTask != null) {
					mRtspTask.setAudioChMask(setAudioChannelMask());
					Log.d("PlaybackActivity",
							"Audio ch change " + ITX.current_audio_channel);
					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
				}

				ScrollView layout = (ScrollView) findViewById(R.id.audiochlayout);
				layout.setVisibility(View.GONE);
			}
			((Button) v).setTextColor(Color.rgb(17, 145, 226));
		}
	};

	/**
	 * Toggled both by tapping the video in single view and by the options menu key.
	 */
	private boolean showControlPanel = false;
	/**
	 * Dispatches title, layout and transport buttons by view id; every click is ignored while the
	 * progress bar is showing.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (!progressbar.isShown()) {

				// Tapping the video toggles the playback panel, but only in the single-channel
				// layout.
				if (v.getId() == R.id.itxsurfaceview) {

					if (ITX.current_view_cnt == 1) {

						showControlPanel = !showControlPanel;
						if (showControlPanel) {
							playbackController.setVisibility(View.VISIBLE);
						} else {
							playbackController.setVisibility(View.GONE);
						}
					}

				} else if (v.getId() == R.id.title_btn_back) {
					chkPause = 1;
					onPause();
					Intent newIntent = new Intent();

					if (back == PREV_STEP_TIMELINE_ACTIVITY
							|| back == PREV_STEP_AI_DETECT_ACTIVITY) {

						newIntent.setClass(getBaseContext(),
								SearchByTimelineActivity.class);
						newIntent.putExtra("selTime", selTime);
						newIntent.putExtra("conn", conn);
						newIntent.putExtra("instanceState", instanceState);
						setResult(Activity.RESULT_OK);

						onPause();
						finish();
						return;
					} else if (back == PREV_STEP_LOGVIEW_ACTIVITY) {
						newIntent.setClass(getBaseContext(),
								SearchByLogActivity.class);
						onPause();
						context.finish();
						return;
					} else if (back == PREV_STEP_PUSH_ACTIVITY) {
						newIntent.setClass(getBaseContext(),
								ConnectionListActivity.class);
						newIntent.putExtra("conn", conn);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(newIntent);
						context.finish();
						return;
					} else {
						newIntent.putExtra("selTime", selTime);
						newIntent.putExtra("conn", conn);
						newIntent.putExtra("instanceState", instanceState);
					}
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(newIntent);
				} else if (v.getId() == R.id.title_btn_liveview) {
					chkPause = 1;
					onPause();
					Intent newIntent = new Intent();
					newIntent.setClass(getBaseContext(), LiveViewActivity.class);
					newIntent.putExtra("conn", conn);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);
				} else if (v.getId() == R.id.playback_view_1ch) {

					if (!progressbar.isShown()) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
					}

					ctrlBox.setVisibility(View.VISIBLE);
					playbackStatusInfo.setVisibility(View.VISIBLE);
					if (ITX.usableHD) {
						hdOnOff.setVisibility(View.VISIBLE);
					}
					btn_zoom_on.setVisibility(View.VISIBLE);
					btnCapturePlayback.setVisibility(View.VISIBLE);
					btnMp4Recording.setVisibility(View.VISIBLE);

					// The current channel is rounded down to the first channel of its group: from
					// the 9-view, channel 12 gives ((12 - 1) / 9) * 9 + 1 = 10; otherwise groups
					// of 4 are used, so channel 7 gives ((7 - 1) / 4) * 4 + 1 = 5.
					if (ITX.current_view_cnt == 9) {
						ITX.currentViewChannel = ((ITX.currentViewChannel - 1) / 9)
								* 9 + 1;
					} else {
						ITX.currentViewChannel = ((ITX.currentViewChannel - 1) / 4)
								* 4 + 1;
					}
					// The decoder must receive the new view count as well as ITX, so the two stay
					// in step.
					ITX.current_view_cnt = 1;
					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

					ITX.maxFrame = 15;
					changeIconOn(ITX.current_view_cnt);

					// The single view keeps HD when SendRequestMsg.HD is "1"; otherwise it uses
					// the low stream with full frames.
					if ((SendRequestMsg.HD).equals("1")) {
						play1stStream(true);
					} else {
						play1stStream(false);
						changeIframeOnly(false);
					}
					mRtspTask.setChMask(setChannelMask());

					// Forward playback continues from the last frame with an open end (0);
					// backward playback uses that frame as its end with start 0. The timestamp is
					// divided by 1000 as in every other seek.
					if (mRtspTask.isForward()) {
						mRtspTask
								.setPbStartTime(mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);
					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask
								.setPbEndTime(mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp() / 1000);
					}

					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
				} else if (v.getId() == R.id.playback_view_4ch) {
					if (!progressbar.isShown()) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
					}
					
					hdOnOff.setVisibility(View.GONE);
					btn_zoom_on.setVisibility(View.GONE);
					btnCapturePlayback.setVisibility(View.GONE);
					btnMp4Recording.setVisibility(View.GONE);

					if (ITX.current_view_cnt == 9) {
						ITX.currentViewChannel = ((ITX.currentViewChannel - 1) / 9)
								* 9 + 1;
					} else {
						ITX.currentViewChannel = ((ITX.currentViewChannel - 1) / 4)
								* 4 + 1;
					}
					ITX.current_view_cnt = 4;
					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

					ITX.maxFrame = 15;
					changeIconOn(ITX.current_view_cnt);

					mRtspTask.setChMask(setChannelMask());

					String modelName = ITX.swver != null ? ITX.swver.split("\\.")[3] : "";

					// Connection types 4 and 2 get full frames; type 3 gets I-frames only except
					// on models "58" and "58A"; other types keep the current setting.
					if (ITX.eNT_Network_Connection == 4) {
						changeIframeOnly(false);
					} else {
						switch (ITX.eNT_Network_Connection) {
						case 2:
							changeIframeOnly(false);
							break;
						case 3:
							if (modelName.equals("58") || modelName.equals("58A")) {
								changeIframeOnly(false);
							} else {
								changeIframeOnly(true);
							}
							break;
						default:
							break;
						}
					}

					play1stStream(false);

					if (mRtspTask.isForward()) {
						mRtspTask
								.setPbStartTime(mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);
					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask
								.setPbEndTime(mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp() / 1000);
					}

					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
					
					// Fisheye controls apply only to a single channel, so they are hidden in every
					// multi-channel layout.
					if (isFisheyeCamera) {
						btnFisheyeDewarpingToggle.setVisibility(View.GONE);
						btnFisheyeSetupPosition.setVisibility(View.GONE);
					}
				} else if (v.getId() == R.id.playback_view_9ch) {
					if (!progressbar.isShown()) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
					}
					hdOnOff.setVisibility(View.GONE);
					btn_zoom_on.setVisibility(View.GONE);

					ITX.current_view_cnt = 9;
					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

					ITX.currentViewChannel = 1;
					ITX.maxFrame = 0;
					changeIconOn(ITX.current_view_cnt);

					mRtspTask.setChMask(setChannelMask());
					play1stStream(false);
					changeIframeOnly(true);
					if (mRtspTask.isForward()) {
						mRtspTask
								.setPbStartTime(mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);
					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask
								.setPbEndTime(mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp() / 1000);
					}

					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
					
					if (isFisheyeCamera) {
						btnFisheyeDewarpingToggle.setVisibility(View.GONE);
						btnFisheyeSetupPosition.setVisibility(View.GONE);
					}
					btnCapturePlayback.setVisibility(View.GONE);
					btnMp4Recording.setVisibility(View.GONE);
				} else if (v.getId() == R.id.playback_view_16ch) {
					if (!progressbar.isShown()) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
					}
					hdOnOff.setVisibility(View.GONE);
					btn_zoom_on.setVisibility(View.GONE);
					
					ITX.current_view_cnt = 16;
					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

					ITX.currentViewChannel = 1;
					ITX.maxFrame = 15;
					changeIconOn(ITX.current_view_cnt);
					mRtspTask.setChMask(setChannelMask());
					play1stStream(false);
					changeIframeOnly(true);
					if (mRtspTask.isForward()) {
						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);
					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
					}

					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
					if (isFisheyeCamera) {
						btnFisheyeDewarpingToggle.setVisibility(View.GONE);
						btnFisheyeSetupPosition.setVisibility(View.GONE);
					}
					btnCapturePlayback.setVisibility(View.GONE);
					btnMp4Recording.setVisibility(View.GONE);
				} else if (v.getId() == R.id.playback_faster_backward) {

					if (fastBackwardFlag) {

						mRtspTask.setFasterBackward(0, 1);
						fastBackwardFlag = false;
						fastForwardFlag = true;
					}

					// 역재생 처리
					if (!mRtspTask.isForward()) {

						if (!progressbar.isShown()) {
							Message msg = handler.obtainMessage();
							msg.what = 2;
							msg.arg2 = 0;
							msg.obj = null;
							handler.sendMessage(msg);
						}

						// Read again after rev below; this first read is overwritten.
						speed = mRtspTask.getSpeed();

						needIsFirstFrametrue = true; // need first frame code for faster rewind

						try {
							mRtspTask.rev(mVideoView.getDrawer().mSyncManager
									.getLastFrameTimeStamp() / 1000);
							clearQueueAfterStream();
							mDecoder.setSkipFrame();
						} catch (CannotTransitStateException e) {
							e.printStackTrace();
						}

						speed = mRtspTask.getSpeed();
						ITX.speed = speed;
					}

					setInfoStatus();

				} else if (v.getId() == R.id.playback_play_backward) {
					if (!progressbar.isShown()) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
					}
					speed = mRtspTask.getSpeed();

					try {
						Log.d("PlaybackActivity", "timestamp "+mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp());
						mRtspTask.playback(
								0,
								(int) (mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp() / 1000), 0, 1);

						needIsFirstFrametrue = true; // need first frame code for normal rewind
						mDecoder.getInput_queue().clear();
						mDecoder.getOutput_queue_bmdata().clear();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

					speed = mRtspTask.getSpeed();
					ITX.speed = speed;
					setInfoStatus();
				} else if (v.getId() == R.id.playback_pause) {
					speed = 0;
					ITX.speed = speed;
					try {
						mRtspTask.pause();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

					infoStatus.setBackgroundResource(R.drawable.playback_speed_pause);
					infoSpeed.setVisibility(View.INVISIBLE);
				} else if (v.getId() == R.id.playback_play_forward) {

					if (!progressbar.isShown()) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
					}
					if (!ITX.direction) {
						ITX.direction = true;
					}

					ITX.speed = 1;
					speed = mRtspTask.getSpeed();
					
					try {
						mRtspTask.setPbParameter((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000), true,0);
						mRtspTask.playback((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000),0, 1, 1);
						mDecoder.getInput_queue().clear();
						mDecoder.getOutput_queue_bmdata().clear();
						needIsFirstFrametrue = true;
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
					setInfoStatus();
				} else if (v.getId() == R.id.playback_faster_forward) {

					// Mirrors faster backward: setFasterForward runs only on the first press after
					// backward, and the fast-forward request and status update happen only while
					// the task reports forward direction.
					if (fastForwardFlag) {
						mRtspTask.setFasterForward(1, 1);
						fastForwardFlag = false;
						fastBackwardFlag = true;
					}
					// 고속재생 처리
					if (mRtspTask.isForward()) {
						if (!progressbar.isShown()) {
							Message msg = handler.obtainMessage();
							msg.what = 2;
							msg.arg2 = 0;
							msg.obj = null;
							handler.sendMessage(msg);
						}

						speed = mRtspTask.getSpeed();

						needIsFirstFrametrue = true; // need first frame code for faster forward

						try {
							mRtspTask.ff(mVideoView.getDrawer().mSyncManager
									.getLastFrameTimeStamp() / 1000);
							clearQueueAfterStream();
							mDecoder.setSkipFrame();
						} catch (CannotTransitStateException e) {
							e.printStackTrace();
						}

						speed = mRtspTask.getSpeed();
						ITX.speed = speed;

						setInfoStatus();
					}
				}
			}
		}
	};

	/**
	 * Shows the recording status messages from the decoder
	 */
	private Handler playbackRecordingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Message 6 is ignored: no toast and no button reset.
			if (msg.what == 6) {
				return;
			}

			// Codes 1 to 5 carry fixed texts, 255 is a debug message showing arg1, and any other
			// code is treated as completion.
			String msgSave = "";
			switch (msg.what) {
			case 1:
				msgSave = "Resolution changed. record file is saved and recording is restart.";
				break;
			case 2:
				msgSave = "The maximum recording time has been exceeded. Recording automatically ends.";
				break;
			case 3:
				msgSave = "You can not record because of insufficient free space. Minimum 1.5 GB of free space is required.";
				break;
			case 4:
				msgSave = "Recording stopped because storage is not enough.";
				break;
			case 5:
				msgSave = "You can not proceed recording if there is no video.";
				break;
			case 255:
				msgSave = "[Recording Debug: " + msg.arg1 + "]";
				break;
			default:
				msgSave = "Recording is completed.";
				break;

			}

			Toast.makeText(PlaybackActivity.this, msgSave,
					Toast.LENGTH_LONG).show();

			// unless the recording only restarted after a resolution change,
			// it has stopped, so reset the record button and the controls
			if (msg.what != 1) {
				View btn_onoff = findViewById(R.id.title_btn_recording_playback);
				btn_onoff
						.setBackgroundResource(R.drawable.live_view_btn01_off);

				setVisibleControls(true);
				((Button) btn_onoff).setTextColor(Color.rgb(63, 70, 80));
			}
		}
	};

	/**
	 * Reports snapshot results; on success obj is appended as text. The capture button also calls
	 * it directly with (false, null) when imageSave returns false.
	 */
	OnImageSaveListener imageSaveListener = new OnImageSaveListener() {

		String msgSave;

		@Override
		public void onImageSaveProc(boolean fIsSuccess, Object obj) {

			if (fIsSuccess == true) {
				msgSave = "Snapshot Save Success as " + obj;
			} else {
				msgSave = "Snapshot Save Fail";
			}

			Toast.makeText(PlaybackActivity.this, msgSave, Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Inflates the playback layout, enables timestamp sync in the drawer (its mSyncManager
	 * supplies the seek positions used throughout), and creates the pinch detector.
	 */
	@Override
	protected void setLayout() {
		setContentView(R.layout.playback_overlay_surface);

		mVideoView = (VideoPlayView) findViewById(R.id.itxsurfaceview);

		mVideoView.getDrawer().setUseSync(true);

		mGLSurfaceView = (DewarpGlSurfaceView) findViewById(R.id.itxsurfaceview_OpenGl);
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}

	/**
	 * Hides both fisheye buttons.
	 */
	@Override
	protected void ResetFisheyeControl() {

		btnFisheyeDewarpingToggle.setVisibility(View.GONE);
		btnFisheyeSetupPosition.setVisibility(View.GONE);
	}

	@Override
	protected void setVisibleControls(boolean fIsVisible) {
		// Hiding takes effect only when the current channel is playing (videoPlaying is 1) in
		// single view; it then shows the zoom controller instead of the channel, transport and
		// audio controls.
		if (fIsVisible == false) { // invisible

			if (mVideoView.getDrawer().videoPlaying[ITX.currentViewChannel - 1] == 1
					&& ITX.current_view_cnt == 1) {
				// hide

				super.setVisibleControls(false);

				playbackController.setVisibility(View.VISIBLE);

				findViewById(R.id.zoom_controller)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.channel_controller)
						.setVisibility(View.GONE);
				findViewById(R.id.playback_ctrl_box)
						.setVisibility(View.GONE);
				findViewById(R.id.layout_playback_control)
						.setVisibility(View.GONE);
				findViewById(R.id.audiochlayout)
						.setVisibility(View.GONE);
				findViewById(R.id.audiobtn).setVisibility(View.GONE);
				btnMp4Recording.setVisibility(View.GONE);
				hdOnOff.setVisibility(View.GONE);
			}
		} else { // visible

			// Showing reverses this: the zoom controller is hidden and the channel, transport,
			// audio, recording and HD controls return.
			super.setVisibleControls(true);

			playbackController.setVisibility(View.VISIBLE);

			findViewById(R.id.zoom_controller)
					.setVisibility(View.GONE);
			findViewById(R.id.channel_controller)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.playback_ctrl_box)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_playback_control)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.audiobtn).setVisibility(View.VISIBLE);
			btnMp4Recording.setVisibility(View.VISIBLE);
			hdOnOff.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flags a fisheye camera from the image shape on each status update: a square, non-zero image,
	 * e.g. 1080 x 1080, in single view with actVloss "0" and infoCovertCh 0 sets isFisheyeCamera;
	 * any other case, e.g. 1920 x 1080, clears it and hides the fisheye buttons.
	 */
	@Override
	protected void liveStatusAlarmHandler(String videoAlarms) {

		
		if (mRtspTask != null) {
			// enable fisheye view in single view mode for square images
			if (mRtspTask.getImageHeight() != 0
					&& mRtspTask.getImageHeight() == mRtspTask
							.getImageWidth()
					&& ITX.current_view_cnt == 1
					&& ITX.actVloss[ITX.currentViewChannel - 1]
							.equals("0")
					&& ITX.infoCovertCh[ITX.currentViewChannel - 1] == 0) {
				if (!isFisheyeCamera) {
					isFisheyeCamera = true;
				}
			} else {
				if (isFisheyeCamera) {
					isFisheyeCamera = false;
					btnFisheyeSetupPosition.setVisibility(View.GONE);
					btnFisheyeDewarpingToggle.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Turns all four layout icons off, then turns on the one matching the count; any other count
	 * leaves all four off.
	 */
	@Override
	public void changeIconOn(int current_view_cnt) {

		View view_1 = findViewById(R.id.playback_view_1ch);
		View view_4 = findViewById(R.id.playback_view_4ch);
		View view_9 = findViewById(R.id.playback_view_9ch);
		View view_16 = findViewById(R.id.playback_view_16ch);

		view_1.setBackgroundResource(R.drawable.live_view_1ch_off);
		view_4.setBackgroundResource(R.drawable.live_view_4ch_off);
		view_9.setBackgroundResource(R.drawable.live_view_9ch_off);
		view_16.setBackgroundResource(R.drawable.live_view_16ch_off);

		if (current_view_cnt == 1) {

			view_1.setBackgroundResource(R.drawable.live_view_1ch_on);
		} else if (current_view_cnt == 4) {

			view_4.setBackgroundResource(R.drawable.live_view_4ch_on);
		} else if (current_view_cnt == 9) {

			view_9.setBackgroundResource(R.drawable.live_view_9ch_on);
		} else if (current_view_cnt == 16) {

			view_16.setBackgroundResource(R.drawable.live_view_16ch_on);
		}
	}

	/**
	 * Looks up the controls and attaches the shared click listener; the layout buttons are hidden
	 * when the DVR has fewer channels than they need.
	 */
	@Override
	protected void initControlItems() {
		playbackController = findViewById(R.id.playback_controller);

		titleBarController = findViewById(R.id.title_bar);

		btnBack = findViewById(R.id.title_btn_back);
		btnBack.setOnClickListener(itemClickListener);

		title = findViewById(R.id.title);

		btnLiveview = findViewById(R.id.title_btn_liveview);
		btnLiveview.setOnClickListener(itemClickListener);

		channelController = findViewById(R.id.channel_controller);

		btn1ch = findViewById(R.id.playback_view_1ch);
		btn1ch.setOnClickListener(itemClickListener);

		btn4ch = findViewById(R.id.playback_view_4ch);
		btn4ch.setOnClickListener(itemClickListener);
		if (ITX.infoDVRChannel < 4) {
			btn4ch.setVisibility(View.GONE);
		}

		btn9ch = findViewById(R.id.playback_view_9ch);
		btn9ch.setOnClickListener(itemClickListener);
		// A DVR with 8 channels keeps the nine-channel button, since only fewer than 8 hides it.
		if (ITX.infoDVRChannel < 8) {
			btn9ch.setVisibility(View.GONE);
		}

		btn16ch = findViewById(R.id.playback_view_16ch);
		btn16ch.setOnClickListener(itemClickListener);
		if (ITX.infoDVRChannel < 16) {
			btn16ch.setVisibility(View.GONE);
		}

		ctrlBox = findViewById(R.id.playback_ctrl_box);

		ctrlFasterBackward = findViewById(R.id.playback_faster_backward);
		ctrlFasterBackward.setOnClickListener(itemClickListener);

		ctrlPlayBackward = findViewById(R.id.playback_play_backward);
		ctrlPlayBackward.setOnClickListener(itemClickListener);

		ctrlPause = findViewById(R.id.playback_pause);
		ctrlPause.setOnClickListener(itemClickListener);

		ctrlPlayForward = findViewById(R.id.playback_play_forward);
		ctrlPlayForward.setOnClickListener(itemClickListener);

		ctrlFasterForward = findViewById(R.id.playback_faster_forward);
		ctrlFasterForward.setOnClickListener(itemClickListener);

		playbackStatusInfo = findViewById(R.id.playback_status_info);

		// Snapshots are skipped for covert channels. Above API 22 without storage permission, a
		// dialog explains and then requests it, and this tap ends without capturing, so the user
		// taps again once permission is granted.
		btnCapturePlayback = findViewById(R.id.title_btn_capture_playback);
		btnCapturePlayback.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				boolean isCovert = CovertConfigure.getCovert(ITX.currentViewChannel - 1);
				if (!isCovert) {
					if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						String _title = getString(R.string.storage_permission_title);
						String _msg = getString(R.string.storage_permission_msg);
						CheckPermissionDialog.TryCheckPermission _listener = new TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions(context , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
							}
							@Override
							public void back() {}
						};
						CheckPermissionDialog ds = new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, _title, _msg, _listener);
						ds.show();
						return;
					}
					// Saves the current channel's frame; a false return is reported through the
					// same listener as a failure.
					if (!mVideoView.getDrawer().imageSave(ITX.currentViewChannel - 1, getBaseContext(), imageSaveListener)) {
						imageSaveListener.onImageSaveProc(false, null);
					}
				}
			}
		});

		btnMp4Recording = findViewById(R.id.title_btn_recording_playback);

		// Starts or stops MP4 recording with the same covert and permission checks as snapshots; a
		// channel with infoCovertCh 1 is refused with a toast.
		btnMp4Recording.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean isCovert = CovertConfigure.getCovert(ITX.currentViewChannel - 1);
				if (!isCovert) {
					if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						String _title = getString(R.string.storage_permission_title);
						String _msg = getString(R.string.storage_permission_msg);
						CheckPermissionDialog.TryCheckPermission _listener = new TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions(context , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
							}
							@Override
							public void back() {}
						};
						CheckPermissionDialog ds = new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, _title, _msg, _listener);
						ds.show();
						return;
					}

					if (ITX.infoCovertCh[ITX.currentViewChannel - 1] == 1) {
						Toast.makeText(getBaseContext(), "You can not proceed recording if there is no video.", Toast.LENGTH_LONG).show();
					} else if (!mDecoder.isRecording()) {
						setVisibleControls(false);
						findViewById(R.id.zoom_controller).setVisibility(View.GONE);
						btnMp4Recording.setVisibility(View.VISIBLE);

						// hide fisheye controls while recording
						btnFisheyeSetupPosition.setVisibility(View.GONE);
						btnFisheyeDewarpingToggle.setVisibility(View.GONE);

						// A false return from the decoder restores the button and controls at once
						// and shows the free-space message.
						if (!mDecoder.startRecordingWithHandler(playbackRecordingHandler)) {
							View btn_onoff = findViewById(R.id.title_btn_recording_playback);
							btn_onoff
									.setBackgroundResource(R.drawable.live_view_btn01_off);
							setVisibleControls(true);
							((Button) btn_onoff).setTextColor(Color.rgb(63, 70, 80));
							Toast.makeText(getBaseContext(),"You can not record because of insufficient free space. Minimum 1.5 GB of free space is required.", Toast.LENGTH_LONG).show();
							return;
						}

						Toast.makeText(getBaseContext(),"Recording is started. Recording will continue up to 5 minutes", Toast.LENGTH_LONG).show();
						v.setBackgroundResource(R.drawable.live_view_btn01_on);
						((Button) v).setTextColor(Color.rgb(17, 145, 226));

					} else {
						// A press while already recording stops it through the inherited
						// stopRecording.
						stopRecording();
					}
				}
			}

		});

		infoStatus = findViewById(R.id.playback_status);
		infoSpeed = findViewById(R.id.speed_rate);

		btnFisheyeDewarpingToggle = (Button) findViewById(R.id.button_playback_fisheye_dewarping_toggle);
		btnFisheyeDewarpingToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fisheyeDewarpingModeToggle();
			}
		});

		btnFisheyeSetupPosition = (Button) findViewById(R.id.button_playback_fisheye_setup_position);
		btnFisheyeSetupPosition.setOnClickListener(new View.OnClickListener() {

			// Cycles the mounting position 0, 1, 2 and back to 0, labelled wall, ceiling and
			// ground in that order.
			@Override
			public void onClick(View v) {
				if (mGLSurfaceView.GetCameraOrientation() == 0) {
					mGLSurfaceView.SetCameraOrientation(1);
					btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_ceiling));
				} else if (mGLSurfaceView.GetCameraOrientation() == 1) {
					mGLSurfaceView.SetCameraOrientation(2);
					btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_ground));
				} else {
					mGLSurfaceView.SetCameraOrientation(0);
					btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_wall));
				}
			}
		});

		// Both fisheye buttons start hidden and are shown by fisheyeDewarpingModeToggle when
		// dewarping is turned on.
		btnFisheyeDewarpingToggle.setVisibility(View.GONE);
		btnFisheyeSetupPosition.setVisibility(View.GONE);
	}

	@Override
	protected void requestSubClassHttpData() {

	}

	/**
	 * Runs the base setup first, applies P2P limits unless the connection type is 4, then starts
	 * playback at selTime / 1000, e.g. 90,000 becomes 90, forward at normal speed.
	 */
	@Override
	public void doPlay() {

		super.doPlay();

		if (ITX.eNT_Network_Connection != 4) {
			setLimitFunctionForP2P();
		}

		// start playback
		try {
			Log.d("PlaybackActivity", "playback time "+selTime);
			mRtspTask.setChMask(setChannelMask());
			mRtspTask.playback((int) (selTime / 1000), 0, 1, 1);
		} catch (CannotTransitStateException e) {
			e.printStackTrace();
		}

		setInfoStatus();
	}

	@Override
	public void onRtspTaskEOFreceived(String msg) {

	}

	@Override
	public void onRtspTaskFirstFrameReceived(int channel, Object header) {
	}

	@Override
	protected void setLimitFunctionForP2P() {
		
		super.setLimitFunctionForP2P();
	}

	/**
	 * Picks the direction icon from isForward and whether ITX.speed is 1, then the multiplier
	 * badge: speed 8 forward shows the faster-forward icon with x8. Speed 1 hides the badge, and
	 * values other than 1 to 64 in powers of two leave it unchanged.
	 */
	private void setInfoStatus() {
		if (mRtspTask.isForward()) {
			if (ITX.speed == 1) {
				infoStatus.setBackgroundResource(R.drawable.playback_speed_play_forward);
			} else {
				infoStatus.setBackgroundResource(R.drawable.playback_speed_faster_forward);
			}
		} else {
			if (ITX.speed == 1) {
				infoStatus.setBackgroundResource(R.drawable.playback_speed_play_backward);
			} else {
				infoStatus.setBackgroundResource(R.drawable.playback_speed_faster_backward);
			}
		}

		switch (ITX.speed) {
		case 1:
			infoSpeed.setVisibility(View.INVISIBLE);
			break;
		case 2:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x2);
			break;
		case 4:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x4);
			break;
		case 8:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x8);
			break;
		case 16:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x16);
			break;
		case 32:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x32);
			break;
		case 64:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x64);
			break;
		default:
			break;
		}
	}

	/**
	 * Flushes decoded and pending frames after a seek: decoder queues and audio are cleared, the
	 * sync manager is told to clear its own queues, and a pending first-frame request is passed on
	 * and consumed.
	 */
	@Override
	public void clearQueueAfterStream() {
		mDecoder.getInput_queue().clear();
		mDecoder.getOutput_queue_bmdata().clear();
		mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
		audio.clearAudioQueue();
		if (needIsFirstFrametrue) {
			mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
			needIsFirstFrametrue = false;
		}

		// Interrupts the drawer timer thread and the decoder after the queues are cleared.
		mVideoView.getDrawer().timer.interrupt();
		mDecoder.interruptDecoder();
	}

	@Override
	protected int setAudioChannelMask() {
		
		return super.setAudioChannelMask();
	}

	/**
	 * Records the choice in SendRequestMsg.HD ("1" for HD, "2" for low), selects stream index 1 or
	 * 2 on the task and updates the button image. HD on SDK 16 or lower switches to I-frames only,
	 * while the low stream always uses full frames.
	 */
	@Override
	protected void play1stStream(boolean changeHD) {

		super.play1stStream(changeHD);

		if (changeHD) {
			SendRequestMsg.HD =  "1";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
			
			mRtspTask.setStreamIndex(1);
			
			if (ITX.SDK_VERSION <= 16) {
				changeIframeOnly(true);
			}
		} else { // Low
			SendRequestMsg.HD = "2";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
			
			mRtspTask.setStreamIndex(2);
			
			changeIframeOnly(false);
		}
	}

	@Override
	public void onBackPressed() {

		chkPause = 1;

		// The base onBackPressed runs before the routing below, which then chooses the follow-up
		// by the back value.
		super.onBackPressed();

		Intent newIntent = new Intent();
		// The timeline and AI detection cases return a RESULT_OK; the log view case only finishes;
		// the push case opens NotificationCenterActivity with CLEAR_TOP.
		if (back == PREV_STEP_TIMELINE_ACTIVITY
				|| back == PREV_STEP_AI_DETECT_ACTIVITY) {

			newIntent.setClass(getBaseContext(),
					SearchByTimelineActivity.class);
			newIntent.putExtra("selTime", selTime);
			newIntent.putExtra("conn", conn);
			newIntent.putExtra("instanceState", instanceState);
			setResult(Activity.RESULT_OK);

			onPause();
			finish();
		} else if (back == PREV_STEP_LOGVIEW_ACTIVITY) {
			newIntent.setClass(getBaseContext(), SearchByLogActivity.class);
			context.finish();
		} else if (back == PREV_STEP_PUSH_ACTIVITY) {
			newIntent.setClass(getBaseContext(),
					NotificationCenterActivity.class);
			newIntent.putExtra("conn", conn);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
			context.finish();
		} else {
			newIntent.putExtra("selTime", selTime);
			newIntent.putExtra("conn", conn);
			newIntent.putExtra("instanceState", instanceState);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
		}
	}


	/**
	 * Converts pinch gestures into the amount sent to the native zoom: factor = (1 - scale) * 100,
	 * so spreading the fingers with scale 1.1 sends -10 and pinching with 0.9 sends 10. Ending the
	 * gesture sends 0.
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float factor = (1 - detector.getScaleFactor()) * 100;
			nativeSetZoomPlayback(factor);

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			nativeSetZoomPlayback(0.0F);
		}
	}
	private static native void nativeSetZoomPlayback(float amount);

	/**
	 * Fish eye dewarping mode toggle
	 */
	@Override
	protected void fisheyeDewarpingModeToggle() {

		// Leaving dewarping gives the ordinary video view full size, gives the GL view zero width,
		// restores the controls and hides the fisheye buttons.
		if (isFisheyeDewarpingMode) {

			mGLSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			mGLSurfaceView.SetDraw(false);

			mVideoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mVideoView.getDrawer().SetDraw(true);

			showHideControls(true);

			isFisheyeDewarpingMode = false;
			btnFisheyeDewarpingToggle.setVisibility(View.GONE);
			btnFisheyeSetupPosition.setVisibility(View.GONE);
		} else {

			// Entering dewarping sets the current orientation again and labels the button for it,
			// so orientation 1 shows the ceiling label, 0 wall and any other value becomes 2
			// (ground).
			if (mGLSurfaceView.GetCameraOrientation() == 1) {
				mGLSurfaceView.SetCameraOrientation(1);
				btnFisheyeSetupPosition
						.setText(getResources().getString(R.string.fisheye_ceiling));
			} else if (mGLSurfaceView.GetCameraOrientation() == 0) {
				mGLSurfaceView.SetCameraOrientation(0);
				btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_wall));
			} else {
				mGLSurfaceView.SetCameraOrientation(2);
				btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_ground));
			}

			// The two views swap space by layout width: the hidden one gets width 0 and stops
			// drawing, so only one surface renders at a time.
			mVideoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			mVideoView.getDrawer().SetDraw(false);

			mGLSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mGLSurfaceView.SetDraw(true);

			showHideControls(false);
			isFisheyeDewarpingMode = true;

			btnFisheyeDewarpingToggle.setVisibility(View.VISIBLE);
			btnFisheyeSetupPosition.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows or hides the playback controls; an open audio channel list is closed first
	 */
	@Override
	protected void showHideControls(boolean show) {
		
		// If the audio channel list is open, a call only closes it and ignores show.
		ScrollView layout = (ScrollView) findViewById(R.id.audiochlayout);
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);
		} else {
			// While the zoom controller is on screen nothing is shown or hidden here; in single
			// view the HD, zoom, recording and snapshot buttons remain visible in both directions.
			if (show) {
				if (!findViewById(R.id.zoom_controller)
						.isShown()) {

					ctrlBox.setVisibility(View.VISIBLE);
					playbackStatusInfo.setVisibility(View.VISIBLE);
					findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.audiobtn).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_playback_control).setVisibility(
							View.VISIBLE);

					findViewById(R.id.layout_playback_features).setVisibility(
							View.VISIBLE);
					findViewById(R.id.channel_controller).setVisibility(
							View.VISIBLE);

					if (ITX.current_view_cnt == 1) {
						if (ITX.usableHD) {
							hdOnOff.setVisibility(View.VISIBLE);
						}
						btn_zoom_on.setVisibility(View.VISIBLE);
						btnMp4Recording.setVisibility(View.VISIBLE);
						btnCapturePlayback.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (!findViewById(R.id.zoom_controller).isShown()) {
					findViewById(R.id.title_bar).setVisibility(View.GONE);
					findViewById(R.id.audiobtn).setVisibility(View.GONE);
					findViewById(R.id.layout_playback_control).setVisibility(View.GONE);
					findViewById(R.id.layout_playback_features).setVisibility(View.GONE);
					findViewById(R.id.channel_controller).setVisibility(View.GONE);
				}

				if (ITX.current_view_cnt == 1) { // keep single view buttons visible
					if (ITX.usableHD) {
						hdOnOff.setVisibility(View.VISIBLE);
					}
					btn_zoom_on.setVisibility(View.VISIBLE);
					btnMp4Recording.setVisibility(View.VISIBLE);
					btnCapturePlayback.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The menu key toggles the playback panel, but the flag flips even when the panel is left
		// alone because the progress bar is showing or the view is not single-channel.
		showControlPanel = !showControlPanel;
		if (!progressbar.isShown() && ITX.current_view_cnt == 1) {
			if (showControlPanel) {
				playbackController.setVisibility(View.VISIBLE);
			} else {
				playbackController.setVisibility(View.GONE);
			}
		}

		return false; // always false
	}

	/**
	 * Hides the quality button and stores "NOTHD" when HD is not usable
	 */
	@Override
	public void hideHDControll() {

		// Stores "NOTHD" under key "HD" in the "PrefName" preferences; commit writes it
		// synchronously before the button is hidden.
		if (!ITX.usableHD) {
			SharedPreferences settings = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("HD", "NOTHD");
			editor.commit();
			hdOnOff.setVisibility(View.GONE);
		}
	}

	@Override
	protected void enterZoomMode() {}

	/**
	 * Builds a non-cancelable disconnect alert; pressing Ok clears the ITX receiver and view run
	 * flags and finishes with the RTSP_DISCONNECT_BY_RELAY result code from LiveViewActivity.
	 */
	@Override
	protected Dialog displayRtspDisconnectDialog(Context context, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);

		builder.setMessage(message);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

						ITX.Receiver_run = false;
						ITX.View_run = false;

						setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY);
						finish();
					}
				});

		builder.setCancelable(false);
		return builder.create();
	}

}
