/*
 * Searches the connected device's AI event log and plays back a chosen event. The user narrows the
 * search with channel, engine, type and option buttons, and the selected state of those buttons is
 * the only record of the choice: the label methods and the request builders read it back. The
 * search button resets the paging cursor and sends one of three requests: built-in, generic AI
 * box, or legacy AI box, which for one support type needs a session login first. Each callback
 * appends a page of EventModel rows to searchResultArrayList, moves the cursor and notifies
 * CompleteRecyclerViewAdapter, and a scroll listener asks for the next page. Tapping a row starts
 * RTSP playback from just before the event, and closeActivity tears the stream down whenever the
 * activity pauses.
 */
package com.melsalix.nviewer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.gson.JsonObject;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.body.webra2.LoginRequest;
import com.melsalix.httpapi.body.webra2.LoginRequestData;
import com.melsalix.httpapi.body.webra2.LoginResponse;
import com.melsalix.httpapi.body.webra2.SearchAiDetectorRequest;
import com.melsalix.httpapi.body.webra2.SearchAiDetectorRequestData;
import com.melsalix.httpapi.retrofit.RequestSearchAiDetector;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.Model.EventModel;
import com.melsalix.nviewer.Model.FaceGroupData;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.ConnectionListActivity;
import com.melsalix.nviewer.activities.util.CustomFilterListAdapter;
import com.melsalix.nviewer.activities.util.FaceRecognitionGroupListAdapter;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.stream.ITXRTSPTask;
import com.melsalix.utils.ByteUtils;
import com.melsalix.utils.MyTimeZoneManager;
import com.melsalix.videoview.VideoPlayView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Uses the inherited members context, retrofitManager, mDecoder, mVideoView, mRtspTask,
 * mRTSPThread, audio, progressbar and httpInitJobs, and shows its dialogs through the managed
 * dialog calls showDialog, dismissDialog and onCreateDialog.
 */
public class SearchByAiEventActivity extends VideoPlayBaseActivity {
    private static final String TAG = SearchByAiEventActivity.class.getSimpleName();
	/**
	 * Message ids for mHandler. PERMISSION_DENIED, DISCONNECT and FAIL_GET_LOG are also passed to
	 * showDialog as dialog ids, and because they are negative they never collide with the date,
	 * time and progress dialog ids 0 to 4.
	 */
	private static final int TOAST_MESSAGE = 1;
	private static final int PERMISSION_DENIED = -4;
	private static final int DISCONNECT = -5;
	private static final int FAIL_GET_LOG = -6;
	private static final int LOG_REPAINT = -9;

	/**
	 * Dialog ids that the date and time buttons pass to showDialog and that onCreateDialog
	 * matches. Ids 0 and 2 edit startTime, and ids 1 and 3 edit endTime.
	 */
	public static final int DATE1_DIALOG_ID = 0;
	public static final int DATE2_DIALOG_ID = 1;
	public static final int TIME1_DIALOG_ID = 2;
	public static final int TIME2_DIALOG_ID = 3;
	/**
	 * Fixed face group names that always head the group list. The legacy face search also looks
	 * for them in the group filter text to set the unregist_grp and unassigned_grp flags.
	 */
	private static final String UNREGISTERED = "Unregistered";
	private static final String UNASSIGNED = "Unassigned";
	/**
	 * Sending this to mHandler shows the IN_PROGRESS spinner, and PROGRESS_GONE below dismisses
	 * it.
	 */
	protected static final int PROGRESS_SHOW = -8; // a message id

	protected static final int INITIALIZE_OK = 0;
	protected static final int PROGRESS_GONE = -7; // a message id
	/**
	 * Dialog id of the spinner progress dialog. It is distinct from the four date and time dialog
	 * ids.
	 */
	private static final int IN_PROGRESS = 4;
	/**
	 * Sent as the "back" extra to PlaybackActivity when the user leaves through the playback
	 * button.
	 */
	private final int PREV_STEP_AI_DETECT_ACTIVITY = 4;

	private Button buttonStartTime;
	private Button buttonSearch;
	private RecyclerView searchResultListView;
	/**
	 * Set to 1 when a row is tapped, when an alert is confirmed and when the activity closes.
	 */
	int chkPause;
	Button buttonAiBoxDetectorEventAll;
	Button buttonAiBoxDetectorEventForward;
	Button buttonAiBoxDetectorEventIntrusion;
	Button buttonAiBoxDetectorEventLoitering;
	Button buttonAiBoxDetectorEventReverse;
	Button buttonAiBoxDetectorEventRemoved;
	Button buttonAiBoxDetectorEventStopped;

	Button buttonAiBoxDetectorObjectAll;
	Button buttonAiBoxDetectorObjectHuman;
	Button buttonAiBoxDetectorObjectCar;
	Button buttonAiBoxDetectorObjectBike;

	TextView labelCustomFilter;
	TextView labelAiBoxDetectorCustomFilterNone;

	Button buttonBuiltInTypeDetection;
	Button buttonBuiltInTypeIllegal;
	Button buttonAiBoxTypeDetector;
	Button buttonAiBoxTypeFaceRecognition;
	Button buttonAiBoxTypeLicensePlateRecognition;
	Button buttonAiBoxTypeGenericEvent;

	Button buttonBuiltInHumanAll;
	Button buttonBuiltInVehicleAll;
	Button buttonBuiltInVehicleBike;
	Button buttonBuiltInVehicleBus;
	Button buttonBuiltInVehicleCar;
	Button buttonBuiltInAnimalAll;
	Button buttonBuiltInIllegalAll;
	Button buttonBuiltInIllegalBike;
	Button buttonBuiltInIllegalBus;
	Button buttonBuiltInIllegalCar;
	Button buttonEngineBuiltIn;
	Button buttonEngineAiBox;
	Button buttonAiBoxFaceRecognitionGenderMale;
	Button buttonAiBoxFaceRecognitionGenderFemale;
	Button buttonAiBoxFaceRecognitionGroupList;
	Button buttonAiBoxLicensePlateRecognitionGroupAll;
	Button buttonAiBoxGenericEventOptionAll;
	TextView labelAiBoxFaceRecognitionGroupFilter;
	Button buttonAddCustomFilter;
	Button buttonEditCustomFilter;
	Button buttonCloseCustomFilter;
	Button buttonCloseFaceRecognitionGroupList;
	EditText editCustomFilter;
	EditText editFrCustomGroupFilter;
	Button buttonAddFrCustomGroupFilter;
	CheckBox checkBoxUseCustomFilter;
	LinearLayout channelGroupCh5ToCh8;
	LinearLayout channelGroupCh9ToCh12;
	LinearLayout channelGroupCh13ToCh16;

	LinearLayout layoutAiBoxDetectorCustomFilterText;

	LinearLayout expandContentAiFilter;
	LinearLayout expandContentAiFilterBasic;
	LinearLayout expandContentAiFilterCustomFilter;
	LinearLayout expandContentAiFilterGroupList;
	LinearLayout expandContentCh;
	LinearLayout expandContentEngine;
	LinearLayout expandContentTypeBuiltIn;
	LinearLayout expandContentTypeAiBox;
	LinearLayout expandContentBuiltInOptionDetection;
	LinearLayout expandContentBuiltInOptionIllegal;
	LinearLayout expandContentAiBoxOptionDetector;
	LinearLayout expandContentAiBoxOptionFaceRecognition;
	LinearLayout expandContentAiBoxOptionLicensePlateRecognition;
	LinearLayout expandContentAiBoxOptionGenericEvent;

	/**
	 * buttonArrayChannel holds the all-channels button at index 0 and the buttons for channels 1
	 * to 16 at indexes 1 to 16, so index i is channel number i. The other lists hold only the
	 * members of a group, without its all button.
	 */
	ArrayList<Button> buttonArrayChannel;
	ArrayList<Button> buttonArrayBuiltInVehicle;
	ArrayList<Button> buttonArrayBuiltInIllegal;
	ArrayList<Button> buttonArrayAiBoxDetectorEvent;
	ArrayList<Button> buttonArrayAiBoxDetectorObject;
	ArrayList<Button> buttonArrayAiBoxGroupFaceRecognition;
	ArrayList<Button> buttonArrayAiBoxGroupLicensePlateRecognition;

	TextView labelSelectedEngine;
	TextView labelSelectedType;
	TextView labelSelectedChannel;
	TextView labelSelectedOption;

	RelativeLayout expandTitleFilter;
	ImageView expandImageAiFilter;
	RelativeLayout expandTitleOption;
	RelativeLayout expandTitleCh;
	RelativeLayout expandTitleType;
	RelativeLayout expandTitleEngine;
	ImageView buttonExpandOption;
	ImageView buttonExpandChannel;
	ImageView buttonExpandEngine;
	ImageView expandImageType;

	private RecyclerView customFilterListView;
	private RecyclerView faceRecognitionGroupListView;
	private CompleteRecyclerViewAdapter searchResultViewAdapter;
	private CustomFilterListAdapter customFilterListAdapter;
	private FaceRecognitionGroupListAdapter faceRecognitionGroupListAdapter;

	/**
	 * Each detector event button has one bit here. _generateAiDetectorEventBitmask ORs the bits of
	 * the selected buttons into the event mask that is sent to the server.
	 */
	private final int IVCA_ET_DIR_POS = 0x00000001;
	private final int IVCA_ET_DIR_NEG = 0x00000002;
	private final int IVCA_ET_STOPPED = 0x00000040;
	private final int IVCA_ET_REMOVED = 0x00000100;
	private final int IVCA_ET_LOITERED = 0x00000200;
	private final int IVCA_ET_FALL = 0x00000400;
	private final int IVCA_ET_INTRUSION = 0x00100000;

	/**
	 * Search window bounds. onCreate rebuilds both through the time zone manager, and after that
	 * the date and time dialogs edit their fields in place.
	 */
	private Calendar startTime = new GregorianCalendar();
	private Calendar endTime = new GregorianCalendar();

    /**
     * Backs CompleteRecyclerViewAdapter. The search callbacks clear it for a first page and append
     * to it for later pages.
     */
    private ArrayList<EventModel> searchResultArrayList;
    Button fromDatebtn, fromTimebtn, toDatebtn, toTimebtn;

    ImageView imageNoVideo;

	Connection conn;
    MyTimeZoneManager timeZoneManager;
    Button gotoPlaybackBtn;
	/**
	 * Paging cursor for the next request. A value of 0 means start from the first page; any other
	 * value is the id the server, or the last row, gave for continuing. The overflow part is sent
	 * only by the session-login detector search.
	 */
	private long searchConditionLastLogId = 0;
	private long searchConditionLastLogIdOverflow = 0;
	/** The cursor of the last page the scroll listener asked for: each page is asked for once. */
	private long searchConditionPagedLogId = 0;
    /**
     * True only when the device reports AI support type 5. It routes AI box searches to the
     * generic event request and changes how the type panel expands.
     */
    private boolean isSupportGenericEvent = false;
	/**
	 * Comma-separated object names typed by the user. They are added to the detector search string
	 * only while the custom filter checkbox is checked.
	 */
	private String customFilterDetector = "";
	/**
	 * Comma-separated face group names that the face search sends as its group parameter. The
	 * group list response fills it, and closing the group panel rewrites it from the checked
	 * entries.
	 */
	private String faceRecognitionGroupFilter = "";
	private ArrayList<String> arrayListCustomFilter = new ArrayList<>();
	private ArrayList<FaceGroupData> arrayListFaceRecognitionGroup = new ArrayList<>();
	/**
	 * Position of the highlighted result row, or -1 when no row is highlighted.
	 */
	private int selectedItemPosition = -1;
	/**
	 * When true, clearQueueAfterStream marks the next frame as a first frame and then clears this
	 * flag, so the mark happens once per request.
	 */
	boolean needFirstFrame = false;
	/**
	 * Resets all three cursors, so the next request starts from the first page and the scroll
	 * listener is free to page again.
	 */
	private void _initSearchConditionLastLogId() {
		searchConditionLastLogId = 0;
		searchConditionLastLogIdOverflow = 0;
		searchConditionPagedLogId = 0;
	}
	/**
	 * Sets only the cursor and leaves searchConditionPagedLogId alone, so the scroll listener sees
	 * a new value and may ask for the next page.
	 */
	private void _setSearchConditionLastLogId(long lastLogId, long lastLogIdOverflow) {
		searchConditionLastLogId = lastLogId;
        searchConditionLastLogIdOverflow = lastLogIdOverflow;
	}
	/**
	 * Generic event option buttons built from the server's event list. The list stays empty until
	 * that response arrives.
	 */
	ArrayList<Button> buttonArrayAiBoxGenericEvent = new ArrayList<>();

	/**
	 * Deselects the button and greys its text. The selected state is what the label and request
	 * methods read.
	 */
	void _turnOffButton(Button button) {
		button.setSelected(false);
		button.setTextColor(Color.parseColor("#919191"));
	}
	
	void _turnOffButtons(ArrayList<Button> arrayButton) {
		for (int i=0; i<arrayButton.size(); i++) {
			_turnOffButton(arrayButton.get(i));
		}
	}

	/**
	 * Selects the button and whitens its text, the same pair of changes that every on/off option
	 * uses.
	 */
	void _turnOnButton(Button button) {
		button.setSelected(true);
		button.setTextColor(Color.parseColor("#ffffff"));
	}
	
	void _turnOnButtons(ArrayList<Button> arrayButton) {
		for (int i=0; i<arrayButton.size(); i++) {
			_turnOnButton(arrayButton.get(i));
		}
	}

	/**
	 * Changes only the selected state and leaves the text color alone. The engine and type buttons
	 * use this.
	 */
	void _selectButton(Button button) {
		button.setSelected(true);
	}

	void _unSelectButton(Button button) {
		button.setSelected(false);
	}

	/**
	 * Returns false for both INVISIBLE and GONE.
	 */
	boolean _isVisibleView(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Drops the queued compressed input, the decoded frames and the queued audio, and tells the
	 * sync manager that both queues were cleared. It then interrupts the drawer's timer and the
	 * decoder.
	 */
	@Override
	public void clearQueueAfterStream() {

		mDecoder.getInput_queue().clear();
		mDecoder.getOutput_queue_bmdata().clear();

		mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);

		audio.clearAudioQueue();
		if (needFirstFrame){
			mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
			needFirstFrame=false;
		}

		mVideoView.getDrawer().timer.interrupt();
		mDecoder.interruptDecoder();

	}


