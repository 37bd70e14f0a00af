/*
 * Runs the live-view screen for a recorder or camera connection, building on VideoPlayBaseActivity
 * for streaming and decoding. initControlItems and initTouchEvent wire up the menus, split-view
 * buttons, step pad, joystick and hold-to-move PTZ buttons, presets, audio and alarm lists,
 * capture, recording and fisheye dewarping. onResume rebinds the touch handlers, sends two setup
 * requests and starts a five-second live-status poll, which onPause cancels. All PTZ and focus
 * requests share one in-flight gate, ptzResponseFlag: requestPtzCommand closes it and
 * ptzResponseCallback reopens it, so a new movement is dropped while an earlier one is
 * outstanding. Status and version replies reach liveStatusAlarmHandler and
 * checkedAlarmSupportHandler, which parse key-value bodies into ITX statics and then decide which
 * controls show and whether the stream counts as fisheye.
 */
package com.melsalix.nviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.AudioBackChannel;
import com.melsalix.nviewer.activities.util.CheckPermissionDialog;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.nviewer.activities.util.JoystickView;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.view.PTZHelpDialog;
import com.melsalix.stream.ITXRTSPTask.CannotTransitStateException;
import com.melsalix.stream.SendRequestMsg;
import com.melsalix.utils.CovertConfigure;
import com.melsalix.videoview.DewarpGlSurfaceView;
import com.melsalix.videoview.OnImageSaveListener;
import com.melsalix.videoview.VideoPlayView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveViewActivity extends VideoPlayBaseActivity implements GestureDetector.OnGestureListener  {
	/**
	 * Copied into the shared static ITX.play_mode on every onResume, so the value that other code
	 * reads follows whichever screen resumed last.
	 */
	protected final int playMode = 1;
	
	/**
	 * Request code passed to startActivityForResult for the log search screen; onActivityResult
	 * ignores request codes and acts only on the result code RTSP_DISCONNECT_BY_RELAY.
	 */
	public static final int SEARCH_BY_LOG_ACTIVITY = 0x1389;
	public static final int SEARCH_BY_TIMELINE_ACTIVITY = 0x1389;
	public static final int PLAYBACK_FOR_RESULT = 0xbc1;
	/**
	 * A result code, not a request code: any child activity that returns it makes onActivityResult
	 * finish this screen.
	 */
	public static final int RTSP_DISCONNECT_BY_RELAY = 0x1393;
	
	/**
	 * Static, so it outlives this activity instance; it is set to true right after a set-preset
	 * request is issued.
	 */
	private static boolean PTZ_PRESET_SET_FLAG;
	
	View liveViewController;
	View liveViewPtzController;
	Button audiobtn;
	Button alarmbtn;
	Button presetList;
	Button preset_set;
	Button preset_go;
	View preset_scroll;
	Button alarmch;
	ImageView micbtn;
	// Item on title bar
	View title;
	View mSetup;
	View mLogview;
	View mSearch;
	View mAiEvent;
	View mDisconnect;
	View btnBack;
	View btnPtz;
	View btn1ch, btn4ch, btn9ch, btn16ch; 
	View btnCapture;
	View btnCaptureLive;
	/**
	 * Shown only in single-channel view; the 4, 9 and 16-split branches hide it and stop any
	 * recording in progress.
	 */
	View btnMp4Recording;
	Button btnRecordingOn;
	
	// Item on channel controller
	ImageView buttonZoomOff;
	ImageView buttonZoomOn;
	/**
	 * Flipped by the fine-control icon. After a tap that sets it to true, the step pad shows;
	 * after a tap that sets it to false, the joystick and hold buttons show. changePTZVisibility
	 * sets the same views without touching this flag.
	 */
	private boolean fine_control;

//	start controller
	View ctrlUp;
	View ctrlLeft;
	View ctrlCenter;
	View ctrlRight;
	View ctrlDown;
	View zoomIn;
	View zoomOut;
	View irisOpen;
	View irisClose;
	View focusFar;
	View focusNear;
	View focusAuto; 
	View focusDefault;
	View title_btn_help_ptz;
	
	View irisClose_con;
	View irisOpen_con;
	View zoomIn_con;
	View zoomOut_con;
	View focusNear_con;
	View focusFar_con;
	
//	end controller
	
	ImageView hdOnOff;
	/**
	 * Command codes sent unchanged in the command field of enqueuePtzCommand. STOP (14) is also
	 * the idle value of contPtzMode, and it is the one command the int overload of
	 * requestPtzCommand lets through while a request is pending.
	 */
	private static final int CONT_PTZ_STOP = 14;
	/**
	 * The preset codes go through the String overload of requestPtzCommand, with the preset number
	 * as speed and "0" as time.
	 */
	private static final int PTZ_CMD_SET_PRESET = 15;
	private static final int PTZ_CMD_CLEAR_PRESET = 16;
	private static final int PTZ_CMD_GOTO_PRESET = 17;
	/**
	 * Continuous movement codes. requestPtzCommand rescales the speed only for the eight direction
	 * codes, never for zoom, iris or focus.
	 */
	private static final int CONT_PTZ_UP = 26;
	private static final int CONT_PTZ_DOWN = 27;
	private static final int CONT_PTZ_LEFT = 24;
	private static final int CONT_PTZ_RIGHT = 25;
	private static final int CONT_PTZ_LEFTUP = 30;
	private static final int CONT_PTZ_LEFTDOWN = 31;
	private static final int CONT_PTZ_ZOOMIN = 29;
	private static final int CONT_PTZ_ZOOMOUT = 28;
	private static final int CONT_PTZ_RIGHTUP = 32;
	private static final int CONT_PTZ_RIGHTDOWN = 33;
	private static final int CONT_PTZ_IRIS_OPEN = 34;
	private static final int CONT_PTZ_IRIS_CLOSE = 35;
	private static final int CONT_PTZ_FOCUS_FAR = 37;
	private static final int CONT_PTZ_FOCUS_NEAR = 36;
	
	/**
	 * Request codes given to ActivityCompat.requestPermissions. onRequestPermissionsResult does
	 * nothing with them, so the action that asked for permission is not resumed after a grant.
	 */
	private static final int WRITE_EXTERNAL_STORAGE = 1002;
	private static final int RECORD_AUDIO = 1003;
	
	
	
	Activity activity;
	int screenWidth, screenHeight;
	/**
	 * Microphone back channel. micFlag records whether startRecording was called without a
	 * matching stopRecording, and the disconnect, setup, log and search paths stop it before
	 * leaving.
	 */
	AudioBackChannel audioBackChannel = new AudioBackChannel();
	/**
	 * Scratch holder for the alarm button resource id, looked up by name in the alarm list
	 * handler.
	 */
	private int resId;
	ArrayAdapter<CharSequence> adapterSpnPositionStepItem;
	//PTZ Position Step
	int positionStep = 1;
	/**
	 * Last body passed to liveStatusAlarmHandler, stored at the end of that method; the alarm item
	 * handler replays it to repaint the alarm output colours.
	 */
	String liveResponse;
	RetrofitManager retrofitManager;
	/**
	 * First dot-separated field of swver, filled by checkedAlarmSupportHandler.
	 * liveStatusAlarmHandler compares its first two characters against model prefixes.
	 */
	String modelNum = "";
	/**
	 * Shared in-flight gate for every PTZ and focus request; true means no reply is awaited. It
	 * starts true so that the first request can go out.
	 */
	boolean ptzResponseFlag = true;
	/**
	 * Set back to true when a relay toggle request gets a response.
	 */
	boolean alarmResponseFlag = true;
	boolean micFlag = false;
	/**
	 * Set once by the disconnect button. It turns a second tap on that button into a no-op and
	 * makes the status timer task return without sending.
	 */
	boolean mActivityFinish = false;
	/**
	 * Status bar height in pixels, measured on every resume by getStatusBarHeight.
	 */
	int TitleBarHeight;
	int requestChannel;
	/**
	 * Touch position inside the P2P warning text at ACTION_DOWN. It is subtracted while dragging
	 * so the text keeps the same offset under the finger.
	 */
	float pointX = 0;
	float pointY = 0;
	
	Button btnFisheyeDewarpingToggle;
	Button btnFisheyeSetupPosition;
	/**
	 * Third dot-separated field of swver. Its length picks the alarm button branch, and characters
	 * 2..3 are read as a two-digit firmware number.
	 */
	String fwver = "";
	
	/**
	 * Rebuilt on every resume because a cancelled java.util.Timer accepts no new tasks; onPause
	 * cancels it.
	 */
	private Timer mLiveStatusTimer = null;
	
	/**
	 * Continuous PTZ state shared by the joystick and the hold buttons: the current mode, the mode
	 * before the latest change, and when the last move was sent. A timestamp of 0 means the next
	 * event sends at once.
	 */
	private int contPtzMode = CONT_PTZ_STOP;
	private int contPrevMode = CONT_PTZ_STOP;
	private long systemtimeForPTZ = 0;
	
	/**
	 * Receives recording status codes from the decoder through startRecordingWithHandler and turns
	 * each into a toast. A Handler built with no Looper binds to the thread that constructs the
	 * activity.
	 */
	private Handler liveRecordingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String text;
			// Code 255 is a debug report carrying a number in arg1; every other code selects one
			// of the fixed messages below.
			if (msg.what == 255) {
				text = "[Recording Debug: " + msg.arg1 + "]";
			} else {
				switch (msg.what) {
				case 1:
					text = "Resolution changed. record file is saved and recording is restart.";
					break;
				case 2:
					text = "The maximum recording time has been exceeded. Recording automatically ends.";
					break;
				case 3:
					text = "You can not record because of insufficient free space. Minimum 1.5 GB of free space is required.";
					break;
				case 4:
					text = "Recording stopped because storage is not enough.";
					break;
				case 5:
					text = "You can not proceed recording if there is no video.";
					break;
				case 6:
					// Only code 6 stops recording from inside this handler; the other codes only
					// report.
					mDecoder.stopRecording();
					text = "Recording stopped because video loss has occurred";
					break;
				default:
					text = "Recording is completed.";
					break;
				}
			}
			Toast.makeText(LiveViewActivity.this, text, Toast.LENGTH_LONG).show();
			// Code 1 means recording continues in a new file, so the button keeps its recording
			// look. Every other code resets the button to idle grey and restores the controls.
			if (msg.what != 1) {
				View recordingBtn = findViewById(R.id.title_btn_recording_live);
				recordingBtn.setBackgroundResource(R.drawable.live_view_btn01_off);
				setVisibleControls(true);
				((Button) recordingBtn).setTextColor(Color.rgb(63, 70, 80));
			}
		}
	};
	
	/**
	 * Spinner positions start at 0 while steps start at 1, so position 0 gives step 1 and position
	 * 9 gives step 10.
	 */
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			positionStep = position + 1;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Receives the result of imageSave. The capture path also calls it directly with false and
	 * null when imageSave returns false.
	 */
	OnImageSaveListener imageSaveListener = new OnImageSaveListener() {
		String msgSave;

		@Override
		public void onImageSaveProc(boolean success, Object savedPath) {
			if (success) {
				msgSave = "Snapshot Save Success as " + savedPath;
			} else {
				msgSave = "Snapshot Save Fail";
			}
			Toast.makeText(LiveViewActivity.this, msgSave, Toast.LENGTH_SHORT).show();
		}
	};
	
	public LiveViewActivity() {
		super();
	}
	
	@Override
	//create activity
	protected void onCreate(Bundle savedInstanceState) {
	
		// requestWindowFeature only takes effect before content is set, so it must stay ahead of
		// any setContentView call.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		// Every HTTP call in this class goes through this instance, so it must exist before
		// onResume runs.
		retrofitManager = new RetrofitManager();
		activity = this;
	

	}
	
	/**
	 * Called when switching to a split view. Dewarping works only in single view, so both fisheye
	 * buttons are hidden there.
	 */
	private void checkVisibilityFisheyeUI() {
		if (isFisheyeCamera) {
			findViewById(R.id.button_live_fisheye_dewarping_toggle).setVisibility(View.GONE);
			findViewById(R.id.button_live_fisheye_setup_position).setVisibility(View.GONE);
		}
	}
	
	//call just after activity is displayed
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set on every resume, not once in onCreate, so the live-play values hold again after
		// another screen has run in between.
		ITX.play_mode = playMode;
		ITX.doBuffering = false;
		
		TitleBarHeight = getStatusBarHeight();
		// The screen size in pixels becomes the bounds that the draggable P2P warning text must
		// stay within.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
	            .getDefaultDisplay(); 
		
		screenWidth = display.getWidth();  // deprecated 
		screenHeight = display.getHeight();  // deprecated 
		
		SharedPreferences sharedPreferences 
			=getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		
		// Builds 17 labels, OFF followed by 1..16, one per audio choice.
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		list.add("OFF");
		for(int i = 1; i <=16; i++){
			list.add(Integer.toString(i));
		}
		final ArrayAdapter<CharSequence> adapterSpnAudiochitem 
			= new ArrayAdapter<CharSequence>( this, 
					R.layout.spinnerlayout, list);
		
		//Initiate PTZ(Touch event)		
		initTouchEvent();
			
		// Asks the device for its system settings; the reply goes to callbackGetSystemManage in
		// the base class.
		requestGetSystemManage(callbackGetSystemManage);
		
		// focusAuto and focusDefault are found in initControlItems, which must have run before
		// this resume. One-push and home focus are offered when infoModel is unknown or contains
		// IPX.
		if(ITX.infoModel == null || ITX.infoModel.contains("IPX")){
			focusAuto.setVisibility(View.VISIBLE);
			focusDefault.setVisibility(View.VISIBLE);
		}else{
			focusAuto.setVisibility(View.GONE);
			focusDefault.setVisibility(View.GONE);
		}
		
		// The process name chooses between two string resources for the AI event label.
		final String pkgName = getApplicationInfo().processName;
		
		((TextView) findViewById(R.id.liveviewcontrol_textview_aievent)).setText(getString(pkgName.contains("videcon") ? R.string.dlva_event : R.string.ai_event));
		
			// Either outcome of this request reopens the PTZ gate, so a failed request cannot
			// leave PTZ blocked from the start.
			retrofitManager.fetch(conn.getFullURL(),
					conn.getUserId(),conn.getUserPw())
					.request("set_setup.camera.compatibility_button_cmd").enqueue(new retrofit2.Callback<String>() {
						@Override
						public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
							ptzResponseFlag = true;
						}
						@Override
						public void onFailure(retrofit2.Call<String> call, Throwable t) {
							ptzResponseFlag = true;
						}
					});
			
			// On success, the response body becomes the camera name through ITX.setCameraName. A
			// failure is only logged and leaves the earlier name in place.
			retrofitManager.fetch(conn.getFullURL(),
					conn.getUserId(),conn.getUserPw())
					.request("get_setup.camera.compatibility_copy_setting_info").enqueue(new retrofit2.Callback<String>() {
						@Override
						public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
							ITX.setCameraName(response.body());
						}
						@Override
						public void onFailure(retrofit2.Call<String> call, Throwable t) {
							Log.e("LiveViewActivity", "Connection error");
						} 
					});
			
		// Runs on the Timer's own thread, not the UI thread. It sends nothing once mActivityFinish
		// is set, and never polls for device type 4.
		final TimerTask repeatTask = new TimerTask() {
			public void run() {
				if (mActivityFinish) {
					return;
				}
				if(conn.getDeviceType() != 4)
					requestLiveStatusData(callbackLiveStatusData);
			}
			@Override
			public boolean cancel() {
				return super.cancel();
			}
		}; // Live Status Call
		
		requestGetSystemManage(callbackGetSystemManage);
		
        // Daemon timer: the first run is immediate, then one every 5000 ms until onPause cancels
        // it.
        mLiveStatusTimer = new Timer (true);
        mLiveStatusTimer.schedule(repeatTask, 0, 5000);
	}
	
	
	@Override
	protected void enterZoomMode()
	{
		// Entering zoom from outside resets the slider to 0, a scale of 1.0. On a camera the zoom
		// bar replaces the menu and the zoom button. On a recorder, setVisibleControls(false)
		// makes the swap, but only while the current channel plays in single view.
		if( !inZoom )
		{
			inZoom = true;
			sliderBarZoomControl.setProgress(0);
		}
		if (ITX.deviceType == 4) {
			findViewById(R.id.btn_zoom_on).setVisibility(View.GONE); 
			findViewById(R.id.live_view_menu).setVisibility(View.GONE);
			findViewById(R.id.zoom_controller).setVisibility(View.VISIBLE);
		} else {
			setVisibleControls( false );
		}
	}
	
	private void exitZoomMode()
	{
		// Clears the zoom flag before restoring the controls, then resets the drawer to its
		// default screen, which drops any slider or pinch scale.
		inZoom = false;
		setVisibleControls( true );
		mVideoView.getDrawer().setDefaultScreen();
	}
	
	private void initTouchEvent(){
		// Runs on every onResume. Each setOn...Listener call replaces the earlier listener, so
		// repeated calls do not stack handlers.
		title_btn_help_ptz = findViewById(R.id.title_btn_help_ptz);
		title_btn_help_ptz.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
			
				// The help dialog opens on finger lift only; returning true consumes the whole
				// gesture, including DOWN.
				if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
						PTZHelpDialog dialog = new PTZHelpDialog(activity);

						dialog.show();
				}
				return true;
			}
			
		});
			
			ImageView imgFine = (ImageView)findViewById(R.id.finecontrol);

			imgFine.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
				
					// Each lift swaps between the step pad layout and the joystick layout;
					// fine_control records which one this tap left showing.
					if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
						LinearLayout ptz_position_step = (LinearLayout)findViewById(R.id.ptz_position_step);
						JoystickView joystickView = (JoystickView)findViewById(R.id.joystickView);
						TableLayout controller = (TableLayout)findViewById(R.id.ptz_controller);
						TableLayout focus_controller_con = (TableLayout)findViewById(R.id.focus_controller_con);
						TableLayout focus_controller = (TableLayout)findViewById(R.id.focus_controller);
						ImageView finecontrol = (ImageView)findViewById(R.id.finecontrol);
						if(fine_control == true){
							fine_control = false;
							ptz_position_step.setVisibility(View.GONE);
							controller.setVisibility(View.GONE);
							focus_controller.setVisibility(View.INVISIBLE);
							joystickView.setVisibility(View.VISIBLE);
							focus_controller_con.setVisibility(View.VISIBLE);
							finecontrol.setImageResource(R.drawable.ptz_fine_ctrl_off);
						}else{
							fine_control = true;
							ptz_position_step.setVisibility(View.VISIBLE);
							controller.setVisibility(View.VISIBLE);
							focus_controller.setVisibility(View.VISIBLE);
							joystickView.setVisibility(View.GONE);
							focus_controller_con.setVisibility(View.INVISIBLE);
							finecontrol.setImageResource(R.drawable.ptz_fine_ctrl_on);
						}
					}
					return true;
				}
				
			});
			
			JoystickView joystickView = (JoystickView)findViewById(R.id.joystickView);
			// Each joystick report maps direction codes 1..8 to a continuous command. Any other
			// direction, such as the stick back at centre, sends STOP at once.
			joystickView.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
				@Override
				public void onValueChanged(int angle, int power, int direction) {
					// Save the old mode before overwriting it, so that a change of direction can
					// be detected below.
					contPrevMode = contPtzMode;
					switch(direction) {
					case 4 :
						contPtzMode = CONT_PTZ_LEFTUP;
						break;
					case 5 :
						contPtzMode = CONT_PTZ_LEFT;
						break;
					case 6 :
						contPtzMode = CONT_PTZ_LEFTDOWN;
						break;
					case 7 :
						contPtzMode = CONT_PTZ_DOWN;
						break;
					case 8 :
						contPtzMode = CONT_PTZ_RIGHTDOWN;
						break;
					case 1 :
						contPtzMode = CONT_PTZ_RIGHT;
						break;
					case 2 :
						contPtzMode = CONT_PTZ_RIGHTUP;
						break;
					case 3 :
						contPtzMode = CONT_PTZ_UP;// move up
						break;
					default :
						contPtzMode = CONT_PTZ_STOP;
						requestPtzCommand(ITX.currentViewChannel-1, 
								CONT_PTZ_STOP, power, 0, 0, 0, ptzResponseCallback);
						break;
					}
					
					// On a change of mode, STOP is sent first and the timestamp is cleared, so the
					// next report in the same direction sends the new command at once. For
					// example, moving from left to up: the first up report sends STOP, the second
					// sends UP, and further reports within 500 ms send nothing. UP can still be
					// dropped by requestPtzCommand if the STOP reply has not arrived.
					if(contPrevMode != contPtzMode){
						requestPtzCommand(ITX.currentViewChannel-1, CONT_PTZ_STOP, power, 0, 0, 0, ptzResponseCallback);
						systemtimeForPTZ = 0;
					}else{
						if(System.currentTimeMillis() - systemtimeForPTZ < 500){  //throttle: at most one command per 500 ms
						}else{
							requestPtzCommand(ITX.currentViewChannel-1, contPtzMode, power, 0, 0, 0, ptzResponseCallback);
							systemtimeForPTZ = System.currentTimeMillis();
						}
					}
				}
			},100);
			
			TextView warning_msg_p2p = (TextView)findViewById(R.id.warning_msg_p2p);
			warning_msg_p2p.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The new box uses the offset taken at DOWN and puts the view's bottom at the
					// finger's raw Y. For example, with rawY 500 and a 40-pixel-tall view, top is
					// 460 and bottom is 500.
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						pointX = event.getX(); 
						pointY = event.getY(); 
					}
					if(event.getAction() == MotionEvent.ACTION_MOVE) {
						int left = (int)(event.getRawX()-pointX); 
						int top = (int) (event.getRawY() -v.getHeight()); 
						int right = (int)(event.getRawX()+v.getWidth()-pointX); 
						int bottom = (int) (event.getRawY() +v.getHeight()-v.getHeight()); 
						// A move that would push any edge off screen is ignored, and the text
						// stays where it was.
						if (left >= 0 && top >= 0 && right <= screenWidth && bottom <= screenHeight) {
							v.layout(left, top, right, bottom); 
						}
					}
					return false;
				}
			});
			
		buttonZoomOn = (ImageView)findViewById(R.id.btn_zoom_on);
		buttonZoomOn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The fisheye UI applies when the stream was detected as fisheye or the camera
					// encodes plain fisheye (mode 0). A camera in any other fisheye encoding
					// cannot zoom and gets an alert that names its mode.
					boolean isFisheyeUI = VideoPlayBaseActivity.isFisheyeCamera || (ITX.encodeMode == 0);

					boolean isFisheye4PTZUsingFisheyeCamera = ITX.deviceType == 4 && ITX.encodeMode > 0;
					if( isFisheye4PTZUsingFisheyeCamera ) {
						String msg = String.format(getString(R.string.fisheye_current_not_support_this_feature),
								getFisheyeEncodingModeMessage(ITX.encodeMode));
						popupAlertDialog(msg);
					} else {
						// A non-fisheye stream enters zoom on every tap, even when already zoomed.
						// Fisheye UI outside zoom toggles dewarping, and fisheye UI already in
						// zoom exits zoom.
						if( ! isFisheyeUI || !inZoom ) {
							if( isFisheyeUI ) {
								fisheyeDewarpingModeToggle();
							} else {
								enterZoomMode();
							}
						} else {
							exitZoomMode();
						}	
					}
				}
				return true;
			}
		});
		
		buttonZoomOff = (ImageView)findViewById(R.id.btn_zoom_off);
		buttonZoomOff.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Leaving zoom also resets the drawer scale, so the next zoom starts from 1.0.
					exitZoomMode();
				}
				return true;
			}
		});
		
		// ZOOM CONTROL BAR
		sliderBarZoomControl = (SeekBar)findViewById(R.id.slider_bar_zoom_control);
		
		sliderBarZoomControl.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user rescale here; the plus and minus buttons set progress in
				// code and rescale themselves. The scale is 1 + progress/10, so progress 20 gives
				// 3.0.
				if( fromUser ) mVideoView.getDrawer().doScaleCanvas(1.0+((double)progress)/10.0);
			}
		});
		
		zoomIn_con = findViewById(R.id.zoom_in_con);
		// Hold to zoom. DOWN records the mode and lights the icon, MOVE sends under the
		// change-then-throttle rule, and UP always sends STOP at speed 50. DOWN itself sends
		// nothing, so a tap with no MOVE sends only STOP.
		zoomIn_con.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_ZOOMIN;
					((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_t);
					((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					contPtzMode = CONT_PTZ_STOP;
					requestPtzCommand(ITX.currentViewChannel-1, 
							CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
					((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_n);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// The first MOVE after DOWN finds the mode changed, so it sends STOP and
					// clears the timestamp; the second MOVE starts zooming, and later moves repeat
					// the command at most once every 500 ms.
					if(contPrevMode != contPtzMode){
						requestPtzCommand(ITX.currentViewChannel-1, CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}else{
						if(System.currentTimeMillis() - systemtimeForPTZ < 500){  //throttle: at most one command per 500 ms
						}else{
							requestPtzCommand(ITX.currentViewChannel-1, contPtzMode, 50, 0, 0, 0, ptzResponseCallback);
							systemtimeForPTZ = System.currentTimeMillis();
						}
					}
				}
				return true;
			}
		});
		
		zoomOut_con = findViewById(R.id.zoom_out_con);
		// Same hold pattern as zoom in, with ZOOMOUT as the mode and the two icons' lit states
		// swapped.
		zoomOut_con.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_ZOOMOUT;
					((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_nt);
					((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_t);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					contPtzMode = CONT_PTZ_STOP;
					requestPtzCommand(ITX.currentViewChannel-1, 
							CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
					((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_n);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(contPrevMode != contPtzMode){
						requestPtzCommand(ITX.currentViewChannel-1, CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}else{
						if(System.currentTimeMillis() - systemtimeForPTZ < 500){  //throttle: at most one command per 500 ms
						}else{
							requestPtzCommand(ITX.currentViewChannel-1, contPtzMode, 50, 0, 0, 0, ptzResponseCallback);
							systemtimeForPTZ = System.currentTimeMillis();
						}
					}
				}
				return true;
			}
		});
		
		irisOpen_con = findViewById(R.id.iris_open_con);
		// Same hold pattern for opening the iris; UP returns both iris icons to normal after
		// sending STOP.
		irisOpen_con.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_IRIS_OPEN;
					((ImageView) irisOpen_con).setImageResource(R.drawable.ptz_iris_open_t);
					((ImageView) irisClose_con).setImageResource(R.drawable.ptz_iris_close_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					contPtzMode = CONT_PTZ_STOP;
					requestPtzCommand(ITX.currentViewChannel-1, 
							CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
					((ImageView) irisOpen_con).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView) irisClose_con).setImageResource(R.drawable.ptz_iris_close_n);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(contPrevMode != contPtzMode){
						requestPtzCommand(ITX.currentViewChannel-1, CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}else{
						if(System.currentTimeMillis() - systemtimeForPTZ < 500){  //throttle: at most one command per 500 ms
						}else{
							requestPtzCommand(ITX.currentViewChannel-1, contPtzMode, 50, 0, 0, 0, ptzResponseCallback);
							systemtimeForPTZ = System.currentTimeMillis();
						}
					}
				}
				return true;
			}
		});
		
		irisClose_con = findViewById(R.id.iris_close_con);
		// Same hold pattern for closing the iris, lighting the close icon and dimming the open
		// icon.
		irisClose_con.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_IRIS_CLOSE;
					((ImageView) irisOpen_con).setImageResource(R.drawable.ptz_iris_open_nt);
					((ImageView) irisClose_con).setImageResource(R.drawable.ptz_iris_close_t);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					contPtzMode = CONT_PTZ_STOP;
					requestPtzCommand(ITX.currentViewChannel-1, 
							CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
					((ImageView) irisOpen_con).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView) irisClose_con).setImageResource(R.drawable.ptz_iris_close_n);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(contPrevMode != contPtzMode){
						requestPtzCommand(ITX.currentViewChannel-1, CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}else{
						if(System.currentTimeMillis() - systemtimeForPTZ < 500){  //throttle: at most one command per 500 ms
						}else{
							requestPtzCommand(ITX.currentViewChannel-1, contPtzMode, 50, 0, 0, 0, ptzResponseCallback);
							systemtimeForPTZ = System.currentTimeMillis();
						}
					}
				}
				return true;
			}
		});
		
		focusFar_con = findViewById(R.id.focus_far_con);
		// Same hold pattern for focusing far; the near icon dims while this button is held.
		focusFar_con.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_FOCUS_FAR;
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_t);
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					contPtzMode = CONT_PTZ_STOP;
					requestPtzCommand(ITX.currentViewChannel-1, 
							CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(contPrevMode != contPtzMode){
						requestPtzCommand(ITX.currentViewChannel-1, CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}else{
						if(System.currentTimeMillis() - systemtimeForPTZ < 500){  //throttle: at most one command per 500 ms
						}else{
							requestPtzCommand(ITX.currentViewChannel-1, contPtzMode, 50, 0, 0, 0, ptzResponseCallback);
							systemtimeForPTZ = System.currentTimeMillis();
						}
					}
				}
				return true;
			}
		});
		
		focusNear_con = findViewById(R.id.focus_near_con);
		// Same hold pattern for focusing near; STOP on UP ends the focus movement.
		focusNear_con.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_FOCUS_NEAR;
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_nt);
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_t);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					contPtzMode = CONT_PTZ_STOP;
					requestPtzCommand(ITX.currentViewChannel-1, 
							CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(contPrevMode != contPtzMode){
						requestPtzCommand(ITX.currentViewChannel-1, CONT_PTZ_STOP, 50, 0, 0, 0, ptzResponseCallback);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}else{
						if(System.currentTimeMillis() - systemtimeForPTZ < 500){  //throttle: at most one command per 500 ms
						}else{
							requestPtzCommand(ITX.currentViewChannel-1, contPtzMode, 50, 0, 0, 0, ptzResponseCallback);
							systemtimeForPTZ = System.currentTimeMillis();
						}
					}
				}
				return true;
			}
		});
		
		ImageView buttonZoomIn = (ImageView)findViewById(R.id.btn_zoom_in);
		buttonZoomIn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Each tap moves the slider by 2 steps, which is 0.2 in scale. setProgress
					// clamps the value to the bar's range, and the scale is recomputed from the
					// clamped value.
					sliderBarZoomControl.setProgress(sliderBarZoomControl.getProgress()+2);
					mVideoView.getDrawer().doScaleCanvas(1.0+((double)sliderBarZoomControl.getProgress())/10.0);
				}
				return false;
			}
		});
		
		ImageView buttonZoomOut = (ImageView)findViewById(R.id.btn_zoom_out);
		buttonZoomOut.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					sliderBarZoomControl.setProgress(sliderBarZoomControl.getProgress()-2);
					mVideoView.getDrawer().doScaleCanvas(1.0+((double)sliderBarZoomControl.getProgress())/10.0);
				}
				return false;
			}
		});	
		
		// Toggles between HD ("1") and the other stream ("2") in the shared SendRequestMsg.HD,
		// then restarts playback. Cameras in a non-plain fisheye encoding refuse the switch with
		// an alert.
		hdOnOff.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if (ITX.deviceType == 4 && ITX.encodeMode > 0) {
						String msg = String.format(getString(R.string.fisheye_current_not_support_this_feature),
								getFisheyeEncodingModeMessage(ITX.encodeMode));
						popupAlertDialog(msg);
						return true;
					}
					if (SendRequestMsg.HD.equals("1")) {
						SendRequestMsg.HD = "2";
						v.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
						play1stStream(false);
						changeIframeOnly(false);
					} else {
						// On SDK_VERSION 16 or lower, HD is refused for the models in this list.
						// The test asks whether the whole list contains the current channel's
						// model name, so any name found inside the list matches.
						if (ITX.SDK_VERSION <= 16) {
							if("INX-5007P, INB-5007PRH, IND-5007PRH, INDi-5007PR, Sunell 4M camera, INDi-3007PR, IND-3007PRH, INB-3007PRH, INB-3005PR, IND-3005PR, INDi-3005PR, NMZ-3000, IND-5005PR".contains(ITX.CAMERA_MODEL[ITX.currentViewChannel -1]))
							{
								Toast.makeText(activity, getString(R.string.warning_hd_not_support), Toast.LENGTH_SHORT).show();
								return true;
							}
						}
						SendRequestMsg.HD = "1";
						v.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
						play1stStream(true);
						changeIframeOnly(false);
					}
					
					try {
						
						// Posts code 2 to the base class handler before play(). A
						// CannotTransitStateException from play() is only printed.
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
						mRtspTask.play();
					} catch (CannotTransitStateException e1) {
						e1.printStackTrace();
					}
				}
				return true;
			}
			
		});
		
		ImageView position_step_control_down = ((ImageView) findViewById(R.id.position_step_control_down));
		
		position_step_control_down.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					// The down arrow stops at 1 and the up arrow stops at 10; each change repaints
					// the step label.
					if(positionStep > 1){
						--positionStep;
						TextView text = ((TextView) findViewById(R.id.position_step_txt));
						text.setText(Integer.toString(positionStep));						
						text.invalidate();
					}
				}
				return true;
			}
		});
		
		
		ImageView position_step_control_up = ((ImageView) findViewById(R.id.position_step_control_up));
		
		position_step_control_up.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(positionStep < 10){
						++positionStep;
						TextView text = ((TextView) findViewById(R.id.position_step_txt));
						text.setText(Integer.toString(positionStep));
						text.invalidate();
					}
				}
				return true;
			}
		});
		
		
		// Seventeen audio entries: audioch0 turns audio off, and audioch1..16 select that channel.
		findViewById(R.id.audioch0).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch1).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch2).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch3).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch4).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch5).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch6).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch7).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch8).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch9).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch10).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch11).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch12).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch13).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch14).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch15).setOnClickListener(audioItemClickListener);
		findViewById(R.id.audioch16).setOnClickListener(audioItemClickListener);
		
		audiobtn = (Button) findViewById(R.id.audiobtn);

		audiobtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only shows or hides the list; the audio item handler hides it again after a
				// choice.
				ScrollView audio = ((ScrollView)findViewById( R.id.audiochlayout));
				if(audio.getVisibility() == View.GONE){
					audio.setVisibility(View.VISIBLE);
				}else{
					audio.setVisibility(View.GONE);
				}
			}
		});
		alarmbtn = (Button) findViewById(R.id.alarmbtn);
		alarmbtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ScrollView alarm = ((ScrollView)findViewById( R.id.alarmchlayout));
				// Listeners are bound each time the list opens, for alarm outputs
				// 1..infoAlarmAoutDVR, and buttons for higher numbers up to 16 are hidden. The
				// layout must define alarmch1 through alarmch16, or findViewById returns null
				// here.
				for(int i = 1; i < ITX.infoAlarmAoutDVR+1; i++){
					resId = getResources().getIdentifier("alarmch"+i, "id", getPackageName());
					alarmch = (Button) findViewById(resId);
					alarmch.setOnClickListener(alarmItemClickListener);
				}
				
				for(int i = ITX.infoAlarmAoutDVR + 1; i < 17; i++){
					int alarmChId = getResources().getIdentifier("alarmch"+i, "id", getPackageName());
					findViewById(alarmChId).setVisibility(View.GONE);
				}
				 
				
				if(alarm.getVisibility() == View.GONE){
					alarm.setVisibility(View.VISIBLE);
				}else{
					alarm.setVisibility(View.GONE);
				}
			}
		});
		
		btnFisheyeDewarpingToggle = (Button) findViewById(R.id.button_live_fisheye_dewarping_toggle);
		btnFisheyeDewarpingToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				fisheyeDewarpingModeToggle();
			}
				
		});
		
		btnFisheyeSetupPosition = (Button) findViewById(R.id.button_live_fisheye_setup_position);
		btnFisheyeSetupPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if( ITX.current_view_cnt != 1 ) return; // only available in single channel view
				// Cycles the orientation 0, 1, 2 and back to 0, labelled wall, ceiling and ground;
				// it works in single view only.
				if( mGLSurfaceView.GetCameraOrientation() == 0 ) {
					mGLSurfaceView.SetCameraOrientation( 1 );
					btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_ceiling));
				} else if( mGLSurfaceView.GetCameraOrientation() == 1 ) {
					mGLSurfaceView.SetCameraOrientation( 2 );
					btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_ground));
				} else {
					mGLSurfaceView.SetCameraOrientation( 0 );
					btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_wall));	
				}
			}
		});
		// Both fisheye buttons start hidden; fisheyeDewarpingModeToggle shows them only while
		// dewarping.
		btnFisheyeDewarpingToggle.setVisibility( View.GONE );
		btnFisheyeSetupPosition.setVisibility( View.GONE );
		
		micbtn = (ImageView) findViewById(R.id.micbtn);
		micbtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runtime permissions apply from API 23, hence SDK_INT > 22. Without the
				// permission, a dialog explains and can request RECORD_AUDIO, and this tap does
				// nothing more.
				if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					String title = getString(R.string.microphone_permission_title);
					String msg = getString(R.string.microphone_permission_msg);
					new CheckPermissionDialog(context, RECORD_AUDIO, title, msg, new CheckPermissionDialog.TryCheckPermission() {
						@Override
						public void proceed() {
							ActivityCompat.requestPermissions(context,
									new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
						}

						@Override
						public void back() {

						}
					}).show();
					return;
				}
				// micFlag mirrors the back channel state, so the icon and the start and stop calls
				// stay paired.
				if (!micFlag) {
					v.setBackgroundResource(R.drawable.live_mic_on);
					audioBackChannel.startRecording();
					micFlag = true;
				} else {
					v.setBackgroundResource(R.drawable.live_mic_off);
					audioBackChannel.stopRecording();
					micFlag = false;
				}	
			}			
		});				
	}
	/**
	 * Non-cancelable alert whose only button, OK, just dismisses it.
	 */
	private void popupAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setMessage(msg);
        
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
            }
        }); 
             
		builder.show();
	}
		
	/**
	 * Button text such as "3CH" gives alarm channel 2, counting from zero; text without the CH
	 * suffix gives channel 0. When the device also has camera alarm outputs, 16 is added, so "3CH"
	 * becomes switch type 18.
	 */
	OnClickListener alarmItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button actButton = (Button)v;
			String strSystemValue = actButton.getText().toString();
			int nAlarmChannel = 0;
			// The number before "CH" is parsed; Integer.parseInt throws if that part is not a
			// plain number.
			if(strSystemValue.endsWith("CH"))
			{
				strSystemValue = strSystemValue.substring(0, strSystemValue.indexOf("CH"));
				nAlarmChannel = (Integer.parseInt(strSystemValue) - 1);
			} 
			{
				ITX.current_alarm_channel = nAlarmChannel;
				requestLiveStatusData(callbackLiveStatusData);
				// Repaints from liveResponse, the body kept from the previous status update,
				// rather than waiting for the reply to the request just sent.
				liveStatusAlarmHandler(liveResponse);
				
				int nSwitchType = nAlarmChannel;
							
				if (ITX.infoAlarmAoutCam > 0) {
					nSwitchType += 16;
				}
	
				requestAlarmToggle(conn, new Callback<String>() {

					@Override
					public void onResponse(
							retrofit2.Call<String> call,
							retrofit2.Response<String> response) {
						alarmResponseFlag = true;
					}

					@Override
					public void onFailure(retrofit2.Call<String> call, Throwable t) {

					}
				}, nSwitchType);
			}
		}
	};
		

	/**
	 * Sends nSwitchType through setRelayToggle with the connection's URL and credentials; the
	 * callback receives the outcome.
	 */
	private void requestAlarmToggle(Connection connection, Callback<String> callback, int nSwitchType) {
		retrofitManager.setRelayToggle(connection.getFullURL(), connection.getUserId(), connection.getUserPw())
				.request(nSwitchType).enqueue(callback);
	}
	
	//request change audio channel
	OnClickListener audioItemClickListener = new OnClickListener() {

		@Override
		
		public void onClick(View v) {

			// Walks all 17 entries and greys each one. The entry matching the tapped view is
			// applied: index 0 pauses audio; any other index sets ITX.current_audio_channel,
			// starts audio if it is stopped, and replays the stream.
			int viewId  = v.getId();
			final Button audioBtn = ((Button)findViewById(R.id.audiobtn)); 
			
				for(int i = 0; i < 17; i++){
					final int audioch = getResources().getIdentifier("audioch"+i, "id", getPackageName());
					((Button)findViewById(audioch)).setTextColor(Color.rgb(63, 70, 80));
					int resid_= getResources().getIdentifier("audioch"+i, "id", getPackageName());
					if(i == 0 && resid_ == viewId){
						audio.pauseAudio();
						audioBtn.setText("AUDIO\nOFF");
						audioBtn.invalidate();
					}else{
						if(viewId == resid_){
							ITX.current_audio_channel = i;
							audioBtn.setText("AUDIO\n" + ITX.current_audio_channel+"CH");
							audioBtn.invalidate();
							if(audio.getAudioPlaying() == false){
								audio.playAudio();
							}
							if(mRtspTask != null)
							{
								// The audio mask is rebuilt from the new channel, and play()
								// restarts the stream with it.
								mRtspTask.setAudioChMask( setAudioChannelMask() );
							
								try {
									mRtspTask.play();
								} catch (CannotTransitStateException e) {

									e.printStackTrace();
								}
							}
						}
					}
				}  
			 
			// After the loop, the list closes and only the tapped entry is shown in blue.
			findViewById( R.id.audiochlayout).setVisibility(View.GONE);
			((Button)v).setTextColor(Color.rgb(17, 145, 226));
		}  
	};
			
	/**
	 * Click dispatcher keyed on view id; every tap is ignored while the progress bar is shown.
	 */
	OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {			
			if(!progressbar.isShown()){
			if( v.getId() == R.id.live_view_ptz ) 
			{
				
				// A value of 2 for both the manager and the user PTZ settings opens PTZ mode for
				// anyone. Otherwise the login group's own setting must be 1, and any other group
				// is let in.
				if( ITX.ptzMan == 2 && ITX.ptzUsr == 2 ) {
					isPtzMode = true;
					setVisibilityLiveViewControll(View.GONE);
					liveViewPtzController.setVisibility(View.VISIBLE);
					liveViewPtzController.setSelected(true);	 
				} 
				else {
					switch( ITX.loginGroup ) {
					case "MANAGER" :
						if( ITX.ptzMan == 1 ) {
							isPtzMode = true;
							setVisibilityLiveViewControll(View.GONE);
							liveViewPtzController.setVisibility(View.VISIBLE);
							liveViewPtzController.setSelected(true);
						} else {
							tNoPermission.show();
						}
						break;
					case "USER"	:
						if( ITX.ptzUsr == 1 ) {
							isPtzMode = true;
							setVisibilityLiveViewControll(View.GONE);
							liveViewPtzController.setVisibility(View.VISIBLE);
							liveViewPtzController.setSelected(true);
						} else {
							tNoPermission.show();
						}
						break;
					default :
						isPtzMode = true;
						setVisibilityLiveViewControll(View.GONE);
						liveViewPtzController.setVisibility(View.VISIBLE);
						liveViewPtzController.setSelected(true);
						break;
					}
				}
				 
			}
			else if( v.getId() == R.id.live_view_1ch ){
				// The PTZ button shows only in a build whose full string resource reads "full".
				if(getString(R.string.full).equals("full")) 
				{
					btnPtz.setVisibility(View.VISIBLE);
				}
				if(ITX.usableHD){
					hdOnOff.setVisibility(View.VISIBLE);
				}
				buttonZoomOn.setVisibility(View.VISIBLE);
				btnCaptureLive.setVisibility(View.VISIBLE);
				btnMp4Recording.setVisibility(View.VISIBLE);
				// Jumps to the first channel of the current page. In a 4-split, channel 7 becomes
				// (6/4)*4+1 = 5; in a 9-split, channel 12 becomes (11/9)*9+1 = 10. From a
				// 16-split, the 4-based formula applies as well.
				if(ITX.current_view_cnt == 9)
				{
					ITX.currentViewChannel = ((ITX.currentViewChannel-1)/9)*9 +1;
				}
				else
				{
					ITX.currentViewChannel = ((ITX.currentViewChannel-1)/4)*4 +1;
				}
				ITX.current_view_cnt = 1;				
				mDecoder.setCurrentViewCnt( ITX.current_view_cnt);
				changeIconOn( ITX.current_view_cnt);
				// maxFrame is 15 in single view, 3 in a 4-split and 0 in 9 and 16-splits.
				ITX.maxFrame = 15;	
				// The channel mask and stream choice are set before play(), so the restart asks
				// for the new layout.
				mRtspTask.setChMask( setChannelMask() );
				if(SendRequestMsg.HD.equals("1")) {
					play1stStream(true);
				} else {
					play1stStream(false);
					changeIframeOnly(false);	
				}
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e1) {
					e1.printStackTrace();
				}
			}
			else if( v.getId() == R.id.live_view_4ch ){
				if(getString(R.string.full).equals("full")) 
				{
					btnPtz.setVisibility(View.INVISIBLE);
				}
				hdOnOff.setVisibility(View.GONE);
				buttonZoomOn.setVisibility(View.GONE);
				btnCaptureLive.setVisibility(View.GONE);
				btnMp4Recording.setVisibility(View.GONE);
				checkVisibilityFisheyeUI();
				// Recording belongs to single view, so switching to a split stops it.
				stopRecording();
				if(ITX.current_view_cnt == 9)
				{
					ITX.currentViewChannel = ((ITX.currentViewChannel-1)/9)*9 +1;
				}
				else
				{
					ITX.currentViewChannel = ((ITX.currentViewChannel-1)/4)*4 +1;
				}
				ITX.current_view_cnt = 4;				
				mDecoder.setCurrentViewCnt( ITX.current_view_cnt);
				changeIconOn(ITX.current_view_cnt);
				ITX.maxFrame = 3;
				mRtspTask.setChMask( setChannelMask() );
				String sw_ver_check = null;
				// The fourth dot field of swver, or empty when swver is unknown. split throws an
				// exception if swver has fewer than four fields.
				if(ITX.swver != null) {
					sw_ver_check = ITX.swver.split("\\.")[3];
				} else {
					sw_ver_check = "";
				}
				// Connection types 4 and 2 keep all frames. Type 3 keeps all frames only when the
				// field is "58" or "58A" and otherwise asks for I-frames only. Any other type
				// leaves the setting as it was.
				if(ITX.eNT_Network_Connection == 4) {
					changeIframeOnly(false);
				} else if(ITX.eNT_Network_Connection == 2) {
					changeIframeOnly(false);
				} else if(ITX.eNT_Network_Connection == 3) {
					if(sw_ver_check.equals("58") || sw_ver_check.equals("58A")) {
						changeIframeOnly(false);
					} else {
						changeIframeOnly(true);
					}
				}
				
					play1stStream(false);
				
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e1) {
					e1.printStackTrace();
				}
			}
			else if( v.getId() == R.id.live_view_9ch ){
				btnPtz.setVisibility(View.INVISIBLE);
				hdOnOff.setVisibility(View.GONE);
				buttonZoomOn.setVisibility(View.GONE);
				btnCaptureLive.setVisibility(View.GONE);
				btnMp4Recording.setVisibility(View.GONE);
				checkVisibilityFisheyeUI();
				stopRecording();
				ITX.current_view_cnt = 9;				
				mDecoder.setCurrentViewCnt( ITX.current_view_cnt);
				changeIconOn(ITX.current_view_cnt);
				// 9 and 16-splits always start at channel 1 and ask for I-frames only.
				ITX.currentViewChannel = 1;
				ITX.maxFrame = 0;	
				mRtspTask.setChMask( setChannelMask() );
				changeIframeOnly(true);
				
				play1stStream(false);
					
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e1) {
					e1.printStackTrace();
				}
			}
			else if( v.getId() == R.id.live_view_16ch ){
				btnPtz.setVisibility(View.INVISIBLE);
				hdOnOff.setVisibility(View.GONE);
				buttonZoomOn.setVisibility(View.GONE);
				btnCaptureLive.setVisibility(View.GONE);
				btnMp4Recording.setVisibility(View.GONE);
				checkVisibilityFisheyeUI();
				stopRecording();
				ITX.current_view_cnt = 16;				
				mDecoder.setCurrentViewCnt( ITX.current_view_cnt);
				changeIconOn(ITX.current_view_cnt);
				ITX.currentViewChannel = 1;
				ITX.maxFrame = 0;	
				mRtspTask.setChMask( setChannelMask() );
				
				changeIframeOnly(true);
				play1stStream(false);
				
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
			
			else if( v.getId() == R.id.live_view_disconnect){
				
				// Stops the mic before leaving, then calls onPause and onBackPressed directly.
				if(micFlag){
					audioBackChannel.stopRecording();
					micFlag = false;
				}
				
				onPause();
				onBackPressed();
			}
			else if( v.getId() == R.id.live_view_setup ){
				if( nfAuthChecker.hasAuthority( 4 ) ){
					if(micFlag){
						audioBackChannel.stopRecording();
						micFlag = false;
					}
					// chkPause is set and the stream torn down before the setup screen starts;
					// setup needs authority 4.
					chkPause = 1;
					doTearDown();
					Intent intentSetup = new Intent();
					intentSetup.setClass(getBaseContext(), DVRSetupActivity.class);
					intentSetup.putExtra("conn", conn);
					startActivity(intentSetup);
				}else{
					if( !tNoPermission.getView().isShown() ){
						tNoPermission.show();
				}
				
				}
			}
			else if( v.getId() == R.id.title_btn_back ){
				isPtzMode = false;
				setVisibilityLiveViewControll(View.VISIBLE);
				liveViewPtzController.setVisibility(View.GONE);
			}
			
			else if( v.getId() == R.id.title_btn_capture || v.getId() == R.id.title_btn_capture_live )
			{
				// For a channel that CovertConfigure reports as covert, capture is refused with
				// the rtsp_no_data toast.
				if(!CovertConfigure.getCovert(ITX.currentViewChannel-1))
				{
					if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						String title = getString(R.string.storage_permission_title);
						String msg = getString(R.string.storage_permission_msg);
						new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, title, msg, new CheckPermissionDialog.TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions(context,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
							}

							@Override
							public void back() {

							}
						}).show();
						return;
					}
					// A false return from imageSave is turned into the same failure toast that the
					// listener shows.
					if( !mVideoView.getDrawer().imageSave(ITX.currentViewChannel-1, getBaseContext(), imageSaveListener) )
					{
						imageSaveListener.onImageSaveProc(false, null);
					}
				}
				else
				{
					Toast.makeText(getBaseContext(), getString(R.string.rtsp_no_data), Toast.LENGTH_LONG).show();
				}
			}
			else if (v.getId() == R.id.title_btn_recording_live || v.getId() == R.id.title_btn_recording_live_on)
			{
				if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					String title = getString(R.string.storage_permission_title);
					String msg = getString(R.string.storage_permission_msg);
					new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, title, msg, new CheckPermissionDialog.TryCheckPermission() {
						@Override
						public void proceed() {
							ActivityCompat.requestPermissions(context,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
						}

						@Override
						public void back() {

						}
					}).show();
					return;
				}
				// Recording needs video on the current channel: an actVloss of "1" or a covert
				// flag of 1 refuses it.
				if(!(ITX.actVloss[ITX.currentViewChannel-1].equals("1") || ITX.infoCovertCh[ITX.currentViewChannel-1] == 1))
				{
					// When not recording, the menus and zoom bar hide, the recording indicator
					// shows, and recording starts with liveRecordingHandler receiving status
					// codes. If the start fails, the button and controls are restored with the
					// free-space message.
					if(!mDecoder.isRecording())
					{
						findViewById(R.id.zoom_controller).setVisibility(View.GONE);
						findViewById(R.id.live_view_menu).setVisibility(View.GONE);
						setVisibilityLiveViewControll(View.GONE);
						
						btnFisheyeDewarpingToggle.setVisibility(View.GONE);
						btnFisheyeSetupPosition.setVisibility(View.GONE);
						btnRecordingOn.setVisibility(View.VISIBLE);
						if(!mDecoder.startRecordingWithHandler(liveRecordingHandler))
						{

							Button recordingBtn = (Button)findViewById(R.id.title_btn_recording_live);
							recordingBtn.setBackgroundResource(R.drawable.live_view_btn01_off);
							setVisibleControls(true);
							recordingBtn.setTextColor( Color.rgb(63, 70, 80));
							Toast.makeText(getBaseContext(), "You can not record because of insufficient free space. Minimum 1.5 GB of free space is required.", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(getBaseContext(), "Recording is started. Recording will continue up to 5 minutes", Toast.LENGTH_LONG).show();
							v.setBackgroundResource(R.drawable.live_view_btn01_on);
							Button recordingBtn = (Button)v;
							recordingBtn.setTextColor(Color.rgb( 17, 145, 226));
						}
					}
					else
					{
						// A second tap while recording stops it and hides the indicator button.
						stopRecording();
						btnRecordingOn.setVisibility(View.GONE);
					}
				}else {
					Toast.makeText(getBaseContext(), "You can not proceed recording if there is no video.", Toast.LENGTH_LONG).show();
				}
			}
			// discrete PTZ commands: 0 left, 1 right, 2 up, 3 down, 4 zoom out, 5 zoom in,
			// 10/11 iris open/close, 12/13 focus near/far
			else if( v.getId() == R.id.controller_up )
			{
				// Step-mode clicks pass positionStep as the speed and zero for step, x and y.
				if(ptzResponseFlag){
					ptzResponseFlag = false;
					requestPtzCommand(ITX.currentViewChannel-1, 
							2, positionStep, 0, 0, 0, ptzResponseCallback);
				}
			}		
			else if( v.getId() == R.id.controller_left )
			{
				if(ptzResponseFlag){
					ptzResponseFlag = false;
					requestPtzCommand(ITX.currentViewChannel-1, 
							0, positionStep, 0, 0, 0, ptzResponseCallback);
				}
			}	
			
			else if( v.getId() == R.id.controller_right )
			{
				if(ptzResponseFlag){
					ptzResponseFlag = false;
					requestPtzCommand(ITX.currentViewChannel-1, 
							1, positionStep, 0, 0, 0, ptzResponseCallback);
				}
			}	
			else if( v.getId() == R.id.controller_down )
			{
				if(ptzResponseFlag){
					ptzResponseFlag = false;
					requestPtzCommand(ITX.currentViewChannel-1, 
							3, positionStep, 0, 0, 0, ptzResponseCallback);
				}
			}
			else if( v.getId() == R.id.zoom_in )
			{
				if(ptzResponseFlag){
					ptzResponseFlag = false;
					requestPtzCommand(ITX.currentViewChannel-1, 
							5, positionStep, 0, 0, 0, ptzResponseCallback);
				}
			}
			else if( v.getId() == R.id.zoom_out )
			{
				// Here the request is issued first and the gate closed afterwards, inside the same
				// open-gate check.
				if(ptzResponseFlag){
					requestPtzCommand(ITX.currentViewChannel-1, 
							4, positionStep, 0, 0, 0, ptzResponseCallback);
					ptzResponseFlag = false;
				}
			}
			else if( v.getId() == R.id.iris_open )
			{
				if(ptzResponseFlag){
					requestPtzCommand(ITX.currentViewChannel-1, 
							10, positionStep, 0, 0, 0, ptzResponseCallback);
					ptzResponseFlag = false;
				}
			}
			else if( v.getId() == R.id.iris_close )
			{

				if(ptzResponseFlag){
					requestPtzCommand(ITX.currentViewChannel-1, 
							11, positionStep, 0, 0, 0, ptzResponseCallback);
					ptzResponseFlag = false;
				}
			}
			else if( v.getId() == R.id.focus_far )
			{
				if(ptzResponseFlag){
					requestPtzCommand(ITX.currentViewChannel-1, 
							13, positionStep, 0, 0, 0, ptzResponseCallback);
					ptzResponseFlag = false;
				}
			}	
			else if( v.getId() == R.id.focus_near )
			{
				if(ptzResponseFlag){
					requestPtzCommand(ITX.currentViewChannel-1, 
							12, positionStep, 0, 0, 0, ptzResponseCallback);
					ptzResponseFlag = false;
				}
			}
			else if( v.getId() == R.id.focus_auto )
			{
				// One-push and home focus use enqueuePtzFocus with a named action instead of a
				// command code, and share the same gate and callback.
				if(ptzResponseFlag){
					ptzResponseFlag = false;
					retrofitManager.enqueuePtzFocus(conn.getFullURL(),
							conn.getUserId(), conn.getUserPw(),
							ITX.currentViewChannel-1, "image_focus_one_push", ptzResponseCallback);
				}
			}
			else if( v.getId() == R.id.focus_default)
			{
				if(ptzResponseFlag){
					ptzResponseFlag  =false;
					retrofitManager.enqueuePtzFocus(conn.getFullURL(),
							conn.getUserId(), conn.getUserPw(),
							ITX.currentViewChannel-1, "image_focus_home", ptzResponseCallback);
				}
			}
		} 
		}
	};
	
	/**
	 * Reopens the PTZ gate on any outcome: success, HTTP error or network failure. Without this,
	 * one failed request would block all later ones.
	 */
	Callback<String> ptzResponseCallback = new Callback<String>() {

		@Override
		public void onResponse(Call<String> call, Response<String> response) {
			ptzResponseFlag = true;
		}

		@Override
		public void onFailure(Call<String> call, Throwable t) {
			ptzResponseFlag = true;		
		}
		
	};
	
	/**
	 * Used for presets, with the preset number as speed and "0" as time. Unlike the int overload,
	 * it drops every command, STOP included, while a request is pending.
	 */
	private void requestPtzCommand(int channel, int command, String speed, String time, Callback<String> callback){
		if(ptzResponseFlag == false){
			return;
		}else{
			ptzResponseFlag = false;
		}
		retrofitManager.enqueuePtzCommand(conn.getFullURL(), 
				conn.getUserId(), conn.getUserPw(), channel, 
				command, speed, time, callback);
	}
	
	/**
	 * Every continuous and step PTZ command goes through this overload. It first checks the shared
	 * gate. If a request is still outstanding, the command is dropped rather than queued, except a
	 * STOP, which always goes so that a movement cannot outlast its button. If the request goes
	 * ahead, the gate closes until ptzResponseCallback (or another callback that sets ptzResponseFlag)
	 * reopens it. The request is built as channel, command, "speed,step,x" and y.
	 */
	private void requestPtzCommand(int channel, int command, int speed, int step, int x, int y, Callback<String> callback){
		if(ptzResponseFlag == false && command != CONT_PTZ_STOP){
			return;
		}else{
			ptzResponseFlag = false;
		}
		
		// sw_ver is the first two characters of swver read as a number, or 0 when swver is
		// unknown; parseInt throws if those characters are not digits.
		Integer sw_ver = 0;
		if(ITX.swver != null) {
			sw_ver = Integer.parseInt(ITX.swver.substring(0, 2));
		} 
		
		// With Webra2 support or sw_ver 49 and up, direction speeds of 51 or more are cut to tens
		// and multiplied by 25.5. For example, 80 becomes 8 × 25.5 = 204, 100 becomes 255, and 59
		// becomes 5 × 25.5 = 127.
		if(  (ITX.infoSupportWebra2 || sw_ver >= 49 ) && (speed >= 51) ) {
			if( ( CONT_PTZ_UP == command ) || ( CONT_PTZ_DOWN == command ) || ( CONT_PTZ_LEFT == command )
					|| ( CONT_PTZ_RIGHT == command ) || ( CONT_PTZ_LEFTUP == command ) || ( CONT_PTZ_LEFTDOWN == command )
					|| ( CONT_PTZ_RIGHTUP == command ) || ( CONT_PTZ_RIGHTDOWN == command ) ) {
				double speed_double =  (double)(speed/10);
				speed = (int) ( speed_double * 25.5 );
			}
		}
		
		// speed, step and x are joined into one comma-separated string, and y goes on its own. For
		// example, power 40 with zero offsets sends "40,0,0" and "0".
		retrofitManager.enqueuePtzCommand(conn.getFullURL(), 
				conn.getUserId(), conn.getUserPw(), channel, 
				command, speed + "," + step + "," + x, Integer.toString(y), callback);
	}
	
	@Override
	protected void fisheyeDewarpingModeToggle() {
		// Single view only. The inactive surface gets zero width and the active one full width,
		// and drawing is turned on only for the visible surface.
		if( ITX.current_view_cnt != 1 ) return;
		if( isFisheyeDewarpingMode ) {
			mGLSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			mGLSurfaceView.SetDraw(false);
			mVideoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mVideoView.getDrawer().SetDraw(true);
			isFisheyeDewarpingMode = false;
			// Leaving dewarp shows the HD and zoom buttons again on a camera, or restores the full
			// control set on a recorder.
			if( ITX.deviceType == 4) {
				findViewById(R.id.btn_hd_on_off).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_zoom_on).setVisibility(View.VISIBLE);
			} else {
				showHideControls( true );
			}
			
			btnFisheyeDewarpingToggle.setVisibility( View.GONE );
			btnFisheyeSetupPosition.setVisibility( View.GONE );
		}
		else {
			// Entering dewarp re-applies the current orientation, 0, 1 or 2 (wall, ceiling or
			// ground), and labels the setup button to match; any other value is forced to 2.
			if( mGLSurfaceView.GetCameraOrientation() == 1 ) {
				mGLSurfaceView.SetCameraOrientation( 1 );
				btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_ceiling));
			} else if( mGLSurfaceView.GetCameraOrientation() == 0 ) {
				mGLSurfaceView.SetCameraOrientation( 0 );
				btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_wall));
			} else {
				mGLSurfaceView.SetCameraOrientation( 2 );
				btnFisheyeSetupPosition.setText(getResources().getString(R.string.fisheye_ground));
			}
			mVideoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			mVideoView.getDrawer().SetDraw(false);
			mGLSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mGLSurfaceView.SetDraw(true);
			isFisheyeDewarpingMode = true;
			// On a recorder the full control set hides; on a camera only the HD and zoom buttons
			// hide.
			if( ITX.deviceType != 4) {
				showHideControls( false );
			} else {
				findViewById(R.id.btn_hd_on_off).setVisibility(View.GONE);
				findViewById(R.id.btn_zoom_on).setVisibility(View.GONE);
			}
			

			btnFisheyeDewarpingToggle.setVisibility( View.VISIBLE );
			btnFisheyeSetupPosition.setVisibility( View.VISIBLE );
		}
	}

	 
	@Override
	public void doPlay() {
		// After the base class starts playback, P2P functions are limited unless the connection
		// type is 4, where the warning text is hidden instead; then the RTSP task switches to
		// live.
		super.doPlay();
		
		if(ITX.eNT_Network_Connection != 4) {
			setLimitFunctionForP2P();
		} else {
			activity.findViewById(R.id.warning_msg_p2p).setVisibility(View.GONE);
		}
		
		try {
			mRtspTask.live();
		} catch (CannotTransitStateException e) {
				
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void setLimitFunctionForP2P()
	{
		super.setLimitFunctionForP2P();
	}
	
	public int getStatusBarHeight() { 
		// Returns 0 on extra-large screens or when the platform defines no status_bar_height
		// dimension; otherwise, that dimension in pixels.
		int result = 0;
		if((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	    != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = activity.getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	@Override
	public void hideHDControll()
	{
		// When HD is not usable, "NOTHD" is saved under the key HD in PrefName with commit, which
		// writes synchronously, and the HD button hides.
		if( !ITX.usableHD ) {
			SharedPreferences.Editor edit = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit();
			edit.putString("HD", "NOTHD");
			edit.commit();
			hdOnOff.setVisibility( View.GONE );
		}
		// One-push and home focus follow the same IPX test as in onResume, but here infoModel must
		// not be null.
		if( !ITX.infoModel.contains("IPX") ) {
			focusAuto.setVisibility(View.GONE);
			focusDefault.setVisibility(View.GONE);
		} else {
			focusAuto.setVisibility(View.VISIBLE);
			focusDefault.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {

		// Preview key: the connection's row id, or "s" plus the camera index when that index is
		// not -1.
		String key = Long.toString(conn.getRowId());
		
		if( conn.getSequrinetCamIdx() != -1 ) key = "s" + conn.getSequrinetCamIdx();

		DiskLruImageCache cache = DiskLruImageCache.getDiskLruImageCache(context, "", 0, Bitmap.CompressFormat.JPEG, 70);
		
		// A preview is captured only when none is cached under that key, so an existing preview is
		// kept.
		if(cache.getBitmap(key) == null)
		{
			mVideoView.getDrawer().imageSaveForPreview(context, key);
		}
		
		// The timer is cancelled before super.onPause; onResume builds a fresh one.
		if (mLiveStatusTimer != null) mLiveStatusTimer.cancel();
		
		super.onPause();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so any child activity that returns
		// RTSP_DISCONNECT_BY_RELAY closes this screen.
		if(resultCode == RTSP_DISCONNECT_BY_RELAY){
			finish();
		}
	}

	@Override
	protected boolean checkUserAuthority()
	{
		return super.checkUserAuthority(0);
	}
	
	@Override
	protected void setLayout() {
		// Logs and rethrows, so an inflation failure still reaches the caller and no later code
		// runs with missing views.
		try {
			setContentView(R.layout.live_view_overlay_surface);
		} catch (Exception e) {
			Log.e("LiveViewActivity", "setLayout", e);
			throw e;
		}
		
		mVideoView = (VideoPlayView)findViewById(R.id.itxsurfaceview);
		mGLSurfaceView = (DewarpGlSurfaceView)findViewById(R.id.itxsurfaceview_OpenGl);
		// Pinch gestures go to ScaleListener, which forwards them to nativeSetZoom.
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}
	
	@Override
	protected void ResetFisheyeControl() {
		btnFisheyeDewarpingToggle.setVisibility(View.GONE);
		btnFisheyeSetupPosition.setVisibility(View.GONE);
	}
	

	@Override
	protected void setVisibleControls(boolean toVisible)
	{
		// Camera connections ignore toVisible and follow the drawer mode; recorders use toVisible.
		if (ITX.deviceType == 4) 
		{
			setVisibleControlsForCamera();
		}
		else 
		{
			setVisibleControlsForRecorder(toVisible);
		}
	}
	 
	private void setVisibleControlsForRecorder(boolean toVisible) {
		// Hiding happens only while the current channel is playing in single view; otherwise the
		// call does nothing. The hidden state shows the zoom bar and hides the channel bar and the
		// menu.
		if(!toVisible)
		{
			if( mVideoView.getDrawer().videoPlaying[ITX.currentViewChannel-1] == 1 
				&& ITX.current_view_cnt == 1 )
			{
				super.setVisibleControls( false );
				setVisibilityLiveViewControll(View.VISIBLE);
				findViewById(R.id.zoom_controller).setVisibility( View.VISIBLE );
				findViewById(R.id.channel_controller).setVisibility( View.GONE );
				findViewById(R.id.live_view_menu).setVisibility( View.GONE );
			}
		}
		else
		{
			// Showing restores the base controls, the menu and the channel bar, and hides the zoom
			// bar.
			super.setVisibleControls( true );
			setVisibilityLiveViewControll(View.VISIBLE);
			findViewById(R.id.zoom_controller).setVisibility( View.GONE );
			findViewById(R.id.channel_controller).setVisibility( View.VISIBLE );
			findViewById(R.id.live_view_menu).setVisibility( View.VISIBLE );
		}
	}
 
	private void setVisibleControlsForCamera() {
		// drawer mode 1 is the zoom mode
		if( (mVideoView.getDrawer().mode == 1) ) 
		{
			findViewById(R.id.btn_zoom_on).setVisibility(View.GONE); 
			findViewById(R.id.live_view_menu).setVisibility(View.GONE);
			findViewById(R.id.zoom_controller).setVisibility(View.VISIBLE);
		}
		else 
		{
			findViewById(R.id.btn_zoom_on).setVisibility(View.VISIBLE); 
			findViewById(R.id.live_view_menu).setVisibility(View.VISIBLE);
			findViewById(R.id.zoom_controller).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void initControlItems()
	{
		// Finds and wires the view-count buttons, preset controls, menu items, 256 preset buttons
		// and the step PTZ pad. Split buttons hide when the recorder has fewer than 4, 8 or 16
		// channels.
		final String btnString = getString(R.string.full);
		liveViewController = findViewById(R.id.live_view_controller);
		hdOnOff = (ImageView) findViewById(R.id.btn_hd_on_off);
		// HDorNot comes from the base class; "HD" starts the button in its HD-on look.
		if (HDorNot.equals("HD")) {
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
		}
		btnPtz = findViewById(R.id.live_view_ptz);
		btnPtz.setOnClickListener(itemClickListener);
		
		btn1ch = findViewById(R.id.live_view_1ch);
		btn1ch.setOnClickListener(itemClickListener);
		
		btn4ch = findViewById(R.id.live_view_4ch);
		btn4ch.setOnClickListener(itemClickListener);
		if(ITX.infoDVRChannel < 4)
		{
			btn4ch.setVisibility(View.GONE);
		}
		btn9ch = findViewById(R.id.live_view_9ch);
		btn9ch.setOnClickListener(itemClickListener);
		if(ITX.infoDVRChannel < 8)
		{
			btn9ch.setVisibility(View.GONE);
		}
		btn16ch = findViewById(R.id.live_view_16ch);
		btn16ch.setOnClickListener(itemClickListener);
		if(ITX.infoDVRChannel < 16)
		{
			btn16ch.setVisibility(View.GONE);
		}
		
		preset_scroll = findViewById(R.id.preset_scrollview);
		
		presetList = (Button)findViewById(R.id.preset_list);
		presetList.setOnClickListener(presetItemClickListener);
		preset_set = (Button)findViewById(R.id.preset_set);
		preset_set.setOnClickListener(presetItemClickListener);
		preset_go = (Button)findViewById(R.id.preset_go);
		preset_go.setOnClickListener(presetItemClickListener);

		// The alarm and mic buttons start hidden; liveStatusAlarmHandler reveals them according to
		// firmware, model and login group.
		alarmbtn = (Button) findViewById(R.id.alarmbtn);
		alarmbtn.setVisibility(View.GONE);
		
		micbtn = (ImageView) findViewById(R.id.micbtn);
		micbtn.setVisibility(View.GONE);	
		
		// Menu Control Items 
		
		mDisconnect = findViewById(R.id.live_view_disconnect);
		// Uses a touch listener rather than a click so that the icon and label light on DOWN and
		// reset on UP or CANCEL.
		mDisconnect.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				TextView subText = (TextView)findViewById(R.id.txt_disconnect);
				ImageView ItemBtn = (ImageView)findViewById(R.id.img_disconnect);
				if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					subText.setTextColor(Color.rgb(57, 181, 255));	
					ItemBtn.setImageResource(R.drawable.live_view_disconnect_on);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
					
					 
					// mActivityFinish turns a second UP into a no-op and also stops the status
					// timer task from sending.
					if( mActivityFinish ) return false;
					mActivityFinish = true;
					
					
					if(micFlag){
						audioBackChannel.stopRecording();
						micFlag = false;
					}
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_disconnect_off);
					closeActivity();					
					finish();
					
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_disconnect_off);
				}
				return true;
			}
		});
		
		mLogview = findViewById(R.id.live_view_logview);
		mLogview.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				TextView subText = (TextView)findViewById(R.id.txt_logview);
				ImageView ItemBtn = (ImageView)findViewById(R.id.img_logview);
				if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					subText.setTextColor(Color.rgb(57, 181, 255));	
					ItemBtn.setImageResource(R.drawable.live_view_logview_on);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
					// Log search needs authority 3. The stream is torn down before the child
					// starts, and its result comes back through onActivityResult.
					if( nfAuthChecker.hasAuthority( 3 ) ) {
						chkPause = 1;
						if(micFlag){
							audioBackChannel.stopRecording();
							micFlag = false;
						}
						doTearDown();
						Intent intentLog = new Intent();
						intentLog.setClass(getBaseContext(), SearchByLogActivity.class);
						intentLog.putExtra("conn", conn);
						startActivityForResult(intentLog, SEARCH_BY_LOG_ACTIVITY);
					} else {
						if( !tNoPermission.getView().isShown() ) {
							tNoPermission.show();
						}
					}
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_logview_off);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_logview_off);
				}
				return true;
			}
		});
		
		mSearch = findViewById(R.id.live_view_search);
		mSearch.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				TextView subText = (TextView)findViewById(R.id.txt_search);
				ImageView ItemBtn = (ImageView)findViewById(R.id.img_search);
				if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					subText.setTextColor(Color.rgb(57, 181, 255));	
					ItemBtn.setImageResource(R.drawable.live_view_search_on);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
					if( nfAuthChecker.hasAuthority( 3 ) ) {
						if(micFlag){
							audioBackChannel.stopRecording();
							micFlag = false;
						}
						chkPause = 1;
						doTearDown();
						Intent intentTimeline = new Intent();
						intentTimeline.setClass(getBaseContext(), SearchByTimelineActivity.class);
						intentTimeline.putExtra("conn", conn);
						
						// The timeline search also gets the connection's IsSequrinet flag as an
						// extra.
						intentTimeline.putExtra("IsSequrinet", conn.getIsSequrinet());
						startActivityForResult(intentTimeline, SEARCH_BY_TIMELINE_ACTIVITY);
					} else {
						if( !tNoPermission.getView().isShown() ) {
							tNoPermission.show();
						}
					}
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_search_off);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_search_off);
				}
				return true;
			}
		}); 
		
		mAiEvent = findViewById(R.id.live_view_aievent);
		mAiEvent.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				TextView subText = (TextView)findViewById(R.id.liveviewcontrol_textview_aievent);
				ImageView ItemBtn = (ImageView)findViewById(R.id.liveviewcontrol_imageview_aievent);
				if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					subText.setTextColor(Color.rgb(57, 181, 255));	
					ItemBtn.setImageResource(R.drawable.live_view_search_on);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
					
					// Unlike log and search, this item checks no authority and leaves the mic
					// alone; the time zone manager goes along as an extra.
					doTearDown();
					
					Intent intentTimeline = new Intent(activity, SearchByAiEventActivity.class);
					intentTimeline.putExtra("conn", conn);
					intentTimeline.putExtra("timezone", ITX.timeZoneManager);
					startActivity(intentTimeline);
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_search_off);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_search_off);
				}
				return true;
			}
		}); 
		
		mSetup = findViewById(R.id.live_view_setup);
		mSetup.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				TextView subText = (TextView)findViewById(R.id.txt_setup);
				ImageView ItemBtn = (ImageView)findViewById(R.id.img_setup);
				if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					subText.setTextColor(Color.rgb(57, 181, 255));	
					ItemBtn.setImageResource(R.drawable.live_view_setup_on);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
					// Hosts containing "%wlan" or "p2p" get the local-link error toast instead of
					// opening setup.
					if(conn.getHost().contains("%wlan") || conn.getHost().contains("p2p")) {
						if(!tLocalLinkErr.getView().isShown()) {
							tLocalLinkErr.show();
						}
					} else {
						if( nfAuthChecker.hasAuthority( 4 ) ) {
							if(micFlag){
								audioBackChannel.stopRecording();
								micFlag = false;
							}
							chkPause = 1;
							doTearDown();
							Intent intentSetup = new Intent();
							intentSetup.setClass(getBaseContext(), DVRSetupActivity.class);
							intentSetup.putExtra("conn", conn);
							startActivity(intentSetup);
						} else {
							if( !tNoPermission.getView().isShown() ) {
								tNoPermission.show();
							}
						}
					}
					subText.setTextColor(Color.rgb(255, 255, 255));
					ItemBtn.setImageResource(R.drawable.live_view_setup_off);
				} else if (ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
					subText.setTextColor(Color.rgb(255, 255, 255)); 
					ItemBtn.setImageResource(R.drawable.live_view_setup_off);
				}
				return true;
			}
		});
		
		
		final LinearLayout preset_num_layout = (LinearLayout)findViewById(R.id.preset_num_layout);
		// 256 preset buttons whose view ids 0..255 equal their preset numbers; id 0 reads "preset"
		// and stands for no selection. presetItemClickListener tells them apart from the fixed
		// controls by id, so no preset id may equal preset_list, preset_set or preset_go.
		final Button[] preset_num = new Button[256];
		
		// Padding of 5 dp and width of 60 dp, converted with the system density; at density 2.0
		// these are 10 and 120 pixels.
		int padding = (int) (5 * Resources.getSystem().getDisplayMetrics().density);
		int buttonWidth = (int) (60 * Resources.getSystem().getDisplayMetrics().density);
    	preset_num[0] = new Button(activity);
    	preset_num[0].setId(0);
    	preset_num[0].setGravity(Gravity.CENTER);
    	preset_num[0].setBackgroundColor(Color.parseColor("#00ffffff"));
    	preset_num[0].setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT)); 
    	preset_num[0].setPadding(0,padding,0,padding);
    	preset_num[0].setText("preset");
    	preset_num[0].setTextColor(Color.parseColor("#000000"));
    	preset_num[0].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    	preset_num[0].setOnClickListener(presetItemClickListener);
    	preset_num_layout.addView(preset_num[0]);
    	
        for (int i=1; i<256; i++) {
        	preset_num[i] = new Button(activity);
        	preset_num[i].setId(i);
        	preset_num[i].setGravity(Gravity.CENTER);
        	preset_num[i].setBackgroundColor(Color.parseColor("#00ffffff"));
        	preset_num[i].setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT)); 
        	preset_num[i].setPadding(0,padding,0,padding);
        	preset_num[i].setText(String.valueOf(i));
        	preset_num[i].setTextColor(Color.parseColor("#000000"));
        	preset_num[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        	preset_num[i].setOnClickListener(presetItemClickListener);
        	preset_num_layout.addView(preset_num[i]);
        }
        
        //ptz feature start
        liveViewPtzController = findViewById(R.id.live_view_ptz_controller);

        btnBack = findViewById(R.id.title_btn_back);
		btnBack.setOnClickListener(itemClickListener);
		
		title = findViewById(R.id.title);
		
		btnCapture = findViewById(R.id.title_btn_capture);
		btnCaptureLive = findViewById(R.id.title_btn_capture_live);
		btnMp4Recording = findViewById(R.id.title_btn_recording_live);
		btnRecordingOn = (Button)findViewById(R.id.title_btn_recording_live_on);
		
		btnCapture.setOnClickListener(itemClickListener);
		btnCaptureLive.setOnClickListener(itemClickListener);
		btnMp4Recording.setOnClickListener(itemClickListener);
		btnRecordingOn.setOnClickListener(itemClickListener);
		
		
		
		ctrlUp = findViewById(R.id.controller_up);
		
		// Step pad. DOWN only lights the pressed arrow and the centre. The command goes on UP if
		// the gate is open, and CANCEL restores the icons without sending.
		ctrlUp.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_t);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								2, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				return true;
			}
		});
		
		ctrlLeft = findViewById(R.id.controller_left);
		// Same step pattern for left, which sends code 0 with positionStep.
		ctrlLeft.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_t);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								0, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				return true;
			}
		});
		
		
		ctrlCenter = findViewById(R.id.controller_center);
		ctrlRight = findViewById(R.id.controller_right);
		
		// Same step pattern for right, which sends code 1.
		ctrlRight.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_t);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								1, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;

					}
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				return true;
			}
		});
		
		ctrlDown = findViewById(R.id.controller_down);
		// Same step pattern for down, which sends code 3.
		ctrlDown.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_t);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								3, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				return true;
			}
		});
		
		zoomIn = findViewById(R.id.zoom_in);
		// Step zoom: code 5 for in on UP; the paired out icon dims while this button is pressed.
		zoomIn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_t);
					((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								5, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					
					((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
					
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){

					((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
				}
				return true;
			}
		});
		zoomOut = findViewById(R.id.zoom_out);
		// Step zoom out sends code 4 on UP.
		zoomOut.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_nt);
					((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_t);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								4, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){

					((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
				}
				return true;
			}
		});
		
		irisOpen = findViewById(R.id.iris_open);
		// Step iris open sends code 10, and iris close below sends code 11.
		irisOpen.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) irisOpen).setImageResource(R.drawable.ptz_iris_open_t);
					((ImageView) irisClose).setImageResource(R.drawable.ptz_iris_close_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								10, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView) irisClose).setImageResource(R.drawable.ptz_iris_close_n);
					
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					((ImageView) irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView) irisClose).setImageResource(R.drawable.ptz_iris_close_n);
				}
				return true;
			}
		});
		irisClose = findViewById(R.id.iris_close);
		irisClose.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) irisOpen).setImageResource(R.drawable.ptz_iris_open_nt);
					((ImageView) irisClose).setImageResource(R.drawable.ptz_iris_close_t);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								11, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView) irisClose).setImageResource(R.drawable.ptz_iris_close_n);
					
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){

					((ImageView) irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView) irisClose).setImageResource(R.drawable.ptz_iris_close_n);
				}
				return true;
			}
		});
		
		
		focusFar = findViewById(R.id.focus_far);
		// Step focus far sends code 13, and focus near below sends code 12.
		focusFar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_t);
					((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_nt);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								13, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
					
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){

					((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
				}
				return true;
			}
		});
		focusNear = findViewById(R.id.focus_near);
		
		focusNear.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_nt);
					((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_t);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					if(ptzResponseFlag){
						requestPtzCommand(ITX.currentViewChannel-1, 
								12, positionStep, 0, 0, 0, ptzResponseCallback);
						ptzResponseFlag = false;
					}
					((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
					
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){

					((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
				}
				return true;
			}
		});
		
		focusAuto = findViewById(R.id.focus_auto);
		// Auto and default focus use the click dispatcher, which calls enqueuePtzFocus.
		focusAuto.setOnClickListener(itemClickListener);
		
		focusDefault = findViewById(R.id.focus_default);
		focusDefault.setOnClickListener(itemClickListener);
		
        adapterSpnPositionStepItem 
        	= ArrayAdapter.createFromResource( this, R.array.ptz_position_step_item, R.layout.ptz_positionstep_spinner_textlayout );
        adapterSpnPositionStepItem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	OnClickListener presetItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// preset_list toggles the scroll list and ITX.ptz_list. Set and go need a nonzero
			// selected preset and otherwise show a toast. Any other view is a preset button whose
			// id is the preset number.
			if(v.getId() == R.id.preset_list){
				presetList = (Button)findViewById(R.id.preset_list);
				preset_scroll = findViewById(R.id.preset_scrollview);
				if(ITX.ptz_list == true){
					presetList.setBackgroundResource(R.drawable.live_view_quality_non_off);
					ITX.ptz_list = false;
					preset_scroll.setVisibility(View.GONE);
				}else{
					presetList.setBackgroundResource(R.drawable.live_view_quality_non_on);
					ITX.ptz_list = true;
					preset_scroll.setVisibility(View.VISIBLE);
				}
			} 
			else if(v.getId() == R.id.preset_set){
				if(ITX.current_ptz_preset_num == 0){	//no preset selected
					Toast.makeText(context, 
							getResources().getString(R.string.ptz_preset_set_null), Toast.LENGTH_SHORT).show();
				} else {
					// Sends PTZ_CMD_SET_PRESET with the preset number in the speed field.
					requestPtzCommand(ITX.currentViewChannel-1, 
							PTZ_CMD_SET_PRESET, String.valueOf(ITX.current_ptz_preset_num), "0", ptzResponseCallback);
					PTZ_PRESET_SET_FLAG = true;
				}
			} 
			else if(v.getId() == R.id.preset_go){
				if(ITX.current_ptz_preset_num == 0){	//no preset selected
					Toast.makeText(context, 
							getResources().getString(R.string.ptz_preset_set_null), Toast.LENGTH_SHORT).show();
				} else {
					requestPtzCommand(ITX.currentViewChannel-1, 
							PTZ_CMD_GOTO_PRESET, String.valueOf(ITX.current_ptz_preset_num), "0", ptzResponseCallback);
				}
			}
			else{ //preset Number select.
				// Picking a preset closes the list and labels the list button with the number, or
				// plain "PRESET" for 0.
				ITX.current_ptz_preset_num = v.getId();
				presetList = (Button)findViewById(R.id.preset_list);
				presetList.setBackgroundResource(R.drawable.live_view_quality_non_off);
				ITX.ptz_list = false;
				preset_scroll.setVisibility(View.GONE);
				if(ITX.current_ptz_preset_num == 0){
					presetList.setText("PRESET");
				}
				else{
					presetList.setText("PRESET " + ITX.current_ptz_preset_num);
				}
			}
		}
	};
	
	@Override
	protected void checkUiSupport()
	{
		// Device type 0 is treated as a recorder, and every other type as a camera.
		if (conn.getDeviceType() == 0) 
		{
			checkSupportUiForRecorder();
		} 
		else 
		{
			checkSupportUiForCamera();
		}
	}

	private void checkSupportUiForRecorder() {
		// Thresholds here are 4, 9 and 16 channels, while initControlItems uses 8 for the 9-split
		// button.
		if(ITX.infoDVRChannel < 4)
		{
			findViewById(R.id.live_view_4ch).setVisibility(View.GONE);
		}
		if(ITX.infoDVRChannel < 9)
		{
			findViewById(R.id.live_view_9ch).setVisibility(View.GONE);
		}
		if(ITX.infoDVRChannel < 16)
		{
			findViewById(R.id.live_view_16ch).setVisibility(View.GONE);
		}
	 }

	private void checkSupportUiForCamera()
	{
		// Camera connections lose split views, capture, recording, PTZ, audio, search, log and
		// setup; the AI event item shows only when aiSupportType is not 0.
		findViewById(R.id.live_view_1ch).setVisibility(View.GONE);
		findViewById(R.id.live_view_4ch).setVisibility(View.GONE);
		findViewById(R.id.live_view_9ch).setVisibility(View.GONE);
		findViewById(R.id.live_view_16ch).setVisibility(View.GONE);
		findViewById(R.id.button_live_fisheye_dewarping_toggle).setVisibility(View.GONE);
		findViewById(R.id.title_btn_capture).setVisibility(View.GONE);
		findViewById(R.id.title_btn_capture_live).setVisibility(View.GONE);
		findViewById(R.id.title_btn_recording_live).setVisibility(View.GONE);
		findViewById(R.id.live_view_ptz).setVisibility( View.GONE );
		findViewById(R.id.audiobtn).setVisibility( View.GONE );
		mSearch.setVisibility( View.GONE );
		mLogview.setVisibility( View.GONE );
		mSetup.setVisibility( View.GONE );
		mAiEvent.setVisibility(ITX.aiSupportType != 0 ? View.VISIBLE : View.GONE);
	}



	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu key toggles the control panel instead of opening a menu; returning false keeps
		// Android from showing an options menu. In PTZ mode the PTZ pad comes back; otherwise the
		// menu and channel bar do.
		if (!progressbar.isShown())
		{
			showControlPanel = (!showControlPanel);
			if (showControlPanel) 
			{
				if (isPtzMode) {
					if(getString(R.string.full).equals("full")) {
						liveViewPtzController.setVisibility(View.VISIBLE);
					}
				} else {
					setVisibilityLiveViewControll(View.VISIBLE);
				}
			} 
			else 
			{
				setVisibilityLiveViewControll(View.GONE);
				if(getString(R.string.full).equals("full")) {
					liveViewPtzController.setVisibility(View.GONE);
				}
			}
		}
		return false;
	}
	
	@Override
	 protected Dialog onCreateDialog(int id) {
		 Dialog dialog = super.onCreateDialog(id);
		 // When the base class supplies no dialog, id -3 builds a notice of changed user
		 // authority; OK leaves PTZ mode and restores the normal controls.
		 if(dialog == null){
			 if(id == -3 ){
				 AlertDialog.Builder builder=new AlertDialog.Builder(this);
				 builder.setIcon(R.drawable.alert_dialog_icon);
				 builder.setTitle("No permission");
				 builder.setMessage("User authority setting has been changed by administrator.");
				 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					 @Override
					 public void onClick(DialogInterface dialog, int which){
						 isPtzMode = false;
						 liveViewPtzController.setVisibility(View.GONE);
						 setVisibilityLiveViewControll(View.VISIBLE);
					 }
				 });
				 builder.setCancelable(false);
				 return builder.create();
			 }
		 }
		 return dialog;
	 }
	
	@Override
	protected void showHideControls( boolean toVisible )
	{
		if (ITX.deviceType == 4) 
		{
			showHideControlsForCamera();
		} 
		else 
		{
			showHideControlsForRecorder(toVisible);
		}
	}
	
	private void showHideControlsForRecorder( boolean toVisible ){
		
		ScrollView audioChView = ((ScrollView)findViewById(R.id.audiochlayout));
		RelativeLayout zoom_controller = ((RelativeLayout)findViewById(R.id.zoom_controller));
		
		// An open audio list takes the first tap: the list closes and nothing else changes.
		if(audioChView.getVisibility() == View.VISIBLE){
			audioChView.setVisibility(View.GONE);
		}else
		{
			if(toVisible == true ) 
			{
				if(getString(R.string.full).equals("full")) 
				{
					if (isPtzMode) 
					{
						if( liveViewPtzController != null )
						{
							liveViewPtzController.setVisibility(View.VISIBLE);
						}
						setVisibilityLiveViewControll(View.GONE);
					} 
					else 
					{
						if( liveViewPtzController != null )
						{
							liveViewPtzController.setVisibility(View.GONE);
							// In single view, showing the controls also brings back the PTZ, HD,
							// zoom, capture and recording buttons and resets the drawer scale.
							if(ITX.current_view_cnt == 1)
							{
								btnPtz.setVisibility(View.VISIBLE);
								if(ITX.usableHD){
									hdOnOff.setVisibility(View.VISIBLE);
								}
								buttonZoomOn.setVisibility(View.VISIBLE);
								btnCaptureLive.setVisibility(View.VISIBLE);
								btnMp4Recording.setVisibility(View.VISIBLE);
								setVisibleControls(true);
								mVideoView.getDrawer().setDefaultScreen();
							}
						}
						setVisibilityLiveViewControll(View.VISIBLE);
					}
				} 
				else 
				{
					setVisibilityLiveViewControll(View.VISIBLE);
				}
			}
			else 
			{
				if(getString(R.string.full).equals("full")) 
				{
					liveViewPtzController.setVisibility(View.GONE);
				}
				
				
				// The menus hide only when the zoom bar is not on screen. In single view the zoom
				// and HD buttons, and the PTZ button for connection type 4, are still made
				// visible.
				if(zoom_controller.isShown() == false)
				{
					setVisibilityLiveViewControll(View.GONE);
					btnMp4Recording.setVisibility(View.GONE);
				}
				
				if(ITX.current_view_cnt == 1)
				{
					if(ITX.eNT_Network_Connection == 4)
					{
						btnPtz.setVisibility(View.VISIBLE);
					} 
					if(ITX.usableHD){
						hdOnOff.setVisibility(View.VISIBLE);
					}
					buttonZoomOn.setVisibility(View.VISIBLE);
					
				}
			}
		}
	}

	public void showHideControlsForCamera() 
	{
		View btnHdOnOff = findViewById(R.id.btn_hd_on_off);
		View btnMenu = findViewById(R.id.live_view_menu);
		View	btnZoomOn = findViewById( R.id.btn_zoom_on );
		// Toggles the HD, menu and zoom buttons together based on the menu's current visibility,
		// but only outside dewarping for plain fisheye encoding, or outside zoom for other
		// encodings.
		boolean bFisheyeUI = ( ITX.encodeMode == 0 );
		boolean menuShown = ( findViewById(R.id.live_view_menu).getVisibility() == View.VISIBLE );
		if( ( bFisheyeUI && !isFisheyeDewarpingMode ) || ( !bFisheyeUI && !inZoom ) ) {
			if( menuShown ) {
				btnHdOnOff.setVisibility(View.GONE);
				btnMenu.setVisibility(View.GONE);
				btnZoomOn.setVisibility( View.GONE );
			}
			else {
				btnHdOnOff.setVisibility(View.VISIBLE);
				btnMenu.setVisibility(View.VISIBLE);
				btnZoomOn.setVisibility( View.VISIBLE );
			}
		}
	}

	@Override
	public void changeIconOn( int currentViewCount )
	{
		ImageView btn1ch, btn4ch, btn9ch, btn16ch;
		btn1ch = (ImageView)findViewById( R.id.live_view_1ch );
		btn4ch = (ImageView)findViewById( R.id.live_view_4ch );
		btn9ch = (ImageView)findViewById( R.id.live_view_9ch );
		btn16ch = (ImageView)findViewById( R.id.live_view_16ch );
		
		// All four icons are reset to off first, so a count other than 1, 4, 9 or 16 leaves every
		// icon off.
		btn1ch.setBackgroundResource( R.drawable.live_view_1ch_off );
		btn4ch.setBackgroundResource( R.drawable.live_view_4ch_off );
		btn9ch.setBackgroundResource( R.drawable.live_view_9ch_off );
		btn16ch.setBackgroundResource( R.drawable.live_view_16ch_off );
		
		if( currentViewCount == 1 )
		{
			 btn1ch.setBackgroundResource( R.drawable.live_view_1ch_on );
		}
		else if( currentViewCount == 4 )
		{
			btn4ch.setBackgroundResource( R.drawable.live_view_4ch_on );
		}
		else if( currentViewCount == 9 )
		{
			btn9ch.setBackgroundResource( R.drawable.live_view_9ch_on );
			btn9ch.invalidate();
		}
		else if( currentViewCount == 16 )
		{
			btn16ch.setBackgroundResource( R.drawable.live_view_16ch_on );
		}
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void clearQueueAfterStream() {
		// Drops queued encoded and decoded frames, tells the sync manager that both queues were
		// cleared and that the next frame is the first, interrupts the decoder, and clears queued
		// audio.
		mDecoder.input_queue.clear();
		mDecoder.output_queue_bmdata.clear();
		mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
		mDecoder.interruptDecoder();
		audio.clearAudioQueue();
	}
	
	@Override
	public void onRtspTaskEOFreceived(String msg)
	{
		
	}
	
	@Override
	public void onRtspTaskFirstFrameReceived(int channel,
			Object header) {

	}
	
	
	 class ScaleListener extends
	 android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
	 {
	 @Override
	 public boolean onScale(ScaleGestureDetector detector) {
	 // Sends (1 - factor) × 100 for each scale event: a factor of 1.1 gives -10 and 0.9 gives 10.
	 // The end of the pinch sends 0.
	 nativeSetZoom(( 1.0f - detector.getScaleFactor() ) * 100.0f);
	 
	 return true;
	 }
	
	 @Override
	 public void onScaleEnd(ScaleGestureDetector detector) {
	 nativeSetZoom(0.0f);
	 }
	
	 };
	
	private static native byte[] seedEncrypte(final byte[] data, final int length);
	
	private static native byte[] seedDecrypte(final byte[] data);
	
	private static native void nativeSetZoom(final float amount);
	
	private static native void InitNecryption();
	
	
	private void setVisibilityLiveViewControll(int visibility)
	{
		// The menu and the channel bar always change visibility together through this helper.
		findViewById(R.id.live_view_menu).setVisibility(visibility);
		findViewById(R.id.channel_controller).setVisibility(visibility);
	}
	
	@Override
	protected int setAudioChannelMask()
	{
		return super.setAudioChannelMask();
	}
	
	@Override
	protected void changePTZVisibility()
	{
		super.changePTZVisibility();
		
		LinearLayout ptz_position_step = (LinearLayout)findViewById(R.id.ptz_position_step);
		JoystickView joystickView = (JoystickView)findViewById(R.id.joystickView);
		TableLayout controller = (TableLayout)findViewById(R.id.ptz_controller);
		TableLayout focus_controller_con = (TableLayout)findViewById(R.id.focus_controller_con);
		TableLayout focus_controller = (TableLayout)findViewById(R.id.focus_controller);
		ImageView finecontrol = (ImageView)findViewById(R.id.finecontrol);
		
		
		
		// enablePTZ comes from the base class. When true, the joystick layout shows. When false,
		// the step pad shows and the fine-control icon is hidden, so the joystick cannot be
		// reached.
		if(enablePTZ == true){
			ptz_position_step.setVisibility(View.GONE);
			controller.setVisibility(View.GONE);
			focus_controller.setVisibility(View.INVISIBLE);
			joystickView.setVisibility(View.VISIBLE);
			focus_controller_con.setVisibility(View.VISIBLE);
			finecontrol.setImageResource(R.drawable.ptz_fine_ctrl_off);
		}else{
			ptz_position_step.setVisibility(View.VISIBLE);
			controller.setVisibility(View.VISIBLE);
			focus_controller.setVisibility(View.VISIBLE);
			joystickView.setVisibility(View.GONE);
			focus_controller_con.setVisibility(View.INVISIBLE);
			finecontrol.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	}
	
	@Override
	protected void play1stStream(boolean toHDstream)
	{
		// Keeps SendRequestMsg.HD and the HD icon in step with the stream choice. Encode mode -1
		// selects stream index 1 for HD and 2 otherwise; mode 0 rebuilds the channel mask instead.
		super.play1stStream(toHDstream);
		if( toHDstream )
		{
			SendRequestMsg.HD = "1";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
			if (ITX.encodeMode == -1) {
				mRtspTask.setStreamIndex(1);
			}else if (ITX.encodeMode == 0) {
				mRtspTask.setChMask(setChannelMask());
			}
			// On SDK_VERSION 16 or lower, HD also asks for I-frames only.
			if (ITX.SDK_VERSION <= 16) {
				changeIframeOnly(true);
			}
		}
		else 
		{
			SendRequestMsg.HD = "2";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
			if (ITX.encodeMode == -1) {
				mRtspTask.setStreamIndex(2);
			} else if (ITX.encodeMode == 0) {
				mRtspTask.setChMask(setChannelMask());
			}
			
			// In split views the caller's I-frame choice is kept; only single view turns
			// I-frame-only off here.
			if( ITX.current_view_cnt != 1 )
				return;
			changeIframeOnly(false);
		}
	}
	
	@Override
	protected void requestSubClassHttpData()
	{
	}
	
	@Override
	protected void liveStatusAlarmHandler(String response)
	{
		Map<String, String> values = StringResponseParser.Companion.parseStringBodyToMap(response);
		
		// act_alarm_out_dvr holds one character per alarm output. The array is reallocated
		// whenever its length differs from infoAlarmAoutDVR, and slot i receives character i.
		if(values.get("act_alarm_out_dvr") != null)
		{
			ITX.infoActAlarmOutDVR = values.get("act_alarm_out_dvr");
			if(ITX.actAlarmOutDVR == null ) {
				ITX.actAlarmOutDVR = new String[ITX.infoAlarmAoutDVR];
			} else if(ITX.actAlarmOutDVR.length != ITX.infoAlarmAoutDVR) {
				ITX.actAlarmOutDVR = new String[ITX.infoAlarmAoutDVR];
			}
		  for(int i = 0; i < ITX.infoAlarmAoutDVR; i++)
		  {
			  if( ITX.infoActAlarmOutDVR.charAt(i) >= i)
					{
					  ITX.actAlarmOutDVR[i] = Character.toString(ITX.infoActAlarmOutDVR.charAt(i));
					}
		  }
		}
		
		// Output i+1 turns blue when its slot parses to 1 and grey otherwise; Integer.parseInt
		// throws on a null or non-digit slot.
		for(int i = 0; i < ITX.infoAlarmAoutDVR; i++ ){
			
			int n =   i +1;
			String nAlarmCh = Integer.toString(n).trim(); 
			int resId = getResources().getIdentifier("alarmch" + n, "id", getPackageName());
				if( Integer.parseInt(ITX.actAlarmOutDVR[i]) == 1 ) {
				alarmch = (Button) findViewById(resId);
				alarmch.setTextColor(Color.rgb(17, 145, 226));			
			} else {
				alarmch = (Button) findViewById(resId);
				alarmch.setTextColor(Color.rgb(63, 70, 80));				
			}
		}
		
		
		// The login group from this body drives the event and mic rules below and the PTZ
		// permission check.
		ITX.loginGroup = values.get("login_group");
		// A one-character fwver shows the alarm and mic buttons without further checks. Longer
		// values decide by the first two characters of modelNum and, for some prefixes, by fwver
		// characters 2..3; for example, fwver "0560" gives 60.
		if(fwver.length() == 1){
		    alarmbtn.setText("ALARM\nOUT");
		    alarmbtn.setVisibility(View.VISIBLE);
		    micbtn.setVisibility(View.VISIBLE);
		}else if(fwver.length() >= 2 ) {
			// The model rules below, including the mic rules, are skipped entirely for one app
			// name.
			if(!getString(R.string.app_name).equals("iDVR-PRO Viewer")){
			// Prefixes 20 and 22 need a firmware number of 60 or more. Managers and users then
			// need their event setting at 1; any other group always sees the NVR label.
			if(modelNum.substring(0, 2).equals("20") || modelNum.substring(0, 2).equals("22")) {							
				if(Integer.parseInt(fwver.substring(2,4)) >= 60){
					 
					 switch(ITX.loginGroup){
					 case "MANAGER":
					 	ITX.eventMan = Integer.parseInt(values.get("eventman"));
					 	if(ITX.eventMan == 1)
					 	{
					 		alarmbtn.setText("ALARM\nOUT" + "\n(NVR)");
					 		alarmbtn.setVisibility(View.VISIBLE);
					 	} else {
					 		alarmbtn.setVisibility(View.GONE);
					 	}
					 	break;
					 case "USER":
					 	ITX.eventUsr = Integer.parseInt(values.get("eventusr"));
					 	if(ITX.eventUsr == 1)
					 	{
					 		alarmbtn.setText("ALARM\nOUT" + "\n(NVR)");
					 		alarmbtn.setVisibility(View.VISIBLE);
					 	} else {
					 		alarmbtn.setVisibility(View.GONE);
					 	}
					 	break;
				 	default:
				 		alarmbtn.setText("ALARM\nOUT" + "\n(NVR)");
				 		alarmbtn.setVisibility(View.VISIBLE);
				 		break;
					 }
				}else {
					alarmbtn.setVisibility(View.GONE);
				}
			} else if(modelNum.substring(0, 2).equals("39")
					|| modelNum.substring(0, 2).equals("43")
					|| modelNum.substring(0, 2).equals("56")
					|| modelNum.substring(0, 2).equals("49")
					|| modelNum.substring(0, 2).equals("70")
					|| (ITX.infoModel.contains("IPX") && Integer.parseInt(modelNum.substring(0, 2)) > 50)) {	
				 // These prefixes, and IPX models with a prefix above 50, apply the login-group
				 // event rule with no firmware bound.
				 switch(ITX.loginGroup){
				 case "MANAGER":
				 	ITX.eventMan = Integer.parseInt(values.get("eventman"));
				 	if(ITX.eventMan == 1)
				 	{
				 		alarmbtn.setText("ALARM\nOUT" + "\n(NVR)");
				 		alarmbtn.setVisibility(View.VISIBLE);
				 	} else {
				 		alarmbtn.setVisibility(View.GONE);
				 	}
				 	break;
				 case "USER":
				 	ITX.eventUsr = Integer.parseInt(values.get("eventusr"));
				 	if(ITX.eventUsr == 1)
				 	{
				 		alarmbtn.setText("ALARM\nOUT" + "\n(NVR)");
				 		alarmbtn.setVisibility(View.VISIBLE);
				 	} else {
				 		alarmbtn.setVisibility(View.GONE);
				 	}
				 	break;
				 default:
				 		alarmbtn.setText("ALARM\nOUT" + "\n(NVR)");
				 		alarmbtn.setVisibility(View.VISIBLE);
				 		break;
				 }
					
			} else if(modelNum.substring(0, 2).equals("31")
					|| modelNum.substring(0, 2).equals("32")
					|| modelNum.substring(0, 2).equals("29")) {

				// Prefixes 31, 32 and 29 need a firmware number of 21 or more and show a DVR
				// label.
				if(Integer.parseInt(fwver.substring(2,4)) >= 21){
					switch(ITX.loginGroup){
					 case "MANAGER":
					 	ITX.eventMan = Integer.parseInt(values.get("eventman"));
					 	if(ITX.eventMan == 1)
					 	{
					 		alarmbtn.setText("ALARM\nOUT" + "\n(DVR)");
					 		alarmbtn.setVisibility(View.VISIBLE);
					 	} else {
					 		alarmbtn.setVisibility(View.GONE);
					 	}
					 	break;
					 case "USER":
					 	ITX.eventUsr = Integer.parseInt(values.get("eventusr"));
					 	if(ITX.eventUsr == 1)
					 	{
					 		alarmbtn.setText("ALARM\nOUT" + "\n(DVR)");
					 		alarmbtn.setVisibility(View.VISIBLE);
					 	} else {
					 		alarmbtn.setVisibility(View.GONE);
					 	}
					 	break;
				 	default:
				 		alarmbtn.setText("ALARM\nOUT" + "\n(DVR)");
				 		alarmbtn.setVisibility(View.VISIBLE);
				 		break;
					 }
				} else {
					alarmbtn.setVisibility(View.GONE);
				}
			} else if(modelNum.substring(0, 2).equals("45")
					|| modelNum.substring(0, 2).equals("46")
					|| modelNum.substring(0, 2).equals("47")
					|| modelNum.substring(0, 2).equals("53")
					|| modelNum.substring(0, 2).equals("52")
					|| modelNum.substring(0, 2).equals("54")
					|| modelNum.substring(0, 2).equals("69")
					|| modelNum.substring(0, 2).equals("71")){
				 // These prefixes apply the event rule with a DVR label and no firmware bound;
				 // prefixes that match no branch leave the alarm button as it was.
				 switch(ITX.loginGroup){
				 case "MANAGER":
				 	ITX.eventMan = Integer.parseInt(values.get("eventman"));
				 	if(ITX.eventMan == 1)
				 	{
				 		alarmbtn.setText("ALARM\nOUT" + "\n(DVR)");
				 		alarmbtn.setVisibility(View.VISIBLE);
				 	} else {
				 		alarmbtn.setVisibility(View.GONE);
				 	}
				 	break;
				 case "USER":
				 	ITX.eventUsr = Integer.parseInt(values.get("eventusr"));
				 	if(ITX.eventUsr == 1)
				 	{
				 		alarmbtn.setText("ALARM\nOUT" + "\n(DVR)");
				 		alarmbtn.setVisibility(View.VISIBLE);
				 	} else {
				 		alarmbtn.setVisibility(View.GONE);
				 	}
				 	break;
			 	default:
			 		alarmbtn.setText("ALARM\nOUT" + "\n(DVR)");
			 		alarmbtn.setVisibility(View.VISIBLE);
			 		break;
				 }
				
			}
			 // The mic button follows micMan or micUsr for the two named groups and shows for any
			 // other group.
			 switch(ITX.loginGroup){
			 case "MANAGER":
			 	if(ITX.micMan == 1){
			 		micbtn.setVisibility(View.VISIBLE);
			 	} else {
			 		micbtn.setVisibility(View.GONE);
			 	}
			 	break;
			 case "USER":
			 	if(ITX.micUsr == 1){
			 		micbtn.setVisibility(View.VISIBLE);
			 	} else {
			 		micbtn.setVisibility(View.GONE);
			 	}
			 	break;
			 default:
			 	micbtn.setVisibility(View.VISIBLE);
			 	break;
			 }
			}
		}
		
		// Re-applies the device-type control rules after every status update.
		checkUiSupport();
		if(mRtspTask != null) {
			// Fisheye detection: a square picture in single view with video present and no covert
			// flag marks the stream as fisheye and leaves zoom. Since && binds tighter than ||,
			// encode mode 0 alone is enough. Losing the fisheye state hides both fisheye buttons.
			if((mRtspTask.getImageHeight() != 0 && mRtspTask.getImageHeight() == mRtspTask.getImageWidth()) 
					&& (ITX.current_view_cnt == 1 && ITX.actVloss[ITX.currentViewChannel - 1].equals("0") && ITX.infoCovertCh[ITX.currentViewChannel - 1] == 0 )
					|| ITX.encodeMode == 0 ) {
				if(!isFisheyeCamera){
					isFisheyeCamera = true;
					if(inZoom)
					{
						exitZoomMode();
					}
				}
			}else {
				if(isFisheyeCamera) {
					isFisheyeCamera = false;
					btnFisheyeSetupPosition.setVisibility(View.GONE);
					btnFisheyeDewarpingToggle.setVisibility(View.GONE);
				}
			}
			// While dewarping, the menu and channel bar are hidden again if a status update finds
			// both of them visible.
			if ( isFisheyeDewarpingMode && findViewById(R.id.channel_controller).getVisibility() == View.VISIBLE  && findViewById(R.id.live_view_menu).getVisibility() == View.VISIBLE) {
				setVisibilityLiveViewControll(View.GONE);
			}
		}
		// Stored last, so the alarm item handler repaints from this body.
		this.liveResponse = response;
	}
	
	@Override
	protected void checkedAlarmSupportHandler(String response) 
	 {
		 // swver is split on dots: field 0 becomes modelNum and field 2 becomes fwver; fewer than
		 // three fields throws. checkUiSupport then runs with the new values.
		 Map<String, String> values = StringResponseParser.Companion.parseStringBodyToMap(response);

		 if(values.get("swver") != null) {
			 ITX.swver = values.get("swver");
			 modelNum = ITX.swver.split("\\.")[0];
			 fwver = ITX.swver.split("\\.")[2];
			 ITX.getCpFromFirmwareVersion();
			 checkUiSupport();
		 }
	 }
	
	private String getFisheyeEncodingModeMessage(int encodeMode) {
		// Names the encode mode for the not-supported alert; values outside 0..4 read "Not
		// Fisheye".
		String encodeModeString = "Not Fisheye";
		if(encodeMode == 0){
			encodeModeString = "FISHEYE";
		}
		else if(encodeMode == 1)
		{
			encodeModeString = "PANORAMA";
		}
		else if(encodeMode == 2)
		{
			encodeModeString = "4PTZ";
		}
		else if(encodeMode == 3)
		{
			encodeModeString = "FISHEYE+3PTZ";
		}
		else if(encodeMode == 4)
		{
			encodeModeString = "FISHEYE+PANORAMA+3PTZ";
		}
		
		return encodeModeString;
	}
}
