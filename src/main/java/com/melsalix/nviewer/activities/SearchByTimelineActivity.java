/*
 * Lets the user pick a day, a time and a channel, fetches a per-channel recording timeline for
 * that day from the server, draws it as bars, and opens playback at the chosen moment. onCreate
 * starts three async HTTP requests (device info, user authority, time zone), and each callback
 * calls init(). init() goes ahead only once, when every job in httpInitJobs is true and the
 * authority check passes, and then requests the timeline from the selected day's midnight. The
 * timeline callback parses and DST-adjusts the reply through getTimelineData and applyDST, stores
 * strTimelineData, and posts TIMELINE_REPAINT so drawTimelineBar repaints on mHandler's looper.
 * drawTimelineBar records the geometry that onTouchEvent uses to turn a touch x into hour and
 * minute. The selected date fields nYear..nSecond and mTimeZone are shared state, read by
 * getUnixTimestamp for every request and for the playback intent.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.Timeline;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.melsalix.NfAuthChecker;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.view.ChannelSelectDialogActivity;
import com.melsalix.utils.MySimpleTimeZone;
import com.melsalix.utils.MyTimeZoneManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchByTimelineActivity extends Activity {
    Context context;
    ActivityManager am;
    private Connection conn;
    private Bundle instanceState;
    /**
     * Layout geometry in pixels, filled by drawTimelineBar from the first channel's status view;
     * onTouchEvent clamps touches to nTLScopeMinX..nTLScopeMaxX.
     */
    private int nTLLayoutLeft;
    private int nTLLayoutTop;
    private int nTLLayoutRight;
    private int nTLLayoutBottom;
    private int nTLLayoutWidth;
    private int nTLLayoutHeight;
    private int nTLStatusLeft;
    private int nTLStatusTop;
    private int nTLStatusRight;
    private int nTLStatusBottom;
    private int nTLStatusWidth;
    private int nTLStatusHeight;
    private int nTLScopeMinX;
    private int nTLScopeMaxX;
    private int nTLScopeMinY;
    private int nTLScopeMaxY;
    /**
     * Sent as the "back" extra to PlaybackActivity.
     */
    private final int PREV_STEP_TIMELINE_ACTIVITY = 1;
    /**
     * The negative values serve both as mHandler message codes and as managed dialog ids for
     * showDialog/onCreateDialog; INITIALIZE_OK shares 0 with DATE_DIALOG_ID, but one goes only to
     * the handler and the other only to showDialog.
     */
    private static final int PERMISSION_DENIED = -4;
    private static final int DISCONNECT = -5;
    private static final int FAIL_GET_TIMELINE = -6;
    protected static final int PROGRESS_GONE = -7;
    protected static final int PROGRESS_SHOW = -8;
    private static final int TIMELINE_REPAINT = -9;
    protected static final int INITIALIZE_OK=0;
    /**
     * Dialog id of the progress spinner, shown on PROGRESS_SHOW and dismissed on PROGRESS_GONE.
     */
    private static final int IN_PROGRESS = 2;
    private Calendar mCalendar;
    public static final int DATE_DIALOG_ID = 0;
    public static final int TIME_DIALOG_ID = 1;
    private int nYear;
    private int nMonthOfYear;
    private int nDayOfMonth;
    private int nHourOfDay;
    private int nMinute;
    private int nSecond;
    private MyTimeZoneManager mytzman;
    private MySimpleTimeZone mTimeZone;
    private boolean isAmongDST;
    /**
     * 144 slots of 600 s cover 86400 s, one day, so each character of a channel's timeline stands
     * for ten minutes.
     */
    private static int nResolution = 600;
    private static int nCount = 144;
    /**
     * Holds nCount characters per channel, with channel 0 first; it is null whenever
     * getTimelineData rejected the reply.
     */
    private String strTimelineData;
    private LinearLayout chSelectLayout;
    private LinearLayout dateSelectLayout;
    private LinearLayout timeSelectLayout;
    private Button btnLiveview, btnPlay;
    /**
     * Set to 1 right before this screen starts another activity, so that onPause skips the package
     * restart.
     */
    int chkPause;
    /**
     * Each key is set to false before its request is enqueued and to true on success; init() waits
     * until all values are true.
     */
    protected Map<String, Boolean> httpInitJobs = new HashMap<String, Boolean>();
    protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
    private TextView mDateDisplay;
    private TextView mTimeDisplay;
    /**
     * Epoch milliseconds from the "selTime" extra; 0 means fall back to ITX.curr_gmttime, which is
     * in seconds and so is scaled by 1000.
     */
    long timeMill = 0;
    private RetrofitManager retrofitManager = new RetrofitManager();
	/**
	 * Created during construction on the activity's thread, so network callbacks can post codes
	 * here to get dialogs and repaints done on that thread.
	 */
	public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
        		case INITIALIZE_OK:
        			initialize();
	                break;
	            case PERMISSION_DENIED:
	                showDialog(PERMISSION_DENIED);
	                break;
	            case DISCONNECT:
	                showDialog(DISCONNECT);
	                break;
                case PROGRESS_SHOW:
                    showDialog(IN_PROGRESS);
                    break;
                case PROGRESS_GONE:
                    dismissDialog(IN_PROGRESS);
                    break;
                case TIMELINE_REPAINT:
                    drawTimelineBar();
                    break;
            }
        }
    };
    /**
     * Counts non-200 time zone replies; it is seeded with 0 in onCreate so that the increment
     * never unboxes a missing value.
     */
    private Map<String, Integer> httpTryCount = new HashMap<String, Integer>();
    /**
     * Channel used for playback; starts at 1 and is replaced by the result of the channel picker
     * (request code 1001).
     */
    private int playbackCh = 1;
    private View mTimelineBar;
    private View mTimelineLayout;
    private ImageView mTimeMargin;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.title_btn_liveview) {
                // Marks the leave as intended so that onPause does not restart the package.
                chkPause = 1;
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LiveViewActivity.class);
                intent.putExtra("conn", conn);
				// With CLEAR_TOP, an existing LiveViewActivity in the task is brought forward and
				// the activities above it, this one included, are finished.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if (view.getId() == R.id.search_by_timeline_ch) {
                Intent intent = new Intent(context, ChannelSelectDialogActivity.class);
                // Request code 1001 is matched in onActivityResult to read the chosen channel.
                startActivityForResult(intent, 1001);
            }
            else if(view.getId() == R.id.title_btn_play) {
            	chkPause = 1;
            	// t is in seconds and the intent takes milliseconds; for example t = 1000 gives
            	// selTime = 1000000.
            	long t = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute, nSecond, mTimeZone);
            	long sel = t * 1000;
            	ITX.startTime = t;
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), PlaybackActivity.class);
                intent.putExtra("conn", conn);
                intent.putExtra("selTime", sel);
                intent.putExtra("chId", playbackCh);
                intent.putExtra("back", PREV_STEP_TIMELINE_ACTIVITY);
                intent.putExtra("message", 0);
                intent.putExtra("IsSequrinet", conn.getIsSequrinet());
                startActivityForResult(intent, LiveViewActivity.PLAYBACK_FOR_RESULT);
            }
            else if(view.getId() == R.id.search_by_timeline_date) {
            	showDialog(DATE_DIALOG_ID);
            }
            else if(view.getId() == R.id.search_by_timeline_time) {
            	showDialog(TIME_DIALOG_ID);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        setContentView(R.layout.search_by_timeline);
        Bundle extras = getIntent().getExtras();
        // Reads the connection and the start time from the launching intent; a missing "selTime"
        // reads as 0.
        instanceState = extras.getBundle("instanceState");
        conn = extras.getParcelable("conn");
        timeMill = extras.getLong("selTime");

        chSelectLayout = (LinearLayout)findViewById(R.id.search_by_timeline_ch);
        chSelectLayout.setOnClickListener(clickListener);
        timeSelectLayout = (LinearLayout)findViewById(R.id.search_by_timeline_time);
        timeSelectLayout.setOnClickListener(clickListener);
        dateSelectLayout = (LinearLayout)findViewById(R.id.search_by_timeline_date);
        dateSelectLayout.setOnClickListener(clickListener);
        btnLiveview = (Button)findViewById(R.id.title_btn_liveview);
        btnPlay = (Button)findViewById(R.id.title_btn_play);
        btnLiveview.setOnClickListener(clickListener);
        btnPlay.setOnClickListener(clickListener);
        mDateDisplay = (TextView) findViewById(R.id.search_timeline_input_date);
        mTimeDisplay = (TextView) findViewById(R.id.search_timeline_input_time);

        chkPause = 0;
        am = (android.app.ActivityManager)getSystemService(ACTIVITY_SERVICE);
        mytzman = ITX.timeZoneManager;
        if(timeMill == 0) timeMill = ITX.curr_gmttime * 1000L;
    	// Before the time zone reply the manager may be null; mCalendar then stays null and
    	// initDateTime leaves the date fields at 0 until init() runs again.
    	if(mytzman != null) {
    		mCalendar = mytzman.getCalendar(timeMill);
    		isAmongDST = mytzman.isDateAmongDST(timeMill);
    	}
        initDateTime(timeMill);
        
        mTimeMargin = (ImageView) findViewById(R.id.timeline_margin);
        mTimelineBar = findViewById(R.id.timeline_bar);
        mTimelineLayout = findViewById(R.id.timeline_layout);

		httpTryCount.put("requestTimezone",0);
        // The device-info request is not registered in httpInitJobs, so its init() call can never
        // be the one that unblocks readiness on its own.
        retrofitManager.enqueueInfoJS(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                ITX.setDeviceInformationByInfoJS(StringResponseParser.Companion.parseInfoJSToMap(response.body()));
                init();
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
            }
        });

        // Registered as false before enqueueing, so an earlier callback cannot find every job done
        // before authority data has arrived.
        httpInitJobs.put("requestAuthData", false);
        retrofitManager.enqueueUserAuthority(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                HashMap<String, String> resultMap = StringResponseParser.Companion.parseStringBodyToMap(response.body());
                httpInitJobs.put("requestAuthData", true);
                nfAuthChecker.update(resultMap);
                init();
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
            }
        });

		// Registers the third job; until it succeeds init() does nothing.
		requestTimezone();
    }
    
    private void requestTimezone() {
		// Resetting the job and isInit makes init() run again with the fresh time zone, even if it
		// has already run.
		httpInitJobs.put("requestTimezone",false);
		isInit = false;
		retrofitManager.fetch(conn.getFullURL(), conn.getUserId(), conn.getUserPw())
                .request("get_setup.system.datetime_tzinfo")
				.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Only a 200 reply installs a new time zone manager; any other code leaves
                        // the job false, so init() keeps waiting.
                        if(response.code() == 200) {
                            ITX.timeZoneManager = ITX.procTimeZone(StringResponseParser.Companion.parseStringBodyToMap(response.body()));
                            mytzman = ITX.timeZoneManager;
                            httpInitJobs.put("requestTimezone",true);
                            init();
                        } else {
                            httpTryCount.put("requestTimezone", httpTryCount.get("requestTimezone") + 1);
                        }
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        t.printStackTrace();
                    }
            	});
    }

    private void requestSearchByTimeline(long unixts) {
        // unixts is the day's midnight in epoch seconds, and with 600-second resolution and 144
        // slots the request spans exactly that day.
        retrofitManager.enqueueSearchTimelineData(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), unixts, nResolution, nCount, 1, callbackSearchTimelineData);
    }

    private retrofit2.Callback<String> callbackSearchTimelineData = new retrofit2.Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // A 200 reply refreshes the date and time labels, then stores the validated timeline;
            // a null result still repaints, with the default bitmap for each channel.
            if(response.code() == 200) {
                updateDisplay();
                strTimelineData = getTimelineData(response.body());
                mHandler.sendMessage(Message.obtain(mHandler,TIMELINE_REPAINT));
            } else {
                // DISCONNECT is posted first, then a second code that depends on the status; 401
                // maps to PERMISSION_DENIED. Each alert's Ok button finishes the activity.
                mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
                if(response != null && response.code() == 401) {
                    mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler,FAIL_GET_TIMELINE));
                }
            }
        }
        @Override
        public void onFailure(Call<String> call, Throwable t) {
            t.printStackTrace();
        }
    };

    private boolean isInit = false;
	/**
	 * Returns true only if every registered job is true; an empty map counts as prepared.
	 */
	private boolean isPrepared(){
		Boolean allJobPrepared = true;
		for(Map.Entry<String,Boolean> job : httpInitJobs.entrySet()){
			if(!job.getValue()){
				allJobPrepared = false;
				break;
			}

			if(!job.getValue()){
				allJobPrepared = false;
				break;
			}
		}
		return allJobPrepared;
	}

	/**
	 * Result comes from nfAuthChecker, which is filled by the authority callback in onCreate.
	 */
	private boolean checkUserAuthority() {
        //nvr search timeline
        return nfAuthChecker.hasAuthority(3);
    }

	/**
	 * Called from every HTTP callback. It proceeds once, and only after every job in httpInitJobs
	 * reports true, then fetches the timeline from midnight of the selected day; a user without the
	 * search right is told so instead.
	 */
	private void init()
	{
		// isInit makes the body run once per readiness cycle; requestTimezone clears it to allow
		// another pass.
		if(!isInit && isPrepared()){
		    if(!checkUserAuthority()) {
                mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
                // Returns before isInit is set, so a later callback that finds everything prepared
                // posts the denial again.
                return;
            }
			// Rebuilds the calendar and date fields because mytzman may only now have been set by
			// the time zone callback.
			if(timeMill == 0) timeMill = ITX.curr_gmttime * 1000L;
			if(mytzman != null) {
				mCalendar = mytzman.getCalendar(timeMill);
				isAmongDST = mytzman.isDateAmongDST(timeMill);
			}
			initDateTime(timeMill);

			// The request always starts at 00:00:00 of the selected day; the selected time only
			// moves the bar.
			requestSearchByTimeline(getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
			isInit = true;
		}
	}
	
    /**
     * Activity가 SUspend 되었다가 다시 활성화 될 때...
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Activity가 Suspend 될 때...
     */
    @Override
    protected void onPause() {
    	// chkPause is 0 unless a button launched another activity, so leaving by any other route
    	// calls restartPackage on this app's package.
    	if(chkPause == 0)
    		am.restartPackage(getPackageName());
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initialize() {
    }

    /**
     * Renders one channel's slots into a bitmap nTLStatusWidth pixels wide and 11 pixels tall,
     * then scales it to the status cell's height; it needs nTLStatusWidth above 0, which
     * drawTimelineBar sets before calling.
     */
    private Bitmap fillTimeLine(int ch) {
        Bitmap bitmap_backup = BitmapFactory.decodeResource(getResources(), R.drawable.search_timeline_status_0);
        Bitmap bitmapRecNone = Bitmap.createScaledBitmap(bitmap_backup, nTLStatusWidth, 11, false);
        if(strTimelineData != null) {
        	// Channel ch owns characters ch*144 to (ch+1)*144 - 1; for example channel 1 takes
        	// 144..287.
        	String strCh = strTimelineData.substring(nCount * ch, nCount * (ch + 1));
        	for (int col = 0; col < nTLStatusWidth; col++)
        	{
        		// Maps each pixel column to a slot: with width 288, column 100 reads slot
        		// 144*100/288 = 50. A '0' gets one color and any other character the other,
        		// painted on rows 2 to 8.
        		if(strCh.charAt(nCount * col / nTLStatusWidth) == '0') {
        			bitmapRecNone.setPixel(col, 2, 0xff8a8d93);
        			bitmapRecNone.setPixel(col, 3, 0xff8a8d93);
        			bitmapRecNone.setPixel(col, 4, 0xff8a8d93);
        			bitmapRecNone.setPixel(col, 5, 0xff8a8d93);
        			bitmapRecNone.setPixel(col, 6, 0xff8a8d93);
        			bitmapRecNone.setPixel(col, 7, 0xff8a8d93);
        			bitmapRecNone.setPixel(col, 8, 0xff8a8d93);
        		} else {
        			bitmapRecNone.setPixel(col, 2, 0xff40d0cb);
        			bitmapRecNone.setPixel(col, 3, 0xff40d0cb);
        			bitmapRecNone.setPixel(col, 4, 0xff40d0cb);
        			bitmapRecNone.setPixel(col, 5, 0xff40d0cb);
        			bitmapRecNone.setPixel(col, 6, 0xff40d0cb);
        			bitmapRecNone.setPixel(col, 7, 0xff40d0cb);
        			bitmapRecNone.setPixel(col, 8, 0xff40d0cb);
        		}        		
        	}
        }
        return Bitmap.createScaledBitmap(bitmapRecNone, nTLStatusWidth, nTLStatusHeight, false);
    }

    /**
     * Managed dialogs are built once per id here and reused, and onPrepareDialog refreshes the
     * pickers before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Context context;
        int api = Build.VERSION.SDK_INT;

        switch (id) {
            case PERMISSION_DENIED:
                return displayAlertDialog(SearchByTimelineActivity.this, "No permission", "User authority setting has been changed by administrator.");
            case DISCONNECT:
                return displayAlertDialog(SearchByTimelineActivity.this,  "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
            case FAIL_GET_TIMELINE:
            	return displayAlertDialog(SearchByTimelineActivity.this, "Fail get time line", "Failed to retrieve data..\nPlease try again in a little while.");
            case IN_PROGRESS:
            	ProgressDialog progress = new ProgressDialog(this);
            	progress.setMessage("Please wait while loading...");
            	progress.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	progress.setCancelable(true);
                progress.setIndeterminate(true);
            	return progress;
            case DATE_DIALOG_ID:
            	// On API 23 and up the date picker gets the app theme, and the time picker a light
            	// device theme in 24-hour mode; older APIs use 12-hour mode.
            	if(api >= Build.VERSION_CODES.M) {
                	return new DatePickerDialog(this, R.style.AppBaseTheme, mDateSetListener, nYear, nMonthOfYear, nDayOfMonth);
            	} else {
            		return new DatePickerDialog(this, mDateSetListener, nYear, nMonthOfYear, nDayOfMonth);
            	}
            case TIME_DIALOG_ID:
            	if(api >= Build.VERSION_CODES.M) {
            		context = new ContextThemeWrapper( this, android.R.style.Theme_DeviceDefault_Light_Dialog );
                	return new TimePickerDialog(context, mTimeSetListener, nHourOfDay, nMinute, true);
            	} else {
                	return new TimePickerDialog(this, mTimeSetListener, nHourOfDay, nMinute, false);
            	}
        }
        return null;
    }

    /**
     * Every alert is non-cancelable and its only button finishes the activity, so each error
     * dialog ends this screen.
     */
    public Dialog displayAlertDialog(Context context, String titleText, String msgText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(titleText);
        builder.setMessage(msgText);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SearchByTimelineActivity.this.finish();
			}
		});
        builder.setCancelable(false);

        return builder.create();
    }
    

    /**
     * Cached picker dialogs would otherwise reopen with the first values they were given, so they
     * are reset to the current fields each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(nYear, nMonthOfYear, nDayOfMonth);
                break;
            case TIME_DIALOG_ID:
                ((TimePickerDialog) dialog).updateTime(nHourOfDay, nMinute);
                break;
        }
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // A new date keeps the selected hour and minute and reloads that day's timeline.
            nYear = year;
            nMonthOfYear = monthOfYear;
            nDayOfMonth = dayOfMonth;
            retrieveTimeLine();
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds reset to 0 because the picker has none; the reload still asks for the same
            // day from midnight and only updates the labels and the bar position.
            nHourOfDay = hourOfDay;
            nMinute = minute;
            nSecond = 0;

            retrieveTimeLine();
        }
    };
    
    /**
     * Splits an epoch-ms instant into the nYear..nSecond fields with the device time zone; it does
     * nothing while mCalendar is null.
     */
    private void initDateTime(long timeMill) {
    	if(mCalendar == null) return;
        nYear = mCalendar.get(Calendar.YEAR);
        mTimeZone = (MySimpleTimeZone) mCalendar.getTimeZone();

        // When ITX.infoDst is not 1 and the zone has DST savings, the fields come from the instant
        // savings earlier, so with 3600000 ms savings a 14:30 local reading shows as 13:30; the
        // year is taken before the shift, and mCalendar is restored afterwards.
        if (ITX.infoDst != 1 && mTimeZone.getDSTSavings() != 0) {
            mCalendar = mytzman.getCalendar(timeMill - mTimeZone.getDSTSavings());
            nMonthOfYear = mCalendar.get(Calendar.MONTH);
            nDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
            nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
            nMinute = mCalendar.get(Calendar.MINUTE);
            nSecond = mCalendar.get(Calendar.SECOND);
            mCalendar = mytzman.getCalendar(timeMill);
        } else {
            nMonthOfYear = mCalendar.get(Calendar.MONTH);
            nDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
            nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
            nMinute = mCalendar.get(Calendar.MINUTE);
            nSecond = mCalendar.get(Calendar.SECOND);            
        }
    }
    
    /**
     * month is zero-based as in Calendar. set() leaves milliseconds at the current time, and
     * dividing by 1000 drops them, so the result is whole epoch seconds.
     */
    private long getUnixTimestamp(int year, int month, int day, int hour, int minute, int second, MySimpleTimeZone timezone) {
        Calendar cal = Calendar.getInstance(timezone);
        cal.set(year, month, day, hour, minute, second);
        return cal.getTimeInMillis() / 1000;
    }
    
    // Adjusts the per-channel recording slots around a DST switch within the requested day
    private void applyDST(long timeMill, Map<String, String> resultMap) {
    	// Reads the raw reply string; the local name hides the field of the same name.
    	String strTimelineData = resultMap.get("RTRes");
        if(strTimelineData == null) return;
    	
        StringBuffer sbTimelineData = new StringBuffer(strTimelineData);
		// range is one slot in ms: 86400000 / 144 = 600000.
		int range = 86400 * 1000 / nCount;
		Calendar cal = mytzman.getCalendar(timeMill);
		// Compares DST state at the first and last millisecond of the day; a difference means a
		// transition falls inside it.
		Calendar cal2 = mytzman.getCalendar(timeMill + 86400000L - 1);
		
		Boolean inDst = mTimeZone.inDaylightTime(cal.getTime());
		if (inDst != mTimeZone.inDaylightTime(cal2.getTime())) {
			// Savings in ten-minute slots: 3600000 / 1000 / 60 / 10 = 6.
			int nDSTSavingsBase = mTimeZone.getDSTSavings() / 1000 / 60 / 10;
			if (inDst) {
				long tsDstEnd = mTimeZone.getDstEndTime();
				for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
					// Slot index is the channel's base offset plus the transition time divided by
					// range; channel 2 starts at 288.
					int i = (int) (ch * nCount + tsDstEnd / range);
					for (int j = i; j < i + nDSTSavingsBase; j++) {
						// Stops when j, or its partner j + nDSTSavingsBase, leaves this channel or
						// the whole string, so no index runs past the data.
						if (j + nDSTSavingsBase >= nCount * ITX.infoDVRChannel || j + nDSTSavingsBase >= nCount * (ch + 1) || j >= nCount * (ch + 1))
							break;
						else if (strTimelineData.charAt(j) != '0' && strTimelineData.charAt(j + nDSTSavingsBase) != '0')
							sbTimelineData.setCharAt(j, 'A');
						else if (strTimelineData.charAt(j) == '0' && strTimelineData.charAt(j + nDSTSavingsBase) != '0')
							sbTimelineData.setCharAt(j, 'B');
						else if (strTimelineData.charAt(j) == '0' && strTimelineData.charAt(j + nDSTSavingsBase) != '0')
							sbTimelineData.setCharAt(j, 'C');
					}
				}
			} else {
				// The DST-start case marks slots from the start transition with the same pair
				// comparison: 'A' when both slot j and slot j + nDSTSavingsBase are recorded, 'B'
				// when only the later one is.
				long tsDstBegin = mTimeZone.getDstStartTime();
				char[] zeroTimeVector = new char[nDSTSavingsBase];
				Arrays.fill(zeroTimeVector, '0');
				String strUnChangeTimeVector = new String(zeroTimeVector);

				for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
					int i = (int) (ch * nCount + tsDstBegin / range);
					for (int j = i; j < i + nDSTSavingsBase; j++) {
						if (j + nDSTSavingsBase >= nCount * ITX.infoDVRChannel || j + nDSTSavingsBase >= nCount * (ch + 1) || j >= nCount * (ch + 1))
							break;
						else if (strTimelineData.charAt(j) != '0' && strTimelineData.charAt(j + nDSTSavingsBase) != '0')
							sbTimelineData.setCharAt(j, 'A');
						else if (strTimelineData.charAt(j) == '0' && strTimelineData.charAt(j + nDSTSavingsBase) != '0')
							sbTimelineData.setCharAt(j, 'B');
						else if (strTimelineData.charAt(j) == '0' && strTimelineData.charAt(j + nDSTSavingsBase) != '0')
							sbTimelineData.setCharAt(j, 'C');
					}
				}
			}
			// The marked copy replaces RTRes only when a transition was found; fillTimeLine treats
			// 'A' and 'B' as recorded, since they are not '0'.
			resultMap.put("RTRes", sbTimelineData.toString());
		}    	
    }
    
    private String getTimelineData(String response) {
    	Map<String, String> resultMap;
    	// Midnight of the selected day in seconds, converted to ms for applyDST.
    	long currTimeUnix = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
    	resultMap = StringResponseParser.Companion.parseStringBodyToMap(response);
    	applyDST(currTimeUnix * 1000, resultMap);
    	
    	// Accepts the data only with a zero return code and exactly 144 characters per channel;
    	// for 4 channels that is 576.
    	if(resultMap.get("return_code") != null && resultMap.get("RTRes") != null
    			&& resultMap.get("return_code").equals("0x00000000")
    			&& resultMap.get("RTRes").length() == nCount * ITX.infoDVRChannel) {
    		return resultMap.get("RTRes");
    	} else {
    		return null;
    	}
    }

    private void updateDisplay() {
        // Calendar months are zero-based, hence the + 1; the labels read like 2024.03.05 and
        // 09:07:00.
        mDateDisplay.setText(new StringBuilder()
                .append(nYear).append(".")
                .append(pad(nMonthOfYear + 1)).append(".")
                .append(pad(nDayOfMonth)));

        mTimeDisplay.setText(new StringBuilder()
                .append(pad(nHourOfDay)).append(":")
                .append(pad(nMinute)).append(":")
                .append(pad(nSecond)));
    }
    
    private void retrieveTimeLine() {
    	requestSearchByTimeline(getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
    	updateDisplay();
    }
    
    private void drawTimelineBar() {
    	// Geometry comes from the laid-out first status cell; TimelineLayout.mStatus must hold at
    	// least ITX.infoDVRChannel views.
    	View firstChannelCell = TimelineLayout.mStatus[0];
    	View mLayout = (View) firstChannelCell.getParent().getParent();

    	nTLLayoutLeft = mLayout.getLeft();
    	nTLLayoutHeight = mLayout.getHeight();
    	nTLStatusLeft = firstChannelCell.getLeft();
    	nTLStatusWidth = firstChannelCell.getWidth();
    	nTLStatusHeight = firstChannelCell.getHeight();
    	nTLScopeMinX = nTLLayoutLeft + nTLStatusLeft;
    	nTLScopeMaxX = nTLScopeMinX + nTLStatusWidth;
    	nTLScopeMinY = nTLStatusTop;
    	nTLScopeMaxY = nTLLayoutHeight;
    	
    	mTimeMargin.setMinimumWidth(nTLScopeMinX);
    	
    	Timeline timeline = new Timeline(nTLStatusWidth, nTLStatusHeight);
        for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
            TimelineLayout.mStatus[ch].setImageDrawable(timeline);
            TimelineLayout.mStatus[ch].setMinimumHeight(nTLStatusHeight);
            BitmapDrawable drawable = new BitmapDrawable(fillTimeLine(ch));
            TimelineLayout.mStatus[ch].setBackgroundDrawable(drawable);
        }
    	// Minutes since midnight scaled to the bar width: with width 720, min x 100 and 13:30 (810
    	// minutes), 720*810/1440 = 405, so the position is 505.
    	int pxBarPos = nTLScopeMinX + nTLStatusWidth * (60*nHourOfDay + nMinute) / 1440;
    	// Left padding sets the bar view's content at the position minus 8 px, the same offset
    	// that onTouchEvent uses.
    	mTimelineBar.setPadding(pxBarPos - 8, 0, -8, 0);
    }

    private String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	float x = event.getX();
    	event.getY();

        switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
		    	// x is clamped to the drawn timeline so that the derived time stays within 0..1440
		    	// minutes; at the right edge this yields hour 24, minute 0.
		    	if(x < nTLScopeMinX) x = nTLScopeMinX;
		    	else if(x > nTLScopeMaxX) x = nTLScopeMaxX;
		    	mTimelineBar.setPadding((int)x - 8, 0, -8, 0);
		    	mTimelineBar.invalidate();
		    	// Inverse of the mapping in drawTimelineBar: with min x 100 and width 720, x = 460
		    	// gives 1440*360/720 = 720 minutes, which is 12:00.
		    	int nMinutes = (int) (1440 * (x - nTLScopeMinX) / nTLStatusWidth);
		    	nHourOfDay = nMinutes / 60;
		    	nMinute = nMinutes % 60;
		    	nSecond = 0;
		    	updateDisplay();
	    		break;
	    	case MotionEvent.ACTION_MOVE:
		    	if(x < nTLScopeMinX) x = nTLScopeMinX;
		    	else if(x > nTLScopeMaxX) x = nTLScopeMaxX;
		    	mTimelineBar.setPadding((int)x - 8, 0, -8, 0);
		    	mTimelineBar.invalidate();
		    	nMinutes = (int) (1440 * (x - nTLScopeMinX) / nTLStatusWidth);
		    	nHourOfDay = nMinutes / 60;
		    	nMinute = nMinutes % 60;
		    	nSecond = 0;
		    	updateDisplay();
	    	    break;
	    	case MotionEvent.ACTION_UP:
	    		break;
    	}
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A relay disconnect during playback is passed up to this screen's caller, and the
        // activity closes.
        if (requestCode == LiveViewActivity.PLAYBACK_FOR_RESULT && resultCode == LiveViewActivity.RTSP_DISCONNECT_BY_RELAY) {
            setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY);
            finish();
        }

        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
            	// The picker returns the channel as a string extra, which is parsed into the
            	// playback channel and shown in its label.
            	playbackCh = Integer.parseInt(data.getStringExtra("ch"));
            	((TextView)findViewById(R.id.search_timeline_input_ch)).setText(Integer.toString(playbackCh));
            }
        } else if(requestCode == LiveViewActivity.PLAYBACK_FOR_RESULT) {
            if (resultCode == RESULT_OK) {
            	// Returning normally from playback reloads the selected day's timeline.
            	requestSearchByTimeline(getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
            }
        }
    }
}