    /**
     * Builds the whole screen. It binds the views, sets the default selection (every channel and
     * option on, built-in engine and detection type selected) and wires the listeners. It then
     * fits the channel buttons to the device's channel count and the panels to its AI support
     * type, and starts up to two requests that fill the generic event options and the face and
     * plate group lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Android requires FEATURE_CUSTOM_TITLE to be requested before setContentView and the
		// title layout to be set after it, which is why these three calls come in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_ai_search_frame);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		Intent intent = getIntent();

        // The connection carries the server URL and the credentials that every request uses.
        // onResume reads it again from the same intent.
        conn = intent.getParcelableExtra("conn");


		// Both calendars were created when the activity was built. Converting them through the
		// time zone manager keeps that same instant in the manager's calendar, so the default
		// window ends at the moment the screen opened.
		timeZoneManager = intent.getParcelableExtra("timezone");
		startTime = timeZoneManager.getCalendar(startTime.getTimeInMillis());
		endTime = timeZoneManager.getCalendar(endTime.getTimeInMillis());

		// The default window is the last ten minutes, so an end of 12:30:00 gives a start of
		// 12:20:00.
		startTime.add(Calendar.MINUTE, -10);

		buttonArrayChannel = new ArrayList<Button>();

		gotoPlaybackBtn = (Button)findViewById(R.id.aieventlist_button_playback);
		imageNoVideo = (ImageView)findViewById(R.id.aieventlist_image_novideo);
		searchResultListView = (RecyclerView)findViewById(R.id.list_ai_search_result);
		customFilterListView = (RecyclerView)findViewById(R.id.list_ai_search_detector_custom_filter);
		// The custom filter list edits arrayListCustomFilter directly, and the close button later
		// reads it back into customFilterDetector.
		customFilterListView.setLayoutManager(new LinearLayoutManager(this));
		customFilterListAdapter = new CustomFilterListAdapter(arrayListCustomFilter);
		customFilterListView.setAdapter(customFilterListAdapter);

		faceRecognitionGroupListView = (RecyclerView)findViewById(R.id.list_ai_search_face_recognition_group_filter);
		faceRecognitionGroupListView.setLayoutManager(new LinearLayoutManager(this));
		// This adapter shares arrayListFaceRecognitionGroup, which the group list response and the
		// add-group button fill.
		faceRecognitionGroupListAdapter = new FaceRecognitionGroupListAdapter(arrayListFaceRecognitionGroup);
		faceRecognitionGroupListView.setAdapter(faceRecognitionGroupListAdapter);

		expandTitleFilter = (RelativeLayout) findViewById(R.id.expand_layout_ai_filter_title);
		expandContentAiFilter = (LinearLayout) findViewById(R.id.expand_layout_ai_filter_content);
		expandContentAiFilterBasic = (LinearLayout) findViewById(R.id.expand_layout_ai_filter_content_basic);
		expandContentAiFilterCustomFilter = (LinearLayout) findViewById(R.id.expand_layout_ai_filter_content_custom);
		expandContentAiFilterGroupList = (LinearLayout) findViewById(R.id.expand_layout_ai_filter_content_group_list);

		// Only the basic filter panel is visible at first. The custom filter panel and the group
		// list panel replace it when they are opened.
		expandContentAiFilterCustomFilter.setVisibility(View.GONE);
		expandContentAiFilterGroupList.setVisibility(View.GONE);

		layoutAiBoxDetectorCustomFilterText = (LinearLayout)findViewById(R.id.layout_ai_box_detector_custom_filter_text);

		buttonAddCustomFilter = (Button)findViewById(R.id.button_add_ai_box_detector_custom_filter);
		buttonEditCustomFilter = (Button)findViewById(R.id.button_edit_ai_box_detector_custom_filter);
		buttonCloseCustomFilter = (Button)findViewById(R.id.button_close_ai_box_custom_filter);
		buttonCloseFaceRecognitionGroupList = (Button)findViewById(R.id.button_close_ai_box_face_recognition_group_filter);
		labelCustomFilter = (TextView)findViewById(R.id.label_ai_box_detector_custom_filter);
		labelAiBoxDetectorCustomFilterNone = (TextView)findViewById(R.id.label_ai_box_detector_custom_filter_none);
		labelCustomFilter.setText(customFilterDetector);

		editCustomFilter = (EditText)findViewById(R.id.edit_ai_box_detector_custom_filter);

		expandImageAiFilter = (ImageView)findViewById(R.id.expand_image_ai_filter);

		expandTitleCh = (RelativeLayout) findViewById(R.id.expand_layout_ai_channel_title);
		expandContentCh = (LinearLayout) findViewById(R.id.expand_layout_ai_channel_content);
		buttonExpandChannel = (ImageView) findViewById(R.id.expand_image_ai_channel);

		expandTitleType = (RelativeLayout) findViewById(R.id.expand_title_ai_type);
		expandContentTypeBuiltIn = (LinearLayout) findViewById(R.id.expand_content_type_built_in);
		expandContentTypeAiBox = (LinearLayout) findViewById(R.id.expand_content_type_ai_box);
		expandImageType = (ImageView) findViewById(R.id.expand_image_ai_type);

		expandTitleOption = (RelativeLayout) findViewById(R.id.expand_title_option);
		expandContentBuiltInOptionDetection = (LinearLayout) findViewById(R.id.expand_content_built_in_option_detection);
		expandContentBuiltInOptionIllegal = (LinearLayout) findViewById(R.id.expand_content_built_in_option_illegal);
		expandContentAiBoxOptionDetector = (LinearLayout) findViewById(R.id.expand_content_ai_box_option_detector);
		buttonExpandOption = (ImageView) findViewById(R.id.expand_image_option);

		expandTitleEngine = (RelativeLayout) findViewById(R.id.expand_title_ai_engine);
		expandContentEngine = (LinearLayout) findViewById(R.id.expand_content_ai_engine);
		buttonExpandEngine = (ImageView) findViewById(R.id.expand_image_ai_engine);

		expandContentAiBoxOptionFaceRecognition = (LinearLayout) findViewById(R.id.expand_content_ai_box_option_face_recognition);
		expandContentAiBoxOptionLicensePlateRecognition = (LinearLayout) findViewById(R.id.expand_content_ai_box_group_license_plate_recognition);
		expandContentAiBoxOptionGenericEvent = (LinearLayout) findViewById(R.id.expand_content_ai_box_option_generic_event);

		buttonArrayAiBoxGroupFaceRecognition = new ArrayList<>();
		buttonArrayAiBoxGroupLicensePlateRecognition = new ArrayList<>();

		fromDatebtn = (Button)findViewById(R.id.aievent_button_startdate);
		fromTimebtn = (Button)findViewById(R.id.aievent_button_starttime);
		toDatebtn = (Button)findViewById(R.id.aievent_button_todate);
		toTimebtn = (Button)findViewById(R.id.aievent_button_totime);

		// Every sub panel starts collapsed, and the title rows expand them.
		expandContentCh.setVisibility(View.GONE);
		expandContentTypeBuiltIn.setVisibility(View.GONE);
		expandContentTypeAiBox.setVisibility(View.GONE);
		expandContentBuiltInOptionDetection.setVisibility(View.GONE);
		expandContentBuiltInOptionIllegal.setVisibility(View.GONE);
		expandContentAiBoxOptionDetector.setVisibility(View.GONE);
		expandContentEngine.setVisibility(View.GONE);
		expandContentAiBoxOptionFaceRecognition.setVisibility(View.GONE);
		expandContentAiBoxOptionLicensePlateRecognition.setVisibility(View.GONE);
		expandContentAiBoxOptionGenericEvent.setVisibility(View.GONE);

		// Index 0 is the all button. The loop looks up btn_ai_ch1 to btn_ai_ch16 by resource name,
		// so index i matches channel i.
		buttonArrayChannel.add((Button)findViewById(R.id.btn_ai_ch_all));
		for (int i=1; i<17; i++) {
			String id = "btn_ai_ch"+i;
			int resID = getResources().getIdentifier(id, "id", getPackageName());
			Button button = (Button)findViewById(resID);
			buttonArrayChannel.add(button);
		}

		buttonBuiltInTypeDetection = (Button) findViewById(R.id.button_type_built_in_instruction);
		buttonBuiltInTypeIllegal = (Button) findViewById(R.id.button_type_built_in_illegal);
		buttonAiBoxTypeDetector = (Button) findViewById(R.id.button_type_ai_box_detector);
		buttonAiBoxTypeFaceRecognition = (Button) findViewById(R.id.button_type_ai_box_face_recognition);
		buttonAiBoxTypeLicensePlateRecognition = (Button) findViewById(R.id.button_type_ai_box_license_plate_recognition);
		buttonAiBoxTypeGenericEvent = (Button) findViewById(R.id.button_type_ai_box_generic_event);

		buttonBuiltInHumanAll = (Button) findViewById(R.id.button_built_in_option_detection_human);
		// Each option group starts fully on, its all button included, and every button gets the
		// shared toggle listener.
		_turnOnButton(buttonBuiltInHumanAll);
		_setClickAiOptionButton(buttonBuiltInHumanAll);

		buttonBuiltInVehicleAll = (Button) findViewById(R.id.button_built_in_option_detection_vehicle);
		buttonBuiltInVehicleBike = (Button) findViewById(R.id.button_built_in_option_detection_vehicle_bike);
		buttonBuiltInVehicleBus = (Button) findViewById(R.id.button_built_in_option_detection_vehicle_bus);
		buttonBuiltInVehicleCar = (Button) findViewById(R.id.button_built_in_option_detection_vehicle_car);
		buttonArrayBuiltInVehicle = new ArrayList<>();
		buttonArrayBuiltInVehicle.add(buttonBuiltInVehicleBike);
		buttonArrayBuiltInVehicle.add(buttonBuiltInVehicleBus);
		buttonArrayBuiltInVehicle.add(buttonBuiltInVehicleCar);
		_turnOnButton(buttonBuiltInVehicleAll);
		_turnOnButtons(buttonArrayBuiltInVehicle);
		_setClickAiOptionButton(buttonBuiltInVehicleAll);
		_setClickAiOptionButtons(buttonArrayBuiltInVehicle);

		buttonBuiltInAnimalAll = (Button) findViewById(R.id.button_built_in_option_detection_animal);
		_turnOnButton(buttonBuiltInAnimalAll);
		_setClickAiOptionButton(buttonBuiltInAnimalAll);

		buttonBuiltInIllegalAll = (Button) findViewById(R.id.button_built_in_option_illegal_all);
		buttonBuiltInIllegalBike = (Button) findViewById(R.id.button_built_in_option_illegal_bike);
		buttonBuiltInIllegalBus = (Button) findViewById(R.id.button_built_in_option_illegal_bus);
		buttonBuiltInIllegalCar = (Button) findViewById(R.id.button_built_in_option_illegal_car);
		buttonArrayBuiltInIllegal = new ArrayList<>();
		buttonArrayBuiltInIllegal.add(buttonBuiltInIllegalBike);
		buttonArrayBuiltInIllegal.add(buttonBuiltInIllegalBus);
		buttonArrayBuiltInIllegal.add(buttonBuiltInIllegalCar);
		_turnOnButton(buttonBuiltInIllegalAll);
		_turnOnButtons(buttonArrayBuiltInIllegal);
		_setClickAiOptionButton(buttonBuiltInIllegalAll);
		_setClickAiOptionButtons(buttonArrayBuiltInIllegal);

		buttonEngineBuiltIn = (Button) findViewById(R.id.button_ai_engine_built_in);
		buttonEngineAiBox = (Button) findViewById(R.id.button_ai_engine_ai_box);
		// The AI box engine text depends on the app's process name, and _setEngineLabel repeats
		// the same test for the summary label.
		if (getApplicationInfo().processName.contains("videcon")) {
			buttonEngineAiBox.setText(getString(R.string.ai_engine_dlva_box_and_camera));
		} else {
			buttonEngineAiBox.setText(getString(R.string.ai_engine_ai_box_and_camera));
		}

		buttonAiBoxDetectorEventAll = (Button)findViewById(R.id.button_ai_box_detector_option_event_all);
		buttonAiBoxDetectorEventForward = (Button)findViewById(R.id.button_ai_box_detector_option_event_forward);
		buttonAiBoxDetectorEventIntrusion = (Button)findViewById(R.id.button_ai_box_detector_option_event_intrusion);
		buttonAiBoxDetectorEventLoitering = (Button)findViewById(R.id.button_ai_box_detector_option_event_loitering);
		buttonAiBoxDetectorEventReverse = (Button)findViewById(R.id.button_ai_box_detector_option_event_reverse);
		buttonAiBoxDetectorEventRemoved = (Button)findViewById(R.id.button_ai_box_detector_option_event_removed);
		buttonAiBoxDetectorEventStopped = (Button)findViewById(R.id.button_ai_box_detector_option_event_stopped);
		buttonArrayAiBoxDetectorEvent = new ArrayList<>();
		buttonArrayAiBoxDetectorEvent.add(buttonAiBoxDetectorEventForward);
		buttonArrayAiBoxDetectorEvent.add(buttonAiBoxDetectorEventIntrusion);
		buttonArrayAiBoxDetectorEvent.add(buttonAiBoxDetectorEventLoitering);
		buttonArrayAiBoxDetectorEvent.add(buttonAiBoxDetectorEventReverse);
		buttonArrayAiBoxDetectorEvent.add(buttonAiBoxDetectorEventRemoved);
		buttonArrayAiBoxDetectorEvent.add(buttonAiBoxDetectorEventStopped);
		_turnOnButton(buttonAiBoxDetectorEventAll);
		_turnOnButtons(buttonArrayAiBoxDetectorEvent);
		_setClickAiOptionButton(buttonAiBoxDetectorEventAll);
		_setClickAiOptionButtons(buttonArrayAiBoxDetectorEvent);

		buttonAiBoxDetectorObjectAll = (Button)findViewById(R.id.button_ai_box_detector_option_object_all);
		buttonAiBoxDetectorObjectHuman = (Button)findViewById(R.id.button_ai_box_detector_option_object_human);
		buttonAiBoxDetectorObjectCar = (Button)findViewById(R.id.button_ai_box_detector_option_object_car);
		buttonAiBoxDetectorObjectBike = (Button)findViewById(R.id.button_ai_box_detector_option_object_bike);
		buttonArrayAiBoxDetectorObject = new ArrayList<>();
		buttonArrayAiBoxDetectorObject.add(buttonAiBoxDetectorObjectHuman);
		buttonArrayAiBoxDetectorObject.add(buttonAiBoxDetectorObjectCar);
		buttonArrayAiBoxDetectorObject.add(buttonAiBoxDetectorObjectBike);
		// The checkbox is bound before its listener is set. The listener recolors the custom
		// filter texts and refreshes the option summary.
		checkBoxUseCustomFilter = (CheckBox)findViewById(R.id.check_using_ai_box_detector_custom_filter);
		_setCustomFilterSelectChange();
		_turnOnButton(buttonAiBoxDetectorObjectAll);
		_turnOnButtons(buttonArrayAiBoxDetectorObject);
		_setClickAiOptionButton(buttonAiBoxDetectorObjectAll);
		_setClickAiOptionButtons(buttonArrayAiBoxDetectorObject);

		buttonAiBoxFaceRecognitionGenderMale = (Button) findViewById(R.id.button_ai_box_face_recognition_option_male);
		buttonAiBoxFaceRecognitionGenderFemale = (Button) findViewById(R.id.button_ai_box_face_recognition_option_female);
		buttonAiBoxFaceRecognitionGroupList = (Button) findViewById(R.id.button_ai_box_face_recognition_group_filter);
		labelAiBoxFaceRecognitionGroupFilter = (TextView) findViewById(R.id.label_ai_box_face_recognition_group_filter);

		editFrCustomGroupFilter = (EditText)findViewById(R.id.edit_ai_box_fr_custom_filter);
		buttonAddFrCustomGroupFilter = (Button)findViewById(R.id.button_add_ai_box_fr_custom_filter);

		// Both genders start on, which the face search sends as gender 0.
		_turnOnButton(buttonAiBoxFaceRecognitionGenderMale);
		_turnOnButton(buttonAiBoxFaceRecognitionGenderFemale);
		_setClickAiOptionButton(buttonAiBoxFaceRecognitionGenderMale);
		_setClickAiOptionButton(buttonAiBoxFaceRecognitionGenderFemale);
		// This button is selected only for its look. Clicking it opens the group list panel.
		_selectButton(buttonAiBoxFaceRecognitionGroupList);

		buttonAiBoxLicensePlateRecognitionGroupAll = (Button)findViewById(R.id.button_ai_box_license_plate_recognition_group_all);
		buttonAiBoxGenericEventOptionAll = (Button)findViewById(R.id.button_ai_box_generic_event_option_all);

		labelSelectedChannel = (TextView)findViewById(R.id.label_selected_ai_channel);
		labelSelectedEngine = (TextView)findViewById(R.id.label_selected_ai_engine);
		labelSelectedType = (TextView)findViewById(R.id.label_selected_ai_type);
		labelSelectedOption = (TextView)findViewById(R.id.label_selected_option);

		channelGroupCh5ToCh8 = (LinearLayout)findViewById(R.id.button_group_ai_ch5_to_ch8);
		channelGroupCh9ToCh12 = (LinearLayout)findViewById(R.id.button_group_ai_ch9_to_ch12);
		channelGroupCh13ToCh16 = (LinearLayout)findViewById(R.id.button_group_ai_ch13_to_ch16);

		buttonAiBoxTypeGenericEvent = (Button)findViewById(R.id.button_type_ai_box_generic_event);



		// 클릭 이벤트 리스너 등록
		for (int i=0; i<17; i++) {
			// All 17 channel buttons, the all button included, get the toggle listener and start
			// on.
			_setChannelClickEventListener(buttonArrayChannel.get(i));
			_turnOnButton(buttonArrayChannel.get(i));
		}


		_setClickAiEvent();

		gotoPlaybackBtn.setVisibility(View.GONE);

		// These are the default engine and types. _setAISupportTypeUI below may override them for
		// the device.
		buttonEngineBuiltIn.setSelected(true);
		buttonEngineAiBox.setSelected(false);
		buttonBuiltInTypeDetection.setSelected(true);
		buttonBuiltInTypeIllegal.setSelected(false);
		buttonAiBoxTypeDetector.setSelected(true);
		buttonAiBoxTypeFaceRecognition.setSelected(false);
		buttonAiBoxTypeLicensePlateRecognition.setSelected(false);

        searchResultArrayList = new ArrayList<EventModel>();

		searchResultListView.setLayoutManager(new LinearLayoutManager(this));
		searchResultListView.setNestedScrollingEnabled(false);
		searchResultViewAdapter = new CompleteRecyclerViewAdapter();
		searchResultListView.setAdapter(searchResultViewAdapter);

		// Scroll paging starts once the last row is fully visible and the cursor is above 0 and not
		// yet asked for. It follows the same engine and type branches as the search button. The
		// cursor is 0 before any search and after an empty page, so no request is made then.
		searchResultListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// RecyclerView.NO_POSITION (-1) comes back when no row is fully visible. With an
				// empty list getItemCount()-1 is also -1, but the cursor is then 0, so nothing is
				// sent.
				int lastVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

				if( lastVisibleItemPosition == recyclerView.getAdapter().getItemCount()-1 ) {
					if( searchConditionLastLogId > 0 && searchConditionLastLogId != searchConditionPagedLogId ) {
						// The cursor is recorded before the request, so further scroll events for
						// the same cursor do nothing until a response moves it.
						searchConditionPagedLogId = searchConditionLastLogId;
						if( buttonEngineBuiltIn.isSelected() ) {
							requestBuiltInEvents(searchConditionLastLogId, callbackBuiltInSearch);
						} else {
							if( isSupportGenericEvent ) {
								requestAiBoxGenericEventsWithCondition();
							} else {
								requestAiBoxLegacyEventsWithCondition();
							}
						}
					}
				}
			}
		});

        SetNoTouchEvent(true);

		// Fills the summary labels from the default selection. _setEngineLabel also updates the
		// type and option labels.
		_setChannelLabel();
		_setEngineLabel();

		initDateTimeDisplay();

		// Hides the channel buttons the device does not have. With 4 or fewer channels, the rows
		// for 5 to 16 are hidden. With 5 to 8, buttons 9 to 12 and the row for 13 to 16 are
		// hidden. With 9 to 15, only the row for 13 to 16 is hidden. With 16 or more, everything
		// stays.
		if(ITX.infoDVRChannel <= 4) {
			channelGroupCh5ToCh8.setVisibility(View.GONE);
			channelGroupCh9ToCh12.setVisibility(View.GONE);
			channelGroupCh13ToCh16.setVisibility(View.GONE);
		} else if(ITX.infoDVRChannel <= 8) {
			buttonArrayChannel.get(9).setVisibility(View.GONE);
			buttonArrayChannel.get(10).setVisibility(View.GONE);
			buttonArrayChannel.get(11).setVisibility(View.GONE);
			buttonArrayChannel.get(12).setVisibility(View.GONE);
			channelGroupCh13ToCh16.setVisibility(View.GONE);
		} else if(ITX.infoDVRChannel < 16) {
			channelGroupCh13ToCh16.setVisibility(View.GONE);
		}

		// Called before _setAISupportTypeUI reads ITX.aiSupportType.
		ITX.getCpFromFirmwareVersion();
		_setAISupportTypeUI();

		// For this AI version, the server's search event list supplies the generic event option
		// buttons.
		if(ITX.supportAiVersion == 0.01) {
			Call<String> callSearchEventList = retrofitManager.fetch(conn.getFullURL(), conn.getUserId(), conn.getUserPw()).request("get_search.search.event.list");
			callSearchEventList.enqueue(new retrofit2.Callback<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					if( response.code() == 200 ) {
						HashMap<String, String> dataMap = StringResponseParser.Companion.parseStringBodyToMap(response.body());
						// Server tokens are swapped for readable labels here, and
						// _generateGenericEventSearchKeyword maps the same two labels back when a
						// search is sent.
						String[] eventList = dataMap.get("search_event_list").replace("DVA_INTRUSION_DETECTION", "Intrusion Detection")
								.replace("DVA_ILLEGAL_PARKING", "Illegal Parking")
								.split(",");
						String[] dvaEventList = dataMap.get("search_built_in_event").split(",");
						String[] legacyEventList = dataMap.get("search_legacy_event").replace("DVA_AI_DETECTION", "AI Detection").split(",");

						// One option button is made for each entry of the AI box event list.
						String[] aiBoxEventList = dataMap.get("search_ai_box_event").split(",");
						ArrayList<String> aiBoxEventArrayList = new ArrayList<>();
						aiBoxEventArrayList.addAll(Arrays.asList(aiBoxEventList));

						// Each row is a horizontal LinearLayout with weightSum 3, and each button
						// has weight 1 and width 0. Every button therefore takes a third of its
						// row, even in a shorter last row.
						LinearLayout.LayoutParams layoutParamsRow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
						layoutParamsRow.weight = 1;
						LinearLayout.LayoutParams layoutParamsColumn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

						int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
						layoutParamsColumn.setMargins(margin, 0, margin, 0);

						if( aiBoxEventArrayList.size() > 0 ) {
							buttonAiBoxGenericEventOptionAll.setVisibility(View.VISIBLE);
							_turnOnButton(buttonAiBoxGenericEventOptionAll);
							_setClickAiOptionButton(buttonAiBoxGenericEventOptionAll);
						}

						LinearLayout aiBoxGenericEventContainer = (LinearLayout)findViewById(R.id.list_ai_search_generic_event_option_buttons);
						ArrayList<LinearLayout> rowArray = new ArrayList<>();
						for (int i=0; i<aiBoxEventArrayList.size(); i++) {
							// A new row starts at every third button, so 7 events give rows of 3,
							// 3 and 1.
							if( i % 3 == 0 ) {
								LinearLayout row = new LinearLayout(context);
								row.setLayoutParams(layoutParamsColumn);
								row.setWeightSum(3);
								rowArray.add(row);
							}

							Button button = _generateRoundButton(aiBoxEventArrayList.get(i));
							button.setLayoutParams(layoutParamsRow);
							_setClickAiOptionButton(button);
							buttonArrayAiBoxGenericEvent.add(button);
							// Each button goes into the newest row. The rows are added to the
							// container only after all of them are filled.
							rowArray.get(rowArray.size()-1).addView(button);
							_turnOnButton(button);
						}

						for(int i=0; i<rowArray.size(); i++) {
							aiBoxGenericEventContainer.addView(rowArray.get(i));
						}
					}
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					t.printStackTrace();
				}
			});
		}

		// Only support types 3 and 4 load the group lists. Type 2 hides the face and plate type
		// buttons, and type 5 hides them as well.
		if( ITX.aiSupportType == 3 || ITX.aiSupportType == 4 ) {
			retrofitManager.enqueueGetAiGroup(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), 0, new retrofit2.Callback<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					arrayListFaceRecognitionGroup.clear();

					Map<String, String> dataMap = StringResponseParser.Companion.parseStringBodyToMap(response.body());

					if( dataMap != null && dataMap.get("return_message").equals("WEBSVR_ERR_RET_SUCCESS") ) {
						// The server sends the list URL-encoded. After decoding, the two fixed
						// groups are put first and any copy of them in the server list is skipped,
						// so "A,Unassigned,B" becomes "Unregistered,Unassigned,A,B".
						faceRecognitionGroupFilter = URLDecoder.decode(dataMap.get("fr_group_list0"));
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(UNREGISTERED);
						// Every group starts checked, so the default face search covers all
						// groups.
						arrayListFaceRecognitionGroup.add(new FaceGroupData(UNREGISTERED, true));
						stringBuilder.append(",");
						stringBuilder.append(UNASSIGNED);
						arrayListFaceRecognitionGroup.add(new FaceGroupData(UNASSIGNED, true));

						if(faceRecognitionGroupFilter.length() > 0){
							String[] groupArray = faceRecognitionGroupFilter.split(",");
							for (String groupName : groupArray) {
								if ( ! groupName.equals(UNREGISTERED) && ! groupName.equals(UNASSIGNED)  ) {
									stringBuilder.append(",");
									stringBuilder.append(groupName);
									arrayListFaceRecognitionGroup.add(new FaceGroupData(groupName, true));
								}
							}
						}

						faceRecognitionGroupFilter = stringBuilder.toString();
						labelAiBoxFaceRecognitionGroupFilter.setText(faceRecognitionGroupFilter);
						Button licensePlateUnregisteredButton = (Button)findViewById(R.id.button_ai_box_license_plate_recognition_group_unregistered);
						_turnOnButton(licensePlateUnregisteredButton);
						_turnOnButton(buttonAiBoxLicensePlateRecognitionGroupAll);
						// Plate group buttons 2 to 9 take their names from lpr_group_list1 to
						// lpr_group_list8. The unregistered button is appended after them, so the
						// group list ends up holding nine buttons.
						for (int i=1; i<9; i++) {
							Button button = (Button)findViewById(context.getResources().getIdentifier("button_ai_box_license_plate_recognition_group_"+(i+1), "id", context.getPackageName()));
							button.setText(dataMap.get("lpr_group_list"+i));
							_turnOnButton(button);
							buttonArrayAiBoxGroupLicensePlateRecognition.add(button);
						}

						buttonArrayAiBoxGroupLicensePlateRecognition.add(licensePlateUnregisteredButton);
						// The plate group listeners are attached only here, because the plate
						// group array is empty until this response fills it.
						_setClickAiOptionButton(buttonAiBoxLicensePlateRecognitionGroupAll);
						_setClickAiOptionButtons(buttonArrayAiBoxGroupFaceRecognition);
						_setClickAiOptionButtons(buttonArrayAiBoxGroupLicensePlateRecognition);
					} else {
						// A 401 opens the permission alert through mHandler. Any other failure
						// only shows a toast.
						if( response != null && response.code() == 401) {
							mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
						} else {
							Toast.makeText(context, "Failed to load group list", Toast.LENGTH_LONG).show();
						}
					}

				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					t.printStackTrace();
				}
			});
		}
    }


	/**
	 * Recolors the custom filter texts to show whether they take part in the search, skipping the
	 * placeholder "none" label. It then refreshes the option summary, which lists ADDED FILTER
	 * while the box is checked.
	 */
	private void _setCustomFilterSelectChange() {
		checkBoxUseCustomFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int childCount = layoutAiBoxDetectorCustomFilterText.getChildCount();
				int color = ContextCompat.getColor(context, R.color.common_google_signin_btn_text_light_default);
				if( checkBoxUseCustomFilter.isChecked() ) {
					color = ContextCompat.getColor(context, R.color.common_google_signin_btn_text_dark_focused);
				}

				for (int i=0; i<childCount; i++) {
					TextView textView = (TextView)layoutAiBoxDetectorCustomFilterText.getChildAt(i);
					if( textView.getId() == R.id.label_ai_box_detector_custom_filter_none ) continue;
					textView.setTextColor(color);
				}

				_setOptionLabel();
			}
		});
	}


	/**
	 * Writes runs of consecutive selected channels as ranges. With 8 channels and channels 1, 2, 3
	 * and 5 on, the loop emits "1 - 3, " at channel 4 and "5, " at channel 6; the trailing ", " is
	 * then cut, giving "1 - 3, 5 CH". With no channel selected the label is just " CH".
	 */
	private void _setChannelLabel() {
		int count = 0;
		int startNum = 0;
		int lastNum = 0;
		
		String channelNumList = "";
		for (int i=1; i<=ITX.infoDVRChannel; i++) {
			if( buttonArrayChannel.get(i).isSelected() ) {
				if( count == 0 ) {
					startNum = i;
				}

				count++;
				lastNum = i;
			} else {
				if( count > 0 ) {
					if( startNum == lastNum ) {
						channelNumList+=lastNum + ", ";
					} else {
						channelNumList+=startNum + " - " + lastNum + ", ";
					}

					startNum = 0;
					lastNum = 0;
					count = 0;
				}
			}
		}

		// Closes a run that reaches the last channel, since the loop has no later unselected
		// channel to close it.
		if( count > 0 ) {
			if( startNum == lastNum ) {
				channelNumList+=lastNum + ", ";
			} else {
				channelNumList+=startNum + " - " + lastNum + ", ";
			}
		}

		// Removes the final ", ". The length check skips this when no channel was written.
		if( channelNumList.length() > 1 ) {
			channelNumList = channelNumList.substring(0, channelNumList.length()-2);
		}

		channelNumList += " CH";
		labelSelectedChannel.setText(channelNumList);

		// The all button follows the individual buttons: it is on only when every channel up to
		// the device count is on.
		count = 0;
		for (int i=1; i<=ITX.infoDVRChannel; i++) {
			if( buttonArrayChannel.get(i).isSelected() ) {
				count++;
			}
		}

		if( count == ITX.infoDVRChannel ) {
			_turnOnButton(buttonArrayChannel.get(0));
		} else {
			_turnOffButton(buttonArrayChannel.get(0));
		}
	}

	/**
	 * Ends by calling _setOptionLabel, so a type change also refreshes the option summary.
	 */
	private void _setTypeLabel() {
		if( buttonEngineBuiltIn.isSelected() ) {
			if( buttonBuiltInTypeIllegal.isSelected() ) {
				labelSelectedType.setText(getString(R.string.ai_type_illegal_parking));
			} else {
				labelSelectedType.setText(R.string.ai_type_instruction_detection);
			}
		} else {
			if( buttonAiBoxTypeDetector.isSelected() ) {
				labelSelectedType.setText(R.string.ai_type_detector);
			} else if ( buttonAiBoxTypeFaceRecognition.isSelected() ) {
				labelSelectedType.setText(R.string.ai_type_face_recognition);
			} else if ( buttonAiBoxTypeLicensePlateRecognition.isSelected() ) {
				labelSelectedType.setText(R.string.ai_type_license_plate_recognition);
			} else if ( buttonAiBoxTypeGenericEvent.isSelected() ) {
				labelSelectedType.setText(R.string.ai_type_generic_event);
			}
		}

		_setOptionLabel();
	}

	/**
	 * _setEngineLabel calls _setTypeLabel, which calls _setOptionLabel, so calling this one
	 * refreshes all three labels.
	 */
	private void _setEngineLabel() {
		if( buttonEngineBuiltIn.isSelected() ) {
			labelSelectedEngine.setText(R.string.ai_engine_built_in);
		} else {
			if (getApplicationInfo().processName.contains("videcon")) {
				labelSelectedEngine.setText(getString(R.string.ai_engine_dlva_box_and_camera));
			} else {
				labelSelectedEngine.setText(getString(R.string.ai_engine_ai_box_and_camera));
			}
		}
		_setTypeLabel();
	}

	/**
	 * Builds the option summary from the selected option buttons joined with "/". For built-in
	 * detection with human on, vehicle-all off and only bus and car on, it gives the human string,
	 * a slash, the bus button text, a slash and the car button text.
	 */
	private void _setOptionLabel() {
		String optionName = "";
		if( buttonEngineBuiltIn.isSelected() ) {
			if( buttonBuiltInTypeDetection.isSelected() ) {
				String optionHuman = "";
				String optionVehicle = "";
				String optionAnimal = "";

				if( buttonBuiltInHumanAll.isSelected() ) {
					optionHuman = getString(R.string.ai_option_human_detection);
				}

				if( buttonBuiltInVehicleAll.isSelected() ) {
					optionVehicle = getString(R.string.ai_option_vehicle_detection);
				} else {
					for (int i=0; i<buttonArrayBuiltInVehicle.size(); i++) {
						if( buttonArrayBuiltInVehicle.get(i).isSelected() ) {
							optionVehicle = _appendDelimiterToString(optionVehicle);
							optionVehicle+= buttonArrayBuiltInVehicle.get(i).getText();
						}
					}
				}

				if( buttonBuiltInAnimalAll.isSelected() )  {
					optionAnimal += getString(R.string.ai_option_animal_detection);
				}

				// A slash goes after the human part only when a vehicle part follows, and after
				// that only when an animal part follows, so no "/" is left hanging at either end.
				optionName = optionHuman;
				if( optionVehicle.length() > 0 ) {
					optionName = _appendDelimiterToString(optionHuman);
				}
				optionName += optionVehicle;

				if( optionAnimal.length() > 0 ) {
					optionName = _appendDelimiterToString(optionName);
				}
				optionName += optionAnimal;
			} else {
				for (int i=0; i<buttonArrayBuiltInIllegal.size(); i++) {
					if( buttonArrayBuiltInIllegal.get(i).isSelected() ) {
						optionName = _appendDelimiterToString(optionName);
						optionName += buttonArrayBuiltInIllegal.get(i).getText();
					}
				}
			}
		} else {
			if( buttonAiBoxTypeDetector.isSelected() ) {
				// When the all button is on, one string summarizes the whole event group instead
				// of listing each event.
				if( buttonAiBoxDetectorEventAll.isSelected() ) {
					optionName = getString(R.string.ai_option_event_all);
				} else {
					for (int i=0; i<buttonArrayAiBoxDetectorEvent.size(); i++) {
						if( buttonArrayAiBoxDetectorEvent.get(i).isSelected() ) {
							optionName = _appendDelimiterToString(optionName);
							optionName += buttonArrayAiBoxDetectorEvent.get(i).getText();
						}
					}
				}

				if( buttonAiBoxDetectorObjectAll.isSelected() ) {
					optionName = _appendDelimiterToString(optionName);
					optionName += getString(R.string.ai_option_object_all);
				} else {
					for (int i=0; i<buttonArrayAiBoxDetectorObject.size(); i++) {
						if( buttonArrayAiBoxDetectorObject.get(i).isSelected() ) {
							optionName = _appendDelimiterToString(optionName);
							optionName += buttonArrayAiBoxDetectorObject.get(i).getText();
						}
					}
				}

				// A checked custom filter appears as a fixed marker, not as its names.
				if( checkBoxUseCustomFilter.isChecked() ) {
					optionName = _appendDelimiterToString(optionName);
					optionName += "ADDED FILTER";
				}
			} else if ( buttonAiBoxTypeFaceRecognition.isSelected() ) {

			} else if ( buttonAiBoxTypeLicensePlateRecognition.isSelected() ) {
				// For plate recognition, the all button's text stands for the whole group list
				// while it is on.
				Button allButton = null;
				ArrayList<Button> buttonArray = null;
				if( buttonAiBoxTypeLicensePlateRecognition.isSelected() ) {
					allButton = buttonAiBoxLicensePlateRecognitionGroupAll;
					buttonArray = buttonArrayAiBoxGroupLicensePlateRecognition;
				}

				if( allButton != null ) {
					if( allButton.isSelected() ) {
						optionName += allButton.getText();
					} else {
						for (int i=0; i<buttonArray.size(); i++) {
							if( buttonArray.get(i).isSelected() ) {
								optionName = _appendDelimiterToString(optionName);
								optionName += buttonArray.get(i).getText();
							}
						}
					}
				}
			} else if ( buttonAiBoxTypeGenericEvent.isSelected() ) {

			}
		}

		labelSelectedOption.setText(optionName);
	}

	/**
	 * Turns allButton on when every member of its group is selected and off otherwise. An empty
	 * group, such as the plate groups before their list arrives, counts as all selected. Buttons
	 * outside the six known groups are left unchanged.
	 */
	private void _checkAllOptionSelected(Button allButton) {
		ArrayList<Button> buttonArray = null;
		if( allButton.getId() == buttonBuiltInVehicleAll.getId() ) {
			buttonArray = buttonArrayBuiltInVehicle;
		} else if( allButton.getId() == buttonBuiltInIllegalAll.getId() ) {
			buttonArray = buttonArrayBuiltInIllegal;
		} else if( allButton.getId() == buttonAiBoxDetectorEventAll.getId() ) {
			buttonArray = buttonArrayAiBoxDetectorEvent;
		} else if( allButton.getId() == buttonAiBoxDetectorObjectAll.getId() ) {
			buttonArray = buttonArrayAiBoxDetectorObject;
		} else if( allButton.getId() == buttonAiBoxLicensePlateRecognitionGroupAll.getId() ) {
			buttonArray = buttonArrayAiBoxGroupLicensePlateRecognition;
		} else if( allButton.getId() == buttonAiBoxGenericEventOptionAll.getId() ) {
			buttonArray = buttonArrayAiBoxGenericEvent;
		}

		if( buttonArray != null ) {
			boolean isAllChecked = true;
			for (int i=0; i<buttonArray.size(); i++) {
				if( ! buttonArray.get(i).isSelected() ) {
					isAllChecked = false;
				}
			}

			if( isAllChecked ) {
				_turnOnButton(allButton);
			} else {
				_turnOffButton(allButton);
			}
		}
	}
	
	/**
	 * Adds "/" only to non-empty text, so "" stays "" and "A" becomes "A/".
	 */
	private String _appendDelimiterToString(String str) {
		if( str.length() > 0 ) {
			return str+"/";
		}
		
		return str;
	}
	
	/**
	 * Each click toggles one channel. A click on the all button (index 0) sets every channel to
	 * the all button's new state. _setChannelLabel then recomputes the all button from the
	 * individual channels.
	 */
	void _setChannelClickEventListener(final Button paramChannelButton) {
		for (int i=0; i<buttonArrayChannel.size(); i++) {
			paramChannelButton.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					if( paramChannelButton.isSelected() ) {
						_turnOffButton(paramChannelButton);
						if( buttonArrayChannel.get(0).getId() == paramChannelButton.getId() ) {
							_turnOffButtons(buttonArrayChannel);
						}
					} else {
						_turnOnButton(paramChannelButton);
						if( buttonArrayChannel.get(0).getId() == paramChannelButton.getId() ) {
							_turnOnButtons(buttonArrayChannel);
						}
					}
					_setChannelLabel();
	            }
	        });
		}
	}

	/**
	 * Shared toggle for every option button. An all button also switches its whole group.
	 * Afterwards the all buttons of the current engine and type are recomputed, so turning one
	 * member off turns its all button off, and turning the last member back on turns it on again.
	 */
	void _setClickAiOptionButton (final Button paramAiTypeButton) {
		paramAiTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only all buttons map to a group. For a member button buttonArray stays null, so
				// only that one button toggles.
				ArrayList<Button> buttonArray = null;
				if( paramAiTypeButton.getId() == buttonBuiltInVehicleAll.getId() ) {
					buttonArray = buttonArrayBuiltInVehicle;
				} else if( paramAiTypeButton.getId() == buttonBuiltInIllegalAll.getId() ) {
					buttonArray = buttonArrayBuiltInIllegal;
				} else if( paramAiTypeButton.getId() == buttonAiBoxDetectorEventAll.getId() ) {
					buttonArray = buttonArrayAiBoxDetectorEvent;
				} else if( paramAiTypeButton.getId() == buttonAiBoxDetectorObjectAll.getId() ) {
					buttonArray = buttonArrayAiBoxDetectorObject;
				} else if( paramAiTypeButton.getId() == buttonAiBoxLicensePlateRecognitionGroupAll.getId() ) {
					buttonArray = buttonArrayAiBoxGroupLicensePlateRecognition;
				} else if( paramAiTypeButton.getId() == buttonAiBoxGenericEventOptionAll.getId() ) {
					buttonArray = buttonArrayAiBoxGenericEvent;
				}

				if( paramAiTypeButton.isSelected() ) {
					_turnOffButton(paramAiTypeButton);
					if( buttonArray != null ) {
						_turnOffButtons(buttonArray);
					}
				} else {
					_turnOnButton(paramAiTypeButton);
					if( buttonArray != null ) {
						_turnOnButtons(buttonArray);
					}
				}

				// Only the groups shown for the selected engine and type are rechecked. Example:
				// vehicle-all on and a click on bus turns bus off, then _checkAllOptionSelected
				// sees bus off and turns vehicle-all off.
				if( buttonEngineBuiltIn.isSelected() ) {
					if ( buttonBuiltInTypeDetection.isSelected() ) {
						_checkAllOptionSelected(buttonBuiltInVehicleAll);
					} else {
						_checkAllOptionSelected(buttonBuiltInIllegalAll);
					}
				} else {
					if( buttonAiBoxTypeDetector.isSelected() ) {
						_checkAllOptionSelected(buttonAiBoxDetectorEventAll);
						_checkAllOptionSelected(buttonAiBoxDetectorObjectAll);
					} else if ( buttonAiBoxTypeLicensePlateRecognition.isSelected() ) {
						_checkAllOptionSelected(buttonAiBoxLicensePlateRecognitionGroupAll);
					} else if ( buttonAiBoxTypeGenericEvent.isSelected() ) {
						_checkAllOptionSelected(buttonAiBoxGenericEventOptionAll);
					}
				}

				_setOptionLabel();
			}
		});
	}
	
	void _setClickAiOptionButtons(ArrayList<Button> arrayAiTypeButton) {
		for (int i=0; i<arrayAiTypeButton.size(); i++) {
			_setClickAiOptionButton(arrayAiTypeButton.get(i));
		}
	}

	/**
	 * Makes a generic event option button with the round background, already turned on.
	 */
	private Button _generateRoundButton(String buttonName) {
		Button button = new Button(context);
		button.setText(buttonName);
		button.setBackgroundResource(R.drawable.round_button1);
		_turnOnButton(button);
		return button;
	}

	/**
	 * Always holds sixteen entries, check_ch0 to check_ch15, for channels 1 to 16, each "1" or
	 * "0", whatever the device's channel count.
	 */
	private Map<String, String> _generateChannelMap() {
		Map<String, String> channelMap = new HashMap<>();

		for (int i=1; i<17; i++) {
			int isChannelSelect = buttonArrayChannel.get(i).isSelected() ? 1 : 0;
			channelMap.put("check_ch"+(i-1), Integer.toString(isChannelSelect));
		}
		return channelMap;
	}

	/**
	 * Holds one character per device channel, channel 1 first. With 4 channels and channels 1 and
	 * 3 on, the mask is "1010".
	 */
	private String _generateChannelMask() {
		String channelMask = "";

		for (int i=1; i<=ITX.infoDVRChannel; i++) {
			if( buttonArrayChannel.get(i).isSelected() ) {
				channelMask += "1";
			} else {
				channelMask += "0";
			}
		}

		return channelMask;
	}

	/**
	 * ORs one bit per selected event button. Forward and intrusion together give 0x00000001 |
	 * 0x00100000 = 1048577, and no selection gives 0.
	 */
	private int _generateAiDetectorEventBitmask() {
		int eventBitmask = 0;
		if( buttonAiBoxDetectorEventForward.isSelected() ) {
			eventBitmask = eventBitmask | IVCA_ET_DIR_POS;
		}

		if( buttonAiBoxDetectorEventReverse.isSelected() ) {
			eventBitmask = eventBitmask | IVCA_ET_DIR_NEG;
		}

		if( buttonAiBoxDetectorEventStopped.isSelected() ) {
			eventBitmask = eventBitmask | IVCA_ET_STOPPED;
		}

		if( buttonAiBoxDetectorEventRemoved.isSelected() ) {
			eventBitmask = eventBitmask | IVCA_ET_REMOVED;
		}

		if( buttonAiBoxDetectorEventLoitering.isSelected() ) {
			eventBitmask = eventBitmask | IVCA_ET_LOITERED;
		}

		if( buttonAiBoxDetectorEventIntrusion.isSelected() ) {
			eventBitmask = eventBitmask | IVCA_ET_INTRUSION;
		}

		return eventBitmask;
	}

	/**
	 * Each part is prefixed with a comma, and the first comma is dropped at the end. Human and
	 * bike with the custom filter "dog,cat" checked give "person,bike,dog,cat"; nothing selected
	 * gives "".
	 */
	private String _generateAiDetectorObjectString() {
		StringBuilder objectString = new StringBuilder();
		if( buttonAiBoxDetectorObjectHuman.isSelected() ) {
			objectString.append(",");
			objectString.append("person");
		}

		if( buttonAiBoxDetectorObjectCar.isSelected() ) {
			objectString.append(",");
			objectString.append("car");
		}

		if( buttonAiBoxDetectorObjectBike.isSelected() ) {
			objectString.append(",");
			objectString.append("bike");
		}

		if( checkBoxUseCustomFilter.isChecked() && ! customFilterDetector.equals("") ) {
			objectString.append(",");
			objectString.append(customFilterDetector);
		}

		if( objectString.toString().length() == 0 ) return objectString.toString();

		return objectString.toString().substring(1);
	}

	/**
	 * Calendar.MONTH is zero-based, so January is sent as "0". The hour is on a 0 to 23 clock.
	 */
	private Map<String, String> _generateStartTime() {
		Map<String, String> startTimeMap = new HashMap<>();

		startTimeMap.put("fromyear", Integer.toString(startTime.get(Calendar.YEAR)));
		startTimeMap.put("frommonth", Integer.toString(startTime.get(Calendar.MONTH)));
		startTimeMap.put("fromday", Integer.toString(startTime.get(Calendar.DAY_OF_MONTH)));
		startTimeMap.put("fromhour", Integer.toString(startTime.get(Calendar.HOUR_OF_DAY)));
		startTimeMap.put("fromminute", Integer.toString(startTime.get(Calendar.MINUTE)));
		startTimeMap.put("fromsecond", Integer.toString(startTime.get(Calendar.SECOND)));

		return startTimeMap;
	}


	/**
	 * Same fields as _generateStartTime under "to" keys, read from endTime, with the month also
	 * zero-based.
	 */
	private Map<String, String> _generateEndTime() {
		Map<String, String> endTimeMap = new HashMap<>();

		endTimeMap.put("toyear", Integer.toString(endTime.get(Calendar.YEAR)));
		endTimeMap.put("tomonth", Integer.toString(endTime.get(Calendar.MONTH)));
		endTimeMap.put("today", Integer.toString(endTime.get(Calendar.DAY_OF_MONTH)));
		endTimeMap.put("tohour", Integer.toString(endTime.get(Calendar.HOUR_OF_DAY)));
		endTimeMap.put("tominute", Integer.toString(endTime.get(Calendar.MINUTE)));
		endTimeMap.put("tosecond", Integer.toString(endTime.get(Calendar.SECOND)));

		return endTimeMap;
	}

	/**
	 * Always starts with DVA_AI_DETECTION and then adds each selected button, turning the two
	 * labels made in onCreate back into their server tokens. With "Intrusion Detection" and a
	 * button "X" selected, the result is "DVA_AI_DETECTION,DVA_INTRUSION_DETECTION,X".
	 */
	private String _generateGenericEventSearchKeyword() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("DVA_AI_DETECTION");

		for(int i=0; i<buttonArrayAiBoxGenericEvent.size(); i++) {
			if( buttonArrayAiBoxGenericEvent.get(i).isSelected() ) {
				stringBuilder.append(",");
				CharSequence text = buttonArrayAiBoxGenericEvent.get(i).getText();

				if( text.equals("Intrusion Detection") ) {
					stringBuilder.append("DVA_INTRUSION_DETECTION");
				} else if( text.equals("Illegal Parking") ) {
					stringBuilder.append("DVA_ILLEGAL_PARKING");
				} else {
					stringBuilder.append(text);
				}
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Puts the channel flags, time fields, event mask, object string and paging cursor into one
	 * JSON object, with direction "0" and a page size of "20". The keys are copied in the
	 * HashMap's iteration order.
	 */
	private JSONObject _generateAiDetectorParam() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		Map<String, String> channelMap = _generateChannelMap();
		Map<String, String> startTimeMap = _generateStartTime();
		Map<String, String> endTimeMap = _generateEndTime();

		Iterator<String> channelIterator = channelMap.keySet().iterator();
		Iterator<String> startTimeIterator = startTimeMap.keySet().iterator();
		Iterator<String> endTimeIterator = endTimeMap.keySet().iterator();

		String tempKey = "";
		while( channelIterator.hasNext() ) {
			tempKey = channelIterator.next();
			jsonObject.put(tempKey, channelMap.get(tempKey));
		}

		while( startTimeIterator.hasNext() ) {
			tempKey = startTimeIterator.next();
			jsonObject.put(tempKey, startTimeMap.get(tempKey));
		}

		while( endTimeIterator.hasNext() ) {
			tempKey = endTimeIterator.next();
			jsonObject.put(tempKey, endTimeMap.get(tempKey));
		}

		jsonObject.put("event_type_mask", Integer.toString(_generateAiDetectorEventBitmask()));
		jsonObject.put("search_str", _generateAiDetectorObjectString());
		jsonObject.put("engine", "0");
		jsonObject.put("type", "0");

		jsonObject.put("log_id", searchConditionLastLogId);
		jsonObject.put("log_id_overflow", searchConditionLastLogIdOverflow);

		jsonObject.put("direction", "0");
		jsonObject.put("count", "20");

		return jsonObject;
	}

	/**
	 * Reads data.ai_search.result_count and then the results stored under the keys "0", "1" and so
	 * on. Each box holds four coordinates under "0" to "3". A missing key throws a JSONException,
	 * which ends the whole conversion.
	 */
	private ArrayList<EventModel> _convertAiDetectorJsonToEventModelList(JSONObject jsonObject) throws JSONException {
    	ArrayList<EventModel> eventList = new ArrayList<>();

		JSONObject aiSearchJsonObject = jsonObject.getJSONObject("data").getJSONObject("ai_search");

    	int resultCount = aiSearchJsonObject.getInt("result_count");

    	for (int i=0; i<resultCount; i++) {
			JSONObject resultObject = aiSearchJsonObject.getJSONObject(Integer.toString(i));
			JSONObject boxData = resultObject.getJSONObject("box");
			EventModel eventModel = new EventModel(
					resultObject.getString("topic"),
					resultObject.getInt("ch"),
					resultObject.getInt("log_id"),
					resultObject.getInt("log_id_overflow"),
					0,
					0,
					resultObject.getDouble("confidence"),
					boxData.getDouble("0"),
					boxData.getDouble("1"),
					boxData.getDouble("2"),
					boxData.getDouble("3"),
					resultObject.getLong("timestamp"),
					resultObject.getLong("timestampl")
			);
			eventList.add(eventModel);
		}

		return eventList;
	}


	/**
	 * Joins the texts of the selected plate group buttons, the unregistered button included, with
	 * commas and drops the last comma. Buttons A and B give "A,B", and no selection gives "".
	 */
	private String _getLicensePlateGroupList() {
		Button button = null;
		String groupAllowList = "";

		for (int i=0; i<buttonArrayAiBoxGroupLicensePlateRecognition.size(); i++) {
			button = buttonArrayAiBoxGroupLicensePlateRecognition.get(i);
			if( button.isSelected() ) {
				groupAllowList += button.getText()+",";
			}
		}

		if(groupAllowList.length() > 0) groupAllowList = groupAllowList.substring(0, groupAllowList.length()-1);

		return groupAllowList;
	}

	/**
	 * Turns one generic log page into rows. Each encode_data<i> value gets its URL-encoded "=" and
	 * "+" restored and is then Base64-decoded into JSON by ByteUtils.convertBase64ToJSONObject.
	 */
	private ArrayList<EventModel> _convertAiGenericEventsResponseMapToEventModelList(Map<String , String> dataMap) throws IllegalArgumentException {
    	ArrayList<EventModel> eventList = new ArrayList<>();

    	int eventCount = Integer.parseInt(dataMap.get("log_count"));
		if( dataMap == null ) return eventList;

		for (int i=0; i<eventCount; i++) {
			// A row with bad JSON is logged and skipped, and the rest of the page is still
			// converted. A bad number in the log<i>_ keys is not caught here and leaves the
			// method.
			try {
				JSONObject eventData = ByteUtils.convertBase64ToJSONObject(dataMap.get("encode_data" + i).replaceAll("%3d", "=").replaceAll("%2b", "+"));
				String textLabel = "";
				String caption = "";
				int channel = 0;
				long logId = 0;
				long timestampSec = 0;

				String topic = eventData.getString("topic");
				// Intrusion and illegal parking events take their channel from "source" and their
				// label from the first annotation's class, and get log id 0. Other events read
				// their channel and id from the log<i>_ keys and their text from generic_info.
				if( topic != null && (topic.contains("IntrusionDetection") || topic.contains("IllegalParking")) ) {
					JSONObject annotations = eventData.getJSONObject("metadata").getJSONArray("annotations").getJSONObject(0);
					channel = eventData.getInt("source");
					logId = 0L;
					textLabel = annotations.getString("class");
					timestampSec = eventData.getLong("timestamp");
				} else {
					JSONObject generic_info = eventData.getJSONObject("eventdata").getJSONObject("generic_info");
					channel = Integer.parseInt(dataMap.get("log" + i + "_ch"));
					logId = Long.parseLong(dataMap.get("log" + i + "_id"));
					caption = generic_info.getString("caption");
					textLabel = generic_info.getString("title");
					topic = generic_info.getString("description");
					timestampSec = eventData.getLong("timestamp");
				}

				// The label is caption, topic and title joined by "/", with empty parts skipped.
				// Caption "", topic "Door" and title "Open" give "Door/Open".
				StringBuilder stringBuilder = new StringBuilder();
				if( ! caption.isEmpty() ) {
					stringBuilder.append(caption);
					stringBuilder.append("/");
				}
				if( ! topic.isEmpty() ) {
					stringBuilder.append(topic);
					stringBuilder.append("/");
				}
				stringBuilder.append(textLabel);


				EventModel eventModel = new EventModel(
						stringBuilder.toString(),
						channel,
						logId,
						0L,
						0,
						0,
						0.0,
						0.0,
						0.0,
						0.0,
						0.0,
						timestampSec,
						0L
				);
				eventList.add(eventModel);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return eventList;
	}

	/**
	 * Turns one legacy AI box page into rows. The first annotation's class picks the row type: 2
	 * for a face, 3 for a plate, and 1 for any other detected object.
	 */
	private ArrayList<EventModel> _convertAiLegacyEventsResponseMapToEventModelList(Map<String, String> dataMap) throws UnsupportedEncodingException, IllegalArgumentException,
			JSONException {
    	ArrayList<EventModel> eventList = new ArrayList<>();
    	int eventCount = Integer.parseInt(dataMap.get("log_count"));
		if( dataMap == null ) return eventList;

		for (int i=0; i<eventCount; i++) {

			try {
				int eventType = 0;
				JSONObject eventData = ByteUtils.convertBase64ToJSONObject(dataMap.get("encode_data" + i).replaceAll("%3d", "=").replaceAll("%2b", "+"));
				JSONObject annotations = eventData.getJSONObject("metadata").getJSONArray("annotations").getJSONObject(0);
				JSONArray bbox = annotations.getJSONArray("bbox");
				Double searchScore = annotations.getDouble("score");

				double x1 = 0D;
				double y1 = 0D;
				double x2 = 0D;
				double y2 = 0D;
				int channel = 0;
				String topic = "";
				long logId = 0;
				long timeStamp = 0;
				Double confidence = 0D;

				String innerTag = "[";
				String detectObject = annotations.getString("class");
				String textTitle = "";
				// A face row shows the system id in brackets on the first line and name/age/gender
				// on the second, and uses search_score as its confidence. An empty name is shown
				// as UNREGISTERED.
				if( detectObject.equals("face") || detectObject.equals("faceon") ) {
					eventType = 2;
					JSONObject face = annotations.getJSONObject("face");
					JSONObject attribute = face.getJSONObject("attribute");
					StringBuilder stringBuilder = new StringBuilder();

					String name = face.getString("name");
					searchScore = annotations.getDouble("search_score");
					if( name.isEmpty() ) name = "UNREGISTERED";

					textTitle = stringBuilder.append("[").append(ITX.getSystemID()).append("]").append("\n").append(name).append("/").append(attribute.getInt("age")).append("/").append(attribute.getString("gender")).toString();
				} else if ( detectObject.equals("lp") ) {
					eventType = 3;
					textTitle = annotations.getString("lp_text");
				} else {
					// A detector row shows the rule as a bracketed tag above the object class. A
					// line-crossing topic with direction "Right" and class "person" gives
					// "[REVERSE]" and "person" on two lines. A field topic with is_inside other
					// than 1, or any unlisted topic, leaves the tag as "[]".
					eventType = 1;
					topic = eventData.getString("topic");
					if( topic.equals("RuleEngine/LineDetector/Crossed") ) {
						// Any direction other than "Left" counts as reverse.
						innerTag += annotations.getString("direction").equals("Left") ? "FORWARD" : "REVERSE";
					} else if ( topic.equals("RuleEngine/FieldDetector/ObjectsInside") ) {
						if( annotations.getInt("is_inside") == 1 ) {
							innerTag += "INTRUSION";
						}
					} else if ( topic.equals("RuleEngine/LoiteringDetector/ObjectIsRemoved") ) {
						innerTag += "REMOVED";
					} else if ( topic.equals("RuleEngine/LoiteringDetector/ObjectIsStopped") ) {
						innerTag += "STOPPED";
					} else if ( topic.equals("RuleEngine/LoiteringDetector/ObjectIsLoitering") ) {
						innerTag += "LOITERING";
					}


					innerTag += "]";
					textTitle = innerTag + "\n" + detectObject;
				}

				channel = Integer.parseInt(dataMap.get("log" + i + "_ch"));
				logId = Long.parseLong(dataMap.get("log" + i + "_id"));
				confidence = searchScore;



				x1 = bbox.getDouble(0);
				y1 = bbox.getDouble(1);
				x2 = bbox.getDouble(2);
				y2 = bbox.getDouble(3);

				// The timestamp string is parsed as a double and cut to whole seconds, so "12.75"
				// becomes 12.
				timeStamp = (long)Double.parseDouble(eventData.getString("timestamp"));

				EventModel eventModel = new EventModel(
						textTitle,
						channel,
						logId,
						0,
						0,
						0,
						confidence.doubleValue(),
						x1,
						y1,
						x2,
						y2,
						timeStamp,
						0
				);

				eventModel.setType(eventType);

				eventList.add(eventModel);

			} catch (Exception e) {
				// Any failure on one item, whether JSON or number parsing, skips only that item
				// after logging its index and raw data.
				Log.e("License Plate", "Exception index : " + i);
				Log.e("License Plate", dataMap.get("encode_data" + i));
			}

		}

		return eventList;
	}

    /**
     * Shows the type buttons for the selected engine and flips the arrow up. With generic event
     * support the AI box engine has a single type, so its type row is hidden instead, and choosing
     * built-in shows the row again.
     */
    private void _expandTypePanel() {
		expandImageType.setBackgroundResource(R.drawable.ic_expand_less_black_24dp);

		if( buttonEngineBuiltIn.isSelected() ) {
			expandContentTypeAiBox.setVisibility(View.GONE);
			expandContentTypeBuiltIn.setVisibility(View.VISIBLE);
			if( isSupportGenericEvent ) {
				expandTitleType.setVisibility(View.VISIBLE);
			}
		} else {
			if( ! isSupportGenericEvent ) {
				expandContentTypeAiBox.setVisibility(View.VISIBLE);
			} else {
				expandTitleType.setVisibility(View.GONE);
			}
			expandContentTypeBuiltIn.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides both type panels but keeps the title row.
	 */
	private void _shrinkTypePanel() {
		expandImageType.setBackgroundResource(R.drawable.ic_expand_more_black_24dp);
		expandContentTypeAiBox.setVisibility(View.GONE);
		expandContentTypeBuiltIn.setVisibility(View.GONE);
	}

    /**
     * Collapses when either type panel is showing; otherwise expands the panel for the current
     * engine.
     */
    private void _toggleTypePanel() {
    	if( _isVisibleView(expandContentTypeBuiltIn) || _isVisibleView(expandContentTypeAiBox) ) {
			_shrinkTypePanel();
		} else {
			_expandTypePanel();
		}
	}

	/**
	 * Hides all six option panels first and then shows only the one for the selected engine and
	 * type, so switching type never leaves two option panels open.
	 */
	private void _expandOptionPanel() {
    	buttonExpandOption.setBackgroundResource(R.drawable.ic_expand_less_black_24dp);
		expandContentBuiltInOptionIllegal.setVisibility(View.GONE);
		expandContentBuiltInOptionDetection.setVisibility(View.GONE);
		expandContentAiBoxOptionDetector.setVisibility(View.GONE);
		expandContentAiBoxOptionFaceRecognition.setVisibility(View.GONE);
		expandContentAiBoxOptionLicensePlateRecognition.setVisibility(View.GONE);
		expandContentAiBoxOptionGenericEvent.setVisibility(View.GONE);

		if( buttonEngineBuiltIn.isSelected() ) {
			if ( buttonBuiltInTypeDetection.isSelected() ) {
				expandContentBuiltInOptionDetection.setVisibility(View.VISIBLE);
			} else {
				expandContentBuiltInOptionIllegal.setVisibility(View.VISIBLE);
			}
		} else {
			if( buttonAiBoxTypeDetector.isSelected() ) {
				expandContentAiBoxOptionDetector.setVisibility(View.VISIBLE);
				// Refreshes the custom filter label from customFilterDetector when the detector
				// panel opens.
				_showCustomFilter();
			} else if ( buttonAiBoxTypeFaceRecognition.isSelected() ) {
				expandContentAiBoxOptionFaceRecognition.setVisibility(View.VISIBLE);
			} else if ( buttonAiBoxTypeLicensePlateRecognition.isSelected() ) {
				expandContentAiBoxOptionLicensePlateRecognition.setVisibility(View.VISIBLE);
			} else if ( buttonAiBoxTypeGenericEvent.isSelected() ) {
				expandContentAiBoxOptionGenericEvent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void _shrinkOptionPanel() {
		buttonExpandOption.setBackgroundResource(R.drawable.ic_expand_more_black_24dp);
		expandContentBuiltInOptionDetection.setVisibility(View.GONE);
		expandContentBuiltInOptionIllegal.setVisibility(View.GONE);
		expandContentAiBoxOptionDetector.setVisibility(View.GONE);
		expandContentAiBoxOptionFaceRecognition.setVisibility(View.GONE);
		expandContentAiBoxOptionLicensePlateRecognition.setVisibility(View.GONE);
		expandContentAiBoxOptionGenericEvent.setVisibility(View.GONE);
	}

    private void _toggleOptionPanel() {
    	if( _isVisibleView(expandContentBuiltInOptionDetection)
				|| _isVisibleView(expandContentBuiltInOptionIllegal)
				|| _isVisibleView(expandContentAiBoxOptionDetector)
				|| _isVisibleView(expandContentAiBoxOptionFaceRecognition)
				|| _isVisibleView(expandContentAiBoxOptionLicensePlateRecognition)
				|| _isVisibleView(expandContentAiBoxOptionGenericEvent) ) {
			_shrinkOptionPanel();
		} else {
			_expandOptionPanel();
		}
	}

	/**
	 * Fits the engine and type buttons to ITX.aiSupportType. Type 1 is built-in only. Type 2
	 * selects AI box without the face and plate types. Type 3 shows both engines with AI box
	 * selected. Type 4 is AI box only. Type 5 turns on generic event support and leaves generic
	 * event as the only AI box type. Other values keep the onCreate defaults, and the labels are
	 * refreshed after any of these.
	 */
	private void _setAISupportTypeUI() {
    	if( ITX.aiSupportType == 1 ) {
			buttonEngineAiBox.setVisibility(View.GONE);
			_unSelectButton(buttonEngineAiBox);
			_selectButton(buttonEngineBuiltIn);
		} else if ( ITX.aiSupportType == 2 ) {
			buttonAiBoxTypeFaceRecognition.setVisibility(View.GONE);
			buttonAiBoxTypeLicensePlateRecognition.setVisibility(View.GONE);
			_unSelectButton(buttonEngineBuiltIn);
			_selectButton(buttonEngineAiBox);
		} else if ( ITX.aiSupportType == 3 ) {
			_unSelectButton(buttonEngineBuiltIn);
			_selectButton(buttonEngineAiBox);
		} else if ( ITX.aiSupportType == 4 ) {
			buttonEngineBuiltIn.setVisibility(View.GONE);
			_unSelectButton(buttonEngineBuiltIn);
			_selectButton(buttonEngineAiBox);
		} else if ( ITX.aiSupportType == 5 ) {
			isSupportGenericEvent = true;
			buttonAiBoxTypeDetector.setVisibility(View.GONE);
			buttonAiBoxTypeDetector.setSelected(false);
			buttonAiBoxTypeFaceRecognition.setVisibility(View.GONE);
			buttonAiBoxTypeFaceRecognition.setSelected(false);
			buttonAiBoxTypeLicensePlateRecognition.setVisibility(View.GONE);
			buttonAiBoxTypeLicensePlateRecognition.setSelected(false);
			buttonAiBoxTypeGenericEvent.setVisibility(View.VISIBLE);
			buttonAiBoxTypeGenericEvent.setSelected(true);
		}

		_setEngineLabel();
    	_setTypeLabel();
	}

	/**
	 * Binds the search, playback, date, time, panel, engine, type and filter controls. onCreate
	 * calls it once, after the option buttons exist.
	 */
	private void _setClickAiEvent() {
        buttonStartTime = (Button)findViewById(R.id.aievent_button_starttime);
        buttonSearch = (Button)findViewById(R.id.button_ai_search);

        // Stops the stream through onPause and then hands the selected event's time and channel to
        // PlaybackActivity.
        gotoPlaybackBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {

        		SearchByAiEventActivity.this.onPause();	// 스트림 종료
        		
        		Intent intent = new Intent();
        		intent.setClass(SearchByAiEventActivity.this, PlaybackActivity.class);
        		intent.putExtra("conn", conn); // 서버 주소, ID, PW
                intent.putExtra("selTime", selectTimestamp*1000L); //선택시간
                intent.putExtra("chId", selectChannel);
                intent.putExtra("back", PREV_STEP_AI_DETECT_ACTIVITY);
                intent.putExtra("instanceState", false);
                startActivity(intent);
                
         	}
        });
        
        buttonStartTime.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {

        	}
        });

        // A new search always restarts paging: the cursor is reset, the list is cleared and
        // redrawn empty, and one request is sent for the chosen engine and type. The built-in
        // branch ignores isSupportGenericEvent. The filter area is toggled afterwards, which hides
        // it and shows the results if it was open.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	_initSearchConditionLastLogId();
                searchResultArrayList.clear();
                searchResultViewAdapter.notifyDataSetChanged();
                if( buttonEngineBuiltIn.isSelected() ) {
                    requestBuiltInEventsWithCondition();
                } else if ( isSupportGenericEvent ) {
                    requestAiBoxGenericEventsWithCondition();
                } else {
                    requestAiBoxLegacyEventsWithCondition();
                }
				_toggleAiFilterContent();
            }
        });

        expandTitleFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toggleAiFilterContent();
			}
		});
        
        // Each date or time button opens its managed dialog. Activity creates a dialog once per id
        // and reuses it on later calls, so a picker reopens on the value last chosen in it.
        fromDatebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE1_DIALOG_ID);
			}
		});
        
        fromTimebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(TIME1_DIALOG_ID);
			}
		});
        
        toDatebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE2_DIALOG_ID);
			}
		});
        
        toTimebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(TIME2_DIALOG_ID);
			}
		});

        expandTitleCh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( _isVisibleView(expandContentCh) ) {
					expandContentCh.setVisibility(View.GONE);
					buttonExpandChannel.setBackgroundResource(R.drawable.ic_expand_more_black_24dp);
				} else {
					expandContentCh.setVisibility(View.VISIBLE);
					buttonExpandChannel.setBackgroundResource(R.drawable.ic_expand_less_black_24dp);
				}
			}
		});

		expandTitleEngine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( _isVisibleView(expandContentEngine) ) {
					expandContentEngine.setVisibility(View.GONE);
					buttonExpandEngine.setBackgroundResource(R.drawable.ic_expand_more_black_24dp);
				} else {
					expandContentEngine.setVisibility(View.VISIBLE);
					buttonExpandEngine.setBackgroundResource(R.drawable.ic_expand_less_black_24dp);
				}
			}
		});

        expandTitleType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toggleTypePanel();
			}
		});

        expandTitleOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toggleOptionPanel();
			}
		});

        // The two engine buttons work as a pair. A click on either one flips both, even when the
        // clicked one was already selected, and then refreshes the labels and opens the type and
        // option panels for the new engine.
        buttonEngineBuiltIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( buttonEngineBuiltIn.isSelected() ) {
					_unSelectButton(buttonEngineBuiltIn);
					_selectButton(buttonEngineAiBox);
				} else {
					_selectButton(buttonEngineBuiltIn);
					_unSelectButton(buttonEngineAiBox);
				}

				_setEngineLabel();
				_expandTypePanel();
				_expandOptionPanel();
			}
		});

		buttonEngineAiBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( buttonEngineAiBox.isSelected() ) {
					_unSelectButton(buttonEngineAiBox);
					_selectButton(buttonEngineBuiltIn);
				} else {
					_selectButton(buttonEngineAiBox);
					_unSelectButton(buttonEngineBuiltIn);
				}

				_setEngineLabel();
				_expandTypePanel();
				_expandOptionPanel();
			}
		});

		// The two built-in type buttons flip as a pair in the same way as the engine buttons, then
		// refresh the type label and the option panel.
		buttonBuiltInTypeDetection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( buttonBuiltInTypeDetection.isSelected() ) {
					_unSelectButton(buttonBuiltInTypeDetection);
					_selectButton(buttonBuiltInTypeIllegal);
				} else {
					_selectButton(buttonBuiltInTypeDetection);
					_unSelectButton(buttonBuiltInTypeIllegal);
				}

				_setTypeLabel();
				_expandOptionPanel();
			}
		});

		buttonBuiltInTypeIllegal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( buttonBuiltInTypeIllegal.isSelected() ) {
					_unSelectButton(buttonBuiltInTypeIllegal);
					_selectButton(buttonBuiltInTypeDetection);
				} else {
					_selectButton(buttonBuiltInTypeIllegal);
					_unSelectButton(buttonBuiltInTypeDetection);
				}

				_setTypeLabel();
				_expandOptionPanel();
			}
		});

        // The clicked AI box type is selected and the other types it names are cleared before the
        // label and the option panel are rebuilt.
        buttonAiBoxTypeDetector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_selectButton(buttonAiBoxTypeDetector);
				_unSelectButton(buttonAiBoxTypeGenericEvent);
				_unSelectButton(buttonAiBoxTypeFaceRecognition);
				_unSelectButton(buttonAiBoxTypeLicensePlateRecognition);

				expandContentAiBoxOptionDetector.setVisibility(View.VISIBLE);
				expandContentAiBoxOptionFaceRecognition.setVisibility(View.GONE);
				expandContentAiBoxOptionLicensePlateRecognition.setVisibility(View.GONE);

				_setTypeLabel();
				_expandOptionPanel();
			}
		});

        buttonAiBoxTypeGenericEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_selectButton(buttonAiBoxTypeGenericEvent);
				_unSelectButton(buttonAiBoxTypeDetector);
				_unSelectButton(buttonAiBoxTypeFaceRecognition);
				_unSelectButton(buttonAiBoxTypeLicensePlateRecognition);

				_setTypeLabel();
				_expandOptionPanel();
			}
		});

		buttonAiBoxTypeLicensePlateRecognition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_unSelectButton(buttonAiBoxTypeDetector);
				_unSelectButton(buttonAiBoxTypeFaceRecognition);
				_selectButton(buttonAiBoxTypeLicensePlateRecognition);

				expandContentAiBoxOptionDetector.setVisibility(View.GONE);
				expandContentAiBoxOptionFaceRecognition.setVisibility(View.GONE);
				expandContentAiBoxOptionLicensePlateRecognition.setVisibility(View.VISIBLE);

				_setTypeLabel();
				_expandOptionPanel();
			}
		});

        buttonAiBoxTypeFaceRecognition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_unSelectButton(buttonAiBoxTypeDetector);
				_selectButton(buttonAiBoxTypeFaceRecognition);
				_unSelectButton(buttonAiBoxTypeLicensePlateRecognition);

				expandContentAiBoxOptionDetector.setVisibility(View.GONE);
				expandContentAiBoxOptionFaceRecognition.setVisibility(View.VISIBLE);
				expandContentAiBoxOptionLicensePlateRecognition.setVisibility(View.GONE);

				_setTypeLabel();
				_expandOptionPanel();
			}
		});

		// Adds the typed name to customFilterDetector unless it is blank or already present,
		// ignoring case. With "dog,cat", typing "Dog" does nothing and typing "bird" gives
		// "dog,cat,bird". Splitting an empty filter yields one empty entry, which never matches a
		// non-blank name.
		buttonAddCustomFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String[] filterArray = customFilterDetector.split(",");
				String addingFilterName = editCustomFilter.getText().toString();

				if( addingFilterName.trim().length() <= 0 ) return;
				for (String filterName : filterArray) {
					if( addingFilterName.equalsIgnoreCase(filterName) ) return;
				}

				if( customFilterDetector.length() > 0 ) {
					customFilterDetector += ",";
				}
				customFilterDetector+=addingFilterName;

				editCustomFilter.setText("");
				labelCustomFilter.setText(customFilterDetector);
				labelAiBoxDetectorCustomFilterNone.setVisibility(View.GONE);
			}
		});

		// Copies the names into arrayListCustomFilter for the edit list. The length check stops an
		// empty filter from adding one empty name.
		buttonEditCustomFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				arrayListCustomFilter.clear();
				String[] filterArray = customFilterDetector.split(",");
				if( customFilterDetector.length() > 0 && filterArray.length > 0 ) {
					arrayListCustomFilter.addAll(Arrays.asList(filterArray));
				}
				expandContentAiFilterCustomFilter.setVisibility(View.VISIBLE);
				expandContentAiFilterBasic.setVisibility(View.GONE);
				customFilterListAdapter.notifyDataSetChanged();
			}
		});

		// Swaps the basic panel for the group list panel. The checked states live in
		// arrayListFaceRecognitionGroup.
		buttonAiBoxFaceRecognitionGroupList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				expandContentAiFilterGroupList.setVisibility(View.VISIBLE);
				expandContentAiFilterBasic.setVisibility(View.GONE);
				faceRecognitionGroupListAdapter.notifyDataSetChanged();
			}
		});

		// Rebuilds customFilterDetector from whatever the edit list now holds, then clears the
		// list so the next edit starts again from the string. An empty result brings back the
		// "none" label.
		buttonCloseCustomFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StringBuilder stringBuilder = new StringBuilder();
				for (String filterName : arrayListCustomFilter) {
					if( stringBuilder.length() > 0 ) stringBuilder.append(",");
					stringBuilder.append(filterName);
				}

				arrayListCustomFilter.clear();
				labelCustomFilter.setText(stringBuilder.toString());
				expandContentAiFilterCustomFilter.setVisibility(View.GONE);
				expandContentAiFilterBasic.setVisibility(View.VISIBLE);
				customFilterDetector = stringBuilder.toString();

				if( stringBuilder.toString().length() <= 0 ) labelAiBoxDetectorCustomFilterNone.setVisibility(View.VISIBLE);
			}
		});

		// Joins the checked groups, in list order, into faceRecognitionGroupFilter, which the face
		// search sends as its group parameter.
		buttonCloseFaceRecognitionGroupList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StringBuilder stringBuilder = new StringBuilder();
				for (FaceGroupData faceGroupData : arrayListFaceRecognitionGroup) {
					if( faceGroupData.getChecked() ) {
						if( stringBuilder.length() > 0 ) stringBuilder.append(",");
						stringBuilder.append(faceGroupData.getKey());
					}
				}

				faceRecognitionGroupFilter = stringBuilder.toString();
				labelAiBoxFaceRecognitionGroupFilter.setText(faceRecognitionGroupFilter);
				expandContentAiFilterGroupList.setVisibility(View.GONE);
				expandContentAiFilterBasic.setVisibility(View.VISIBLE);
			}
		});
		
		// Adds a typed group as a checked entry. Blank input is ignored.
		buttonAddFrCustomGroupFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String filterName = editFrCustomGroupFilter.getText().toString();
				if( filterName.trim().equals("") ) return;

				arrayListFaceRecognitionGroup.add(new FaceGroupData(filterName, true));
				faceRecognitionGroupListAdapter.notifyDataSetChanged();
				editFrCustomGroupFilter.setText("");
			}
		});
	}

	private void _showCustomFilter() {
		labelCustomFilter.setText(customFilterDetector);
	}

	/**
	 * The filter area and the result list take turns on screen: showing one hides the other, and
	 * the arrow icon follows.
	 */
	private void _toggleAiFilterContent() {
		if( _isVisibleView(expandContentAiFilter) ) {
			expandContentAiFilter.setVisibility(View.GONE);
			searchResultListView.setVisibility(View.VISIBLE);
			expandImageAiFilter.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		} else {
			expandContentAiFilter.setVisibility(View.VISIBLE);
			searchResultListView.setVisibility(View.GONE);
			expandImageAiFilter.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
		}
	}

	/**
	 * Builds each managed dialog. The date and time listeners write straight into startTime or
	 * endTime and refresh only their own button.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        android.app.DatePickerDialog.OnDateSetListener dateSetListener1 =
                new android.app.DatePickerDialog.OnDateSetListener() {
        	
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
            	startTime.set(Calendar.YEAR, year);
            	startTime.set(Calendar.MONTH, monthOfYear);
            	startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            	
                updateDisplay(fromDatebtn);
            }
        };

        TimePickerDialog.OnTimeSetListener timeSetListener1 = new TimePickerDialog.OnTimeSetListener() {
    		@Override
    		public void onTimeSet(TimePicker view, int hour, int minute) {
            	startTime.set(Calendar.HOUR_OF_DAY, hour);
            	startTime.set(Calendar.MINUTE, minute);
            	// Seconds are reset to 0 whenever a time is picked, so picking 14:05 gives
            	// 14:05:00.
            	startTime.set(Calendar.SECOND, 0);

            	updateDisplay(fromTimebtn);
    		}
        };
        

        android.app.DatePickerDialog.OnDateSetListener dateSetListener2 =
                new android.app.DatePickerDialog.OnDateSetListener() {
        	
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
            	endTime.set(Calendar.YEAR, year);
            	endTime.set(Calendar.MONTH, monthOfYear);
            	endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            	
                updateDisplay(toDatebtn);
            }
        };

        TimePickerDialog.OnTimeSetListener timeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
    		@Override
    		public void onTimeSet(TimePicker view, int hour, int minute) {
            	endTime.set(Calendar.HOUR_OF_DAY, hour);
            	endTime.set(Calendar.MINUTE, minute);
            	endTime.set(Calendar.SECOND, 0);

            	updateDisplay(toTimebtn);
    		}
        };

		switch (id) {
		case DATE1_DIALOG_ID:
			// From API 23 (M), the date picker uses a light alert dialog theme; earlier versions
			// use the default one.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				return new android.app.DatePickerDialog(this,android.R.style.Theme_Material_Light_Dialog_Alert, dateSetListener1, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH) );
			}else{
				return new android.app.DatePickerDialog(this, dateSetListener1, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH) );
			}
		case TIME1_DIALOG_ID:
			// From API 23 the time picker is themed and uses a 24-hour clock; earlier versions use
			// a 12-hour clock.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
				return new TimePickerDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog), timeSetListener1, startTime.get(Calendar.HOUR_OF_DAY),startTime.get(Calendar.MINUTE),true);
			}else{
				return new TimePickerDialog(this, timeSetListener1, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), false);
			}
            
        case DATE2_DIALOG_ID:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				return new android.app.DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert,dateSetListener2, endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
            }else{
				return new android.app.DatePickerDialog(this, dateSetListener2, endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
            }
		case TIME2_DIALOG_ID:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				return new TimePickerDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog), timeSetListener2, endTime.get(Calendar.HOUR_OF_DAY),endTime.get(Calendar.MINUTE),true);
			}else{
				return new TimePickerDialog(this, timeSetListener2, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), false);
			}
        case IN_PROGRESS:
			// Spinner dialog that dims the screen behind it and can be cancelled with the back
			// key.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait while loading...");
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);

			return progressDialog;
        case PERMISSION_DENIED:
        	return displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
        // A failed log request and a lost connection share the same alert.
        case FAIL_GET_LOG:
        case DISCONNECT:
        	return displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
		}

		// Any other id gets no dialog.
		return null;
	}

	/**
	 * The OK button finishes this screen and starts the next one. Leaving the alert with back is
	 * disabled below, so OK is the only way out.
	 */
	@Override
	public Dialog displayAlertDialog(Context context, String title, String alertMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(alertMessage);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				chkPause=1;
				// Back to the live view, or to the connection list when the login is gone.
				Intent intent = new Intent(getBaseContext(), ITX.loginGroup == null ? ConnectionListActivity.class : LiveViewActivity.class);
				intent.putExtra("conn", conn);
				// Only the path to the connection list sets a result code,
				// RTSP_DISCONNECT_BY_RELAY, for the caller.
				if(ITX.loginGroup == null) {
					setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY); 
				}
				finish();
				// CLEAR_TOP brings back an existing instance of the target activity and removes
				// the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
			}

		});
		
		builder.setCancelable(false);
		
		return builder.create();
	}

    /**
     * Pads to two digits for values 0 to 99, so 7 gives "07" and 12 gives "12".
     */
    private String pad(int c) {
        if (c >= 10)
           return String.valueOf(c);
        else
           return "0" + String.valueOf(c);
    }
    
    // updates the date or time shown on the given button
    private void updateDisplay(View vw) {
    	// Only the button whose id matches is updated. Calendar.MONTH is zero-based, so 1 is added
    	// and MONTH 0 shows as "01".
    	if (vw.getId() == R.id.aievent_button_startdate) {
    		fromDatebtn.setText(
    			new StringBuilder()
					.append(startTime.get(Calendar.YEAR)).append("/")
					.append(pad(startTime.get(Calendar.MONTH)+1)).append("/")
					.append(pad(startTime.get(Calendar.DAY_OF_MONTH)))
    		);
    	}else if (vw.getId() == R.id.aievent_button_todate) {
    		toDatebtn.setText(
        		new StringBuilder()
        			.append(endTime.get(Calendar.YEAR)).append("/")
        			.append(pad(endTime.get(Calendar.MONTH)+1)).append("/")
        			.append(pad(endTime.get(Calendar.DAY_OF_MONTH)))
            );
        } else if (vw.getId() == R.id.aievent_button_starttime) {
			fromTimebtn.setText(
    			new StringBuilder().append(pad(startTime.get(Calendar.HOUR_OF_DAY)))
    			.append(":").append(pad(startTime.get(Calendar.MINUTE)))
    			.append(":").append(pad(startTime.get(Calendar.SECOND)))
    				
    			);
        } else if (vw.getId() == R.id.aievent_button_totime) {
			toTimebtn.setText(
			    	new StringBuilder().append(pad(endTime.get(Calendar.HOUR_OF_DAY)))
			    	.append(":").append(pad(endTime.get(Calendar.MINUTE)))
			    	.append(":").append(pad(endTime.get(Calendar.SECOND)))
			    			
			);
        }
    }
    
    /**
     * Writes all four buttons at once, as yyyy/MM/dd and HH:mm:ss, from the onCreate defaults.
     */
    private void initDateTimeDisplay() {
		fromDatebtn.setText(
    			new StringBuilder()
					.append(startTime.get(Calendar.YEAR)).append("/")
					.append(pad(startTime.get(Calendar.MONTH)+1)).append("/")
					.append(pad(startTime.get(Calendar.DAY_OF_MONTH)))
        );
		toDatebtn.setText(
    			new StringBuilder()
					.append(endTime.get(Calendar.YEAR)).append("/")
					.append(pad(endTime.get(Calendar.MONTH)+1)).append("/")
					.append(pad(endTime.get(Calendar.DAY_OF_MONTH)))
        );
    	
		fromTimebtn.setText(
    			new StringBuilder().append(pad(startTime.get(Calendar.HOUR_OF_DAY)))
    			.append(":").append(pad(startTime.get(Calendar.MINUTE)))
    			.append(":").append(pad(startTime.get(Calendar.SECOND)))
    				
        );
		toTimebtn.setText(
    			new StringBuilder().append(pad(endTime.get(Calendar.HOUR_OF_DAY)))
    			.append(":").append(pad(endTime.get(Calendar.MINUTE)))
    			.append(":").append(pad(endTime.get(Calendar.SECOND)))
        );
    }

	/**
	 * Generic event search. Times go as epoch seconds, search_logid carries the paging cursor (0
	 * for a first page), search_type carries the list from _generateGenericEventSearchKeyword, and
	 * the typed keyword is sent unchanged.
	 */
	private void requestAiBoxGenericEventsWithCondition() {
		Map<String, String> paramMap = new HashMap<>();
		EditText keywordEdit = (EditText)findViewById(R.id.edit_ai_box_generic_keyword);

		paramMap.put("ch_mask", _generateChannelMask());
		paramMap.put("start_time", Long.toString(startTime.getTimeInMillis() / 1000L));
		paramMap.put("end_time", Long.toString(endTime.getTimeInMillis() / 1000L));
		paramMap.put("filter_type", "");
		paramMap.put("logsort", "1");
		paramMap.put("search_keyword", keywordEdit.getText().toString());
		paramMap.put("search_logid", Long.toString(searchConditionLastLogId));
		paramMap.put("search_type", _generateGenericEventSearchKeyword());

		retrofitManager.enqueueSearchEventGenericLog(conn.getFullURL(), conn.getUserId(), conn.getUserPw(),
				paramMap.get("ch_mask"), paramMap.get("start_time"), paramMap.get("end_time"),
				paramMap.get("filter_type"), paramMap.get("logsort"), paramMap.get("search_keyword"),
				paramMap.get("search_logid"), paramMap.get("search_type"), new retrofit2.Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				if( response.code() == 200 ) {
					HashMap<String, String> dataMap = StringResponseParser.Companion.parseStringBodyToMap(response.body());
					int lastItemCount = 0;
					// A missing log_count or next_logid counts as 0.
					int logCount = dataMap.get("log_count") == null ? 0 : Integer.parseInt(dataMap.get("log_count"));
					long nextLogId = dataMap.get("next_logid") == null ? 0L : Long.parseLong(dataMap.get("next_logid"));

					try {
						if( logCount > 0 ) {
							// A cursor of 0 means a first page, which replaces the list. Otherwise
							// the page is appended and only the new range is announced: with 20
							// rows shown and 15 arriving, rows 20 to 34 are reported as inserted.
							if( searchConditionLastLogId == 0L ) {
								searchResultArrayList.clear();
							} else {
								lastItemCount = searchResultArrayList.size();
							}
							searchResultArrayList.addAll(_convertAiGenericEventsResponseMapToEventModelList(dataMap));
							// next_logid becomes the cursor that the scroll listener pages from.
							searchConditionLastLogId = nextLogId;

							if( lastItemCount == 0 ) {
								searchResultViewAdapter.notifyDataSetChanged();
							} else {
								searchResultViewAdapter.notifyItemRangeInserted(lastItemCount, searchResultArrayList.size() - lastItemCount);
							}
						} else {
							Toast.makeText(context, R.string.msg_log_not_available_log, Toast.LENGTH_LONG).show();
							// An empty page sets the cursor to 0, which stops paging until the
							// next search.
							searchConditionLastLogId = 0L;
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else {
					// A non-200 answer closes the progress dialog and opens the permission alert
					// for 401, or the connection alert for any other code.
					mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
					if( response.code() == 401 ) {
						mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
					} else {
						mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
					}
				}
			}

			// Network failures are only logged, and the list stays as it was.
			@Override
			public void onFailure(Call<String> call, Throwable t) {
				t.printStackTrace();
			}
		});
	}

	/**
	 * Legacy AI box search for the detector, face and plate types. All three share the time
	 * window, sort order and cursor parameters; the type decides search_type 4, 5 or 6 and which
	 * filters are sent.
	 */
	private void requestAiBoxLegacyEventsWithCondition() {
		ITX.getCpFromFirmwareVersion();

		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("start_time", Long.toString(startTime.getTimeInMillis() / 1000L));
		paramMap.put("start_msec", "0");
		paramMap.put("end_time", Long.toString(endTime.getTimeInMillis() / 1000L));
		paramMap.put("end_msec", "0");
		paramMap.put("logsort", "1");
		paramMap.put("search_logid", Long.toString(searchConditionLastLogId));

		if( buttonAiBoxTypeDetector.isSelected() ) {
			if( ITX.aiSupportType == 2 ) {
				// detector search of this type needs a session login first
				httpInitJobs.put(LoginRequest.class.getSimpleName(), false);
				// httpInitJobs now marks the login as pending, and the login callback marks it
				// done first thing.
				retrofitManager.requestSessionLogin(conn.getFullURL(), conn.getUserId(), conn.getUserPw())
						.request(new LoginRequest(new LoginRequestData(conn.getUserId(), conn.getUserPw(), "86400")))
						.enqueue(callbackSessionLoginForSearchAiBoxEvents);
				// Returning here skips the common request below. The login callback sends its own
				// detector request.
				return;
			}

			paramMap.put("ch_mask", _generateChannelMask());
			paramMap.put("search_keyword", _generateAiDetectorObjectString());
			paramMap.put("search_topic_mask", Integer.toString(_generateAiDetectorEventBitmask()));
			paramMap.put("gender", "");
			paramMap.put("group", "");
			paramMap.put("unassigned_grp", "0");
			paramMap.put("unregist_grp", "0");
			paramMap.put("search_topic", "");
			paramMap.put("search_type", "4");
		} else if ( buttonAiBoxTypeFaceRecognition.isSelected() ) {
			EditText nameEdit = (EditText)findViewById(R.id.edit_ai_box_face_recognition_option_name);
			// Gender is 0 with both buttons on, 1 with only male on, and 2 otherwise, including
			// when neither is on.
			int gender;
			if( buttonAiBoxFaceRecognitionGenderMale.isSelected() && buttonAiBoxFaceRecognitionGenderFemale.isSelected() ) {
				gender = 0;
			} else if ( buttonAiBoxFaceRecognitionGenderMale.isSelected() ) {
				gender = 1;
			} else {
				gender = 2;
			}

			paramMap.put("ch_mask", _generateChannelMask());
			paramMap.put("search_keyword", nameEdit.getText().toString());
			paramMap.put("search_topic", "");
			paramMap.put("search_topic_mask", "");
			paramMap.put("gender", Integer.toString(gender));
			paramMap.put("group", faceRecognitionGroupFilter);
			// Both flags come from a text search of the group filter, so a filter of
			// "Unregistered,A" sends unregist_grp "1" and unassigned_grp "0".
			paramMap.put("unassigned_grp", faceRecognitionGroupFilter.contains(UNASSIGNED) ? "1" : "0");
			paramMap.put("unregist_grp", faceRecognitionGroupFilter.contains(UNREGISTERED) ? "1" : "0");
			paramMap.put("search_type", "5");
		} else {
			// Every other type reaches this branch, which builds the plate search and also sends
			// the detector event mask.
			String plateName = ((EditText)findViewById(R.id.edit_ai_box_license_plate_recognition_name)).getText().toString();
			// The unregistered group flag follows that button's selected state.
			String unregisteredGroup = ((Button)findViewById(R.id.button_ai_box_license_plate_recognition_group_unregistered)).isSelected() ? "1" : "0";

			paramMap.put("ch_mask", _generateChannelMask());
			paramMap.put("search_keyword", plateName);
			paramMap.put("search_topic", "");
			paramMap.put("search_topic_mask", Integer.toString(_generateAiDetectorEventBitmask()));
			paramMap.put("gender", "");
			paramMap.put("group", _getLicensePlateGroupList());
			paramMap.put("unassigned_grp", "0");
			paramMap.put("unregist_grp", unregisteredGroup);
			paramMap.put("search_type", "6");
		}

		retrofitManager.enqueueSearchEventVa(conn.getFullURL(), conn.getUserId(), conn.getUserPw(),
				paramMap.get("ch_mask"), paramMap.get("search_type"), paramMap.get("search_keyword"),
				paramMap.get("search_topic"), paramMap.get("search_topic_mask"),
				paramMap.get("search_logid"), paramMap.get("start_time"), paramMap.get("start_msec"),
				paramMap.get("end_time"), paramMap.get("end_msec"), paramMap.get("logsort"),
				paramMap.get("gender"), paramMap.get("group"), paramMap.get("unassigned_grp"),
				paramMap.get("unregist_grp"), new retrofit2.Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				if( response.code() == 200 ) {
					// Same paging rules as the generic search: a first page replaces the list,
					// later pages append, next_logid becomes the cursor, and an empty page resets
					// it to 0.
					Map<String, String> dataMap = StringResponseParser.Companion.parseStringBodyToMap(response.body());
					int lastItemCount = 0;
					int logCount = dataMap.get("log_count") == null ? 0 : Integer.parseInt(dataMap.get("log_count"));
					long nextLogId = dataMap.get("next_logid") == null ? 0L : Long.parseLong(dataMap.get("next_logid"));

					// A conversion failure is logged and the cursor is not moved.
					try {
						if( logCount > 0 ) {
							if( searchConditionLastLogId == 0L ) {
								searchResultArrayList.clear();
							} else {
								lastItemCount = searchResultArrayList.size();
							}
							searchResultArrayList.addAll(_convertAiLegacyEventsResponseMapToEventModelList(dataMap));
							searchConditionLastLogId = nextLogId;

							if( lastItemCount == 0 ) {
								searchResultViewAdapter.notifyDataSetChanged();
							} else {
								searchResultViewAdapter.notifyItemRangeInserted(lastItemCount, searchResultArrayList.size() - lastItemCount);
							}
						} else {
							Toast.makeText(context, R.string.msg_log_not_available_log, Toast.LENGTH_LONG).show();
							searchConditionLastLogId = 0L;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
					if( response.code() == 401 ) {
						mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
					} else {
						mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
					}
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				t.printStackTrace();
			}
		});
	}

	/**
	 * Always sixteen characters, channel 1 first, whatever the device's channel count. Channels 1
	 * and 16 on give "1000000000000001".
	 */
	private String _generateBuiltInSearchChannel() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i=1; i<17; i++) {
			if( buttonArrayChannel.get(i).isSelected() ) {
				stringBuilder.append("1");
			} else {
				stringBuilder.append("0");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Each selected object adds ", name", so the text starts with a comma: human and car give ",
	 * person, car". A bike button adds both bicycle and motorbike, and no selection gives "".
	 */
	private String _generateBuiltInSearchKeyword() {
		StringBuilder stringBuilder = new StringBuilder();
		if( buttonBuiltInTypeDetection.isSelected() ) {
			if( buttonBuiltInHumanAll.isSelected() ) {
				stringBuilder.append(", person");
			}
			if( buttonBuiltInVehicleBike.isSelected() ) {
				stringBuilder.append(", bicycle");
				stringBuilder.append(", motorbike");
			}
			if( buttonBuiltInVehicleBus.isSelected() ) {
				stringBuilder.append(", bus");
			}
			if( buttonBuiltInVehicleCar.isSelected() ) {
				stringBuilder.append(", car");
			}
			if( buttonBuiltInAnimalAll.isSelected() ) {
				stringBuilder.append(", animal");
			}
		} else if ( buttonBuiltInTypeIllegal.isSelected() ) {
			if( buttonBuiltInIllegalBike.isSelected() ) {
				stringBuilder.append(", bicycle");
				stringBuilder.append(", motorbike");
			}
			if( buttonBuiltInIllegalBus.isSelected() ) {
				stringBuilder.append(", bus");
			}
			if( buttonBuiltInIllegalCar.isSelected() ) {
				stringBuilder.append(", car");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Starts a built-in search from the first page after resetting all cursors. For later pages
	 * the scroll listener calls requestBuiltInEvents directly.
	 */
	private void requestBuiltInEventsWithCondition() {
		_initSearchConditionLastLogId();
		requestBuiltInEvents(0L, callbackBuiltInSearch);
	}

	/**
	 * Search type 0 is detection and 1 is illegal parking. Times go in epoch seconds, the page
	 * size is 20, and the other numeric arguments are fixed values. The reply goes to the given
	 * callback, which is callbackBuiltInSearch for both callers.
	 */
	private void requestBuiltInEvents(long lastLogId, retrofit2.Callback<String> callback) {
		int searchType = buttonBuiltInTypeDetection.isSelected() ? 0 : 1;
		retrofitManager.enqueueSearchDva(conn.getFullURL(), conn.getUserId(), conn.getUserPw(),
				_generateBuiltInSearchKeyword(), _generateBuiltInSearchChannel(),
				Long.toString(startTime.getTimeInMillis() / 1000L), 0, Long.toString(endTime.getTimeInMillis() / 1000L),
				0, 1, 0, searchType, Long.toString(lastLogId), 20, callback);
	}
    
    /**
     * Epoch seconds and 1-based channel of the last tapped row, read by the playback button.
     */
    public long selectTimestamp;
    public int selectChannel;
    
    /**
     * Binds searchResultArrayList to list_item_ai_search rows and starts playback of the tapped
     * event.
     */
    public class CompleteRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ai_search, parent, false);

			return new EventViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
			final EventModel eventModel = searchResultArrayList.get(position);
			EventViewHolder eventViewHolder = (EventViewHolder) holder;

			// The stored time is in epoch seconds. It is shown in the zone of ITX.timeZoneManager
			// through the shared ITX.simpleDateFormat, whose zone is set again on every bind.
			long timestamp = eventModel.getTimestampSec();
			Calendar cal = ITX.timeZoneManager.getCalendar(timestamp*1000);
			ITX.simpleDateFormat.setTimeZone(cal.getTimeZone());
			String date = ITX.simpleDateFormat.format(cal.getTime());

			eventViewHolder.textDate.setText(date);
			eventViewHolder.textDetectedObject.setText(eventModel.getDataLabel());
			// Channels are stored counting from 0 and shown counting from 1.
			eventViewHolder.textChannel.setText(String.valueOf(eventModel.getChannel() + 1));

			// Only the row at selectedItemPosition gets the highlight color.
			int bgResId = selectedItemPosition == position ? R.color.selected_item : R.color.not_selected_item;
			eventViewHolder.contentLayout.setBackgroundColor(getResources().getColor(bgResId));

			// The listener keeps the position from this bind. notifyDataSetChanged rebinds every
			// row, so the listeners and the highlight follow the new selection.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EventModel data = searchResultArrayList.get(position);
					// ITX.currentViewChannel is 1-based, like selectChannel below.
					ITX.currentViewChannel = data.getChannel()+1;
					ITX.startTime = data.getTimestampSec();
					chkPause=1;

					selectedItemPosition = position;
					notifyDataSetChanged();

					mRtspTask.setChMask(setChannelMask());

					try {
						mRtspTask.setStreamIndex(2);
						mRtspTask.setChMask(setChannelMask());
						// Playback starts two seconds before the event, so an event at second 100
						// plays from second 98. The timestamp is cast to int for this call.
						mRtspTask.playback((int) data.getTimestampSec()-2, 0,  1,1);
						// The no-video image and the playback button change only when the RTSP
						// calls do not throw.
						imageNoVideo.setVisibility(View.GONE);
						gotoPlaybackBtn.setVisibility(View.VISIBLE);
					} catch (ITXRTSPTask.CannotTransitStateException e) {
						e.printStackTrace();
					}

					// The time and channel are saved even when playback could not start.
					selectTimestamp = data.getTimestampSec();
					selectChannel = data.getChannel() + 1;
				}
			});
		}

		@Override
		public int getItemCount() {
			return searchResultArrayList.size();
		}
	}


	/**
	 * Glide transformation that copies the image and draws a labelled box on it. The box
	 * coordinates are fractions of the image size, from 0 to 1.
	 */
	public class FillSpace extends BitmapTransformation {
		private final String ID = "com.bumptech.glide.transformations.FillSpace";
		private final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));
		/**
		 * Corner radius. At 0 the rounded rectangle is a plain full copy of the source.
		 */
		private float radius = 0.0f;
		private String mObjectName;
		private float mX1;
		private float mX2;
		private float mY1;
		private float mY2;

		/**
		 * (x1, y1) is the top-left corner and (x2, y2) the bottom-right, both as fractions of the
		 * image.
		 */
		FillSpace(String objectName, float x1, float y1, float x2, float y2) {
			this.mObjectName = objectName;
			this.mX1 = x1;
			this.mY1 = y1;
			this.mX2 = x2;
			this.mY2 = y2;
		}

		@Override
		public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			return roundCrop(pool, toTransform);
		}

		/**
		 * Example: an 800x480 image with box (0.25, 0.5)-(0.75, 0.9) gets a red outline from (200,
		 * 240) to (600, 432). A red bar 20 pixels high (480 / 24) covers the left half of the box
		 * from (200, 220) to (400, 240). The name is drawn in white at size 20 (800 / 40) with its
		 * baseline at (200, 240).
		 */
		private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
			if (source == null) return null;

			// Reuses a pooled bitmap of the same size when Glide has one, and allocates a new one
			// otherwise.
			Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			if (result == null) {
				result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
			paint.setAntiAlias(true);
			RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
			canvas.drawRoundRect(rectF, radius, radius, paint);

			Paint paint2 = new Paint();
			paint2.setStrokeWidth(10);
			paint2.setAntiAlias(true);
			paint2.setColor(Color.RED);
			paint2.setStyle(Paint.Style.STROKE);
			canvas.drawRect(source.getWidth() * mX1, source.getHeight() * mY1, source.getWidth() * mX2, source.getHeight() * mY2, paint2);

			paint2.setColor(Color.RED);
			paint2.setStyle(Paint.Style.FILL_AND_STROKE);
			// When the box top is more than a tenth of the height down, the bar goes above the
			// box; nearer the top edge it goes just inside the box, so it stays on the image.
			if (mY1 > 0.1) {
				canvas.drawRect(source.getWidth() * mX1, source.getHeight() * mY1 - source.getHeight() / 24, source.getWidth() * ((mX1 + (mX2 - mX1) / 2)), source.getHeight() * mY1, paint2);
			} else {
				canvas.drawRect(source.getWidth() * mX1, source.getHeight() * mY1, source.getWidth() * ((mX1 + (mX2 - mX1) / 2)), (source.getHeight() * mY1 + source.getHeight() / 24), paint2);
			}

			int textSize = source.getWidth() / 40;
			Paint tempPaint = new Paint();
			tempPaint.setAntiAlias(true);
			tempPaint.setColor(Color.WHITE);
			tempPaint.setStrokeWidth(20);

			tempPaint.setTextSize(textSize);
			if (mY1 > 0.1) {
				canvas.drawText(mObjectName, source.getWidth() * mX1, source.getHeight() * mY1, tempPaint);
			} else {
				// Inside the box, the baseline drops by the text size less 5 pixels, so the text
				// sits in the bar.
				canvas.drawText(mObjectName, source.getWidth() * mX1, source.getHeight() * mY1 + textSize - 5, tempPaint);
			}
			return result;
		}

		/**
		 * Glide compares and caches transformations through these three methods. Every FillSpace
		 * equals every other FillSpace, with a fixed hash and the ID bytes as its disk cache key,
		 * whatever its box and name.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof FillSpace;
		}

		@Override
		public int hashCode() {
			return 722809441;
		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update(ID_BYTES);
		}
	}

	/**
	 * Glide header factory for HTTP basic authentication: user "a" and password "b" give "Basic
	 * YTpi". NO_WRAP keeps the Base64 text on one line, as a header value needs.
	 */
	public class BasicAuthorization implements LazyHeaderFactory {
		private final String username, password;

		public BasicAuthorization(@NonNull String username, @NonNull String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public String buildHeader() {
			String credentials = username + ":" + password;
			// getBytes uses the platform's default charset.
			String base64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			return "Basic " + base64;
		}
	}

	/**
	 * Handles the session-login detector search. A first page replaces the list and later pages
	 * are appended. The cursor comes from the last row's log id and overflow rather than from the
	 * server, so a page that adds nothing keeps the cursor, and the scroll listener, having
	 * already asked for that cursor, does not ask again.
	 */
	private retrofit2.Callback<JsonObject> callbackSearchAiBoxEvents = new retrofit2.Callback<JsonObject>() {
		@Override
		public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
			if( response.code() == 200 ) {
				try {
					JSONObject jsonObject = new JSONObject(response.body().toString());
					int lastItemCount = 0;
					if( searchConditionLastLogId == 0L ) {
						searchResultArrayList.clear();
					} else {
						lastItemCount = searchResultArrayList.size();
					}
					searchResultArrayList.addAll(_convertAiDetectorJsonToEventModelList(jsonObject));

					if ( searchResultArrayList.size() > 0 ) {
						EventModel lastEvent = searchResultArrayList.get(searchResultArrayList.size() - 1);
						_setSearchConditionLastLogId(lastEvent.getLogId(), lastEvent.getLogIdOverflow());
						if(	lastItemCount == 0 ) {
							searchResultViewAdapter.notifyDataSetChanged();
						} else {
							searchResultViewAdapter.notifyItemRangeInserted(lastItemCount, searchResultArrayList.size() - lastItemCount);
						}

					} else {
						// This toast shows only when the whole list is still empty.
						Toast.makeText(context, "There is not available log data", Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, response.code()+" error!", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onFailure(Call<JsonObject> call, Throwable t) {
			Toast.makeText(context, "error!", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Second step of the detector search for aiSupportType 2. It marks the login job finished
	 * whatever the result, and on 200 sends the detector search with the session id as an
	 * ISESSIONID cookie. Any other status ends the search with no message.
	 */
	private retrofit2.Callback<LoginResponse> callbackSessionLoginForSearchAiBoxEvents = new retrofit2.Callback<LoginResponse>() {
		@Override
		public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
			int loginResult = response.code();

			httpInitJobs.put(LoginRequest.class.getSimpleName(), true);

			if( loginResult == 200 ) {
				String sessionID = response.body().getData().get_session().getISESSIONID();
				Map<String, String> channelMap = _generateChannelMap();
				RequestSearchAiDetector searchAiDetector = retrofitManager.requestAiDetectorRequest(conn.getFullURL(), conn.getUserId(), conn.getUserPw());
				String cookie = "ISESSIONID="+sessionID+";";

				// All sixteen flags are always sent, one for each of channels 1 to 16.
				String check_ch0 = channelMap.get("check_ch0");
				String check_ch1 = channelMap.get("check_ch1");
				String check_ch2 = channelMap.get("check_ch2");
				String check_ch3 = channelMap.get("check_ch3");
				String check_ch4 = channelMap.get("check_ch4");
				String check_ch5 = channelMap.get("check_ch5");
				String check_ch6 = channelMap.get("check_ch6");
				String check_ch7 = channelMap.get("check_ch7");
				String check_ch8 = channelMap.get("check_ch8");
				String check_ch9 = channelMap.get("check_ch9");
				String check_ch10 = channelMap.get("check_ch10");
				String check_ch11 = channelMap.get("check_ch11");
				String check_ch12 = channelMap.get("check_ch12");
				String check_ch13 = channelMap.get("check_ch13");
				String check_ch14 = channelMap.get("check_ch14");
				String check_ch15 = channelMap.get("check_ch15");

				// The month is sent zero-based, as in _generateStartTime.
				String startYear = Integer.toString(startTime.get(Calendar.YEAR));
				String startMonth = Integer.toString(startTime.get(Calendar.MONTH));
				String startDay = Integer.toString(startTime.get(Calendar.DAY_OF_MONTH));
				String startHour = Integer.toString(startTime.get(Calendar.HOUR_OF_DAY));
				String startMinute = Integer.toString(startTime.get(Calendar.MINUTE));
				String startSecond = Integer.toString(startTime.get(Calendar.SECOND));

				String endYear = Integer.toString(endTime.get(Calendar.YEAR));
				String endMonth = Integer.toString(endTime.get(Calendar.MONTH));
				String endDay = Integer.toString(endTime.get(Calendar.DAY_OF_MONTH));
				String endHour = Integer.toString(endTime.get(Calendar.HOUR_OF_DAY));
				String endMinute = Integer.toString(endTime.get(Calendar.MINUTE));
				String endSecond = Integer.toString(endTime.get(Calendar.SECOND));

				String eventTypeMask = Integer.toString(_generateAiDetectorEventBitmask());
				String searchString = _generateAiDetectorObjectString();
				String lastLog = Long.toString(searchConditionLastLogId);
				String lastLogOverflow = Long.toString(searchConditionLastLogIdOverflow);

				// Page size 20, with the cursor and its overflow taken from the last row of the
				// previous page; the other numeric arguments are fixed.
				SearchAiDetectorRequestData requestData = new SearchAiDetectorRequestData(
						check_ch0, check_ch1, check_ch2, check_ch3, check_ch4, check_ch5, check_ch6, check_ch7,
						check_ch8, check_ch9, check_ch10, check_ch11, check_ch12, check_ch13, check_ch14, check_ch15,
						startYear, startMonth, startDay, startHour, startMinute, startSecond,
						endYear, endMonth, endDay, endHour, endMinute, endSecond,
						eventTypeMask, searchString, 0, 0, lastLog, lastLogOverflow, 0, 20
				);


				searchAiDetector.request(cookie, new SearchAiDetectorRequest(requestData)).enqueue(callbackSearchAiBoxEvents);
			}
		}

		@Override
		public void onFailure(Call<LoginResponse> call, Throwable t) {
			t.printStackTrace();
		}
	};

	/**
	 * The parsed map goes to mHandler as LOG_REPAINT, so the list is changed only in
	 * updateLogDisplay. Non-200 responses dismiss the progress dialog and show the permission or
	 * connection alert.
	 */
	private retrofit2.Callback<String> callbackBuiltInSearch = new retrofit2.Callback<String>() {
		@Override
		public void onResponse(Call<String> call, Response<String> response) {
			if( response.code() == 200 ) {
				HashMap<String, String> dataMap = StringResponseParser.Companion.parseStringBodyToMap(response.body());
				mHandler.sendMessage(Message.obtain(mHandler, LOG_REPAINT, dataMap));
			} else {
				mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
				if( response.code() == 401 ) {
					mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
				}
			}
		}

		@Override
		public void onFailure(Call<String> call, Throwable t) {
			t.printStackTrace();
		}
	};

    /**
     * Returns whole epoch seconds, truncated, so 1999 ms gives 1; a null calendar gives 0.
     */
    private long getUnixTimestamp(Calendar cal) {
        if (cal != null) {
            return cal.getTimeInMillis() / 1000;
        }        
        
        return 0;
    }


    /**
     * Created while the activity is constructed, so it runs messages on the main thread's looper.
     * The search callbacks reach the list and the dialogs through it.
     */
    public Handler mHandler = new Handler() {

		@Override
        public void handleMessage(Message msg) {
			// The alert ids that arrive here are also the dialog ids passed to showDialog.
			switch (msg.what) {
			case LOG_REPAINT:
				@SuppressWarnings("unchecked")
				Map<String,String> dataMap = (Map<String, String>)msg.obj;
				updateLogDisplay(dataMap);
				break;
			case PROGRESS_SHOW:
				SearchByAiEventActivity.this.showDialog(IN_PROGRESS);
				break;
			case PROGRESS_GONE:
				try {
					SearchByAiEventActivity.this.dismissDialog(IN_PROGRESS);
				} catch (IllegalArgumentException e) {
					// the progress dialog was never shown
				}
				break;
			case TOAST_MESSAGE:
				toastMessage(msg);
				break;
			case PERMISSION_DENIED:
				SearchByAiEventActivity.this.showDialog(PERMISSION_DENIED);
				break;
			case DISCONNECT:
				SearchByAiEventActivity.this.showDialog(DISCONNECT);
				break;
			case FAIL_GET_LOG:
				SearchByAiEventActivity.this.showDialog(FAIL_GET_LOG);
				break;
			default:
				break;
			}
		}

    };

    /**
     * msg.obj holds the text and msg.arg1 the Toast duration.
     */
    private void toastMessage(Message msg) {
        Toast.makeText(this, (String)msg.obj, msg.arg1).show();
    }
    
    /**
     * A first page (cursor 0) clears the list, and a page with log_count 0 resets the cursor, which
     * ends the paging, and shows a toast. Otherwise the cursor moves to next_logid and rows are
     * built from the "log<i>_..." keys.
     */
    private void updateLogDisplay(Map<String,String> dataMap) {
        int oldSize = 0;

		// The list is cleared before oldSize is taken, so a first page counts from 0.
		if( searchConditionLastLogId == 0L ) searchResultArrayList.clear();
		oldSize = searchResultArrayList.size();
		
		int count = (dataMap.get("log_count") != null)? Integer.valueOf(dataMap.get("log_count")) : 0;
		
		if(count == 0) {
			searchConditionLastLogId = 0L;
			Toast.makeText(this, R.string.msg_log_not_available_log, Toast.LENGTH_SHORT).show();
		} else {
			// next_logid becomes the cursor for the next page.
			searchConditionLastLogId = Long.parseLong(dataMap.get("next_logid"));
			
			for (int i=0; i<count; i++) {
				// Each row reads its log<i>_ keys: the confidence and box corners are parsed as
				// floats, and the time comes as seconds plus milliseconds.
				searchResultArrayList.add(new EventModel(
						dataMap.get("log"+i+"_keyword"),
                        Integer.parseInt(dataMap.get("log"+i+"_ch")),
                        Long.parseLong(dataMap.get("log"+i+"_logid")),
                        0,
                        Integer.parseInt(dataMap.get("log"+i+"_width")),
                		Integer.parseInt(dataMap.get("log"+i+"_height")),
                		Float.parseFloat(dataMap.get("log"+i+"_confidence")),
                		Float.parseFloat(dataMap.get("log"+i+"_x1")),
                		Float.parseFloat(dataMap.get("log"+i+"_y1")),
                		Float.parseFloat(dataMap.get("log"+i+"_x2")),
                		Float.parseFloat(dataMap.get("log"+i+"_y2")),
						Long.parseLong(dataMap.get("log"+i+"_time")),
                        Long.parseLong(dataMap.get("log"+i+"_msec"))
                    )
				);
			}

		}

        // When the list holds only this page the whole list is redrawn. Otherwise rows from
        // oldSize on are announced as inserted.
        if(count == 0 || count == searchResultArrayList.size())	{
			searchResultViewAdapter.notifyDataSetChanged();
		} else {
			searchResultViewAdapter.notifyItemRangeInserted(oldSize, searchResultArrayList.size() - oldSize);
		}
    }
    
	/**
	 * This screen has no fisheye control, so the override does nothing.
	 */
	@Override
	protected void ResetFisheyeControl() {
	}

	/**
	 * Each time the screen returns, this hides the title bar's map button, reloads the connection
	 * from the intent, and sets ITX.currentViewChannel to 1 and ITX.play_mode to 2.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		ImageButton imageButton = (ImageButton)getWindow().findViewById(com.nviewer.sequrinet.R.id.custom_title_map_button);
		imageButton.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras(); 
		conn = extras.getParcelable("conn");

		ITX.currentViewChannel = 1;
		ITX.play_mode = 2;
	}

	@Override
	protected void changeIconOn(int mode) {
	}

	@Override
	protected void fisheyeDewarpingModeToggle() {
	}

	@Override
	protected void enterZoomMode() {
	}

	@Override
	protected void showHideControls(boolean show) {
	}

    @Override
    protected void onStop() {
        super.onStop();
   }
    
    @Override
    protected void requestSubClassHttpData() {
    }

	/**
	 * Passes level 3 to the base class check.
	 */
	@Override
	protected boolean checkUserAuthority() {
		return super.checkUserAuthority(3);
	}

	@Override
	protected void initControlItems() {
	}
    
	/**
	 * Binds the video surface, turns on the drawer's sync and hides the progress bar.
	 */
	@Override
	protected void setLayout() {
		mVideoView = (VideoPlayView)findViewById(R.id.itxsurfaceview);
		mVideoView.getDrawer().setUseSync(true);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		progressbar.setVisibility(ProgressBar.GONE);
	}

	/**
	 * Every pause tears the stream down. The playback button also calls onPause directly before
	 * leaving; on the second pass, the null checks in closeActivity skip the decoder and RTSP
	 * steps.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		closeActivity();
	}

	/**
	 * Stops things in order: the decoder, the drawer, the RTSP task with its transport and thread,
	 * then audio. The decoder and RTSP fields are set to null after stopping, so a repeat call
	 * skips those steps.
	 */
	@Override
	protected void closeActivity() {

		chkPause = 1;

		mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);

		if (mDecoder != null)
		{
			mDecoder.stopDecode();
			mDecoder.destroyDecoderObject();
			mDecoder = null;
		}

		mVideoView.getDrawer().setRunning(false);

		if(mRtspTask != null)
		{
			try {
				// A state error from stop is only logged, and the transport and thread are still
				// shut down after it.
				mRtspTask.stop();
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}
			Log.d("VideoPlayBaseActivity", "RTSP task stop");

			// Disconnects and stops the transport only when both the client and its transport
			// exist.
			if(mRtspTask.getClient() != null && mRtspTask.getClient().getTransport() != null)
			{
				mRtspTask.getClient().getTransport().disconnect();
				mRtspTask.getClient().getTransport().stopTransport(false);
			}
			mRtspTask.setRunning(false);
			mRTSPThread.interrupt();
			mRtspTask = null;
			mRTSPThread = null;
		}

		audio.stopAudio();
	}

	@Override
	void hideHDControll() {
	}

	/**
	 * First-frame and end-of-stream events are ignored on this screen.
	 */
	@Override
	public void onRtspTaskFirstFrameReceived(int index, Object obj) {
	}

	@Override
	public void onRtspTaskEOFreceived(String msg) {
	}
}
