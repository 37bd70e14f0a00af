/*
 * Shows a screen where the user picks a start and end date-time and event-type checkboxes, asks
 * the connected device for matching event logs over HTTP, lists them, and opens playback at a
 * tapped entry. onResume enqueues three requests: device info, user authority and timezone. Each
 * successful request calls init, which waits until every job recorded in httpInitJobs is true and
 * then runs at most once per instance. Network callbacks never touch the list directly: they post
 * codes to mHandler, which shows or dismisses dialogs and calls updateLogDisplay. The filters and
 * time range are kept in the instanceState Bundle, which is passed to playback and, when it comes
 * back in the intent extras, is restored by init to rerun the search.
 */
package com.melsalix.nviewer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.dorvero.bigbrother.views.LogListAdapter;
import com.melsalix.NfAuthChecker;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.ConnectionListActivity;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.utils.MyTimeZoneManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchByLogActivity extends Activity {
    /**
     * Message codes handled by mHandler. PERMISSION_DENIED, DISCONNECT and FAIL_GET_LOG also serve
     * as dialog ids in onCreateDialog, and IN_PROGRESS is the progress dialog id that
     * PROGRESS_SHOW opens and PROGRESS_GONE closes.
     */
    protected static final int INITIALIZE_OK = 0;
    private static final int TOAST_MESSAGE = 1;
    private static final int PERMISSION_DENIED = -4;
    private static final int DISCONNECT = -5;
    private static final int FAIL_GET_LOG = -6;
    private static final int IN_PROGRESS = 4;
    protected static final int PROGRESS_GONE = -7;
    protected static final int PROGRESS_SHOW = -8;
    private static final int LOG_REPAINT = -9;

    private Button btnLiveView;
    private ImageView btnSearch;

    private CheckBox mAlarm;
    private CheckBox mMotion;
    private CheckBox mRecord;
    private CheckBox mEtc;
    private CheckBox mVA;

    private ListView mLogList;

    private TextView mDateDisplay1;
    private TextView mTimeDisplay1;
    private TextView mDateDisplay2;
    private TextView mTimeDisplay2;

    ActivityManager am;
    /**
     * Sent as the "back" extra to PlaybackActivity when a log entry is tapped.
     */
    private final int PREV_STEP_LOGVIEW_ACTIVITY = 2;

    /**
     * While 0, onPause restarts this app's package. Every deliberate exit (live view button, alert
     * Ok, opening playback) sets it to 1 first, and onResume puts it back to 0.
     */
    int chkPause;
    /**
     * Milliseconds read from the "selTime" extra; init replaces 0 with the device's current time.
     */
    long timeMill;

    private LogListAdapter logAdapter;

    /**
     * Backing list shared with logAdapter. updateLogDisplay changes it in place and then notifies
     * the adapter, so it must not be swapped for a new list.
     */
    private ArrayList<LogItem> logItemList = new ArrayList<LogItem>();
    /**
     * Bounds of the search range. getLogData turns their instants into seconds, and their zone
     * comes from mytzman so the pickers and labels show the device's local fields.
     */
    private Calendar startTimeCalandar = new GregorianCalendar();
    private Calendar endTimeCalandar = new GregorianCalendar();
    private MyTimeZoneManager mytzman;

    Connection conn;
    int connectionRetryCount = 0;

    /**
     * Set only at the end of init and never cleared, so init's setup runs once per activity
     * instance even though each request callback calls it.
     */
    private boolean isInit = false;

    protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
    /**
     * Maps a request tag to its completion flag. requestAuthData and requestTimezone insert false
     * before enqueueing and set true on success, and isPrepared reads the map. requestInfoJs does
     * not register here, so it does not hold back init.
     */
    protected Map<String, Boolean> httpInitJobs = new HashMap<String, Boolean>();

    private String tagRequestTimezone = "requestTimezone";

    private Context mContext;
    /**
     * Snapshot of filters and range. It comes from the intent extras in onCreate, is rebuilt by
     * getLogData and updateLogDisplay, and is sent to playback.
     */
    private Bundle instanceState;

    /**
     * Dialog ids for the four pickers. They share onCreateDialog's switch with IN_PROGRESS and the
     * negative error ids, so all these values must stay distinct.
     */
    public static final int DATE1_DIALOG_ID = 0;
    public static final int DATE2_DIALOG_ID = 1;
    public static final int TIME1_DIALOG_ID = 2;
    public static final int TIME2_DIALOG_ID = 3;

    //Retrofit
    private RetrofitManager retrofitManager;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.log_view);

        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with at least "conn". A missing "instanceState" leaves the field null, and init
        // then uses the default range.
        Bundle bundle = getIntent().getExtras();

        conn = bundle.getParcelable("conn");
        instanceState = bundle.getBundle("instanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Base context, used for the range-error toast in clickListener.
        mContext = getBaseContext();

        // Extras are read again on every resume. "selTime" defaults to 0 when absent, and init
        // turns 0 into the current time.
        Bundle bundle = getIntent().getExtras();

        conn = bundle.getParcelable("conn");
        timeMill = bundle.getLong("selTime");

        // One RetrofitManager per instance, kept across resumes.
        if (retrofitManager == null) {
            retrofitManager = new RetrofitManager();
        }

        // Views and listeners are looked up and attached on every resume. A new adapter wraps the
        // same logItemList, so entries already loaded reappear.
        btnLiveView = (Button) this.findViewById(R.id.title_btn_liveview);
        btnSearch = (ImageView) this.findViewById(R.id.title_btn_search);

        btnLiveView.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);

        mDateDisplay1 = (TextView) this.findViewById(R.id.log_view_date1);
        mTimeDisplay1 = (TextView) this.findViewById(R.id.log_view_time1);

        mDateDisplay2 = (TextView) this.findViewById(R.id.log_view_date2);
        mTimeDisplay2 = (TextView) this.findViewById(R.id.log_view_time2);

        mDateDisplay1.setOnClickListener(clickListener);
        mDateDisplay2.setOnClickListener(clickListener);
        mTimeDisplay1.setOnClickListener(clickListener);
        mTimeDisplay2.setOnClickListener(clickListener);

        mAlarm = (CheckBox) this.findViewById(R.id.log_view_check_alarm);
        mMotion = (CheckBox) this.findViewById(R.id.log_view_check_motion);
        mRecord = (CheckBox) this.findViewById(R.id.log_view_check_record);
        mEtc = (CheckBox) this.findViewById(R.id.log_view_check_etc);
        mVA = (CheckBox) this.findViewById(R.id.log_view_check_va);

        mLogList = (ListView) this.findViewById(R.id.log_view_log_list);
        logAdapter = new LogListAdapter(this, R.layout.log_view_log_list, logItemList);
        mLogList.setAdapter(logAdapter);

        mLogList.setOnItemClickListener(itemClickListener);

        connectionRetryCount = 0;

        //Retrofit
        requestInfoJs();
        // These calls only enqueue, as does requestInfoJs above. Their callbacks arrive later and
        // each calls init, so the order in which they complete does not matter.
        requestAuthData();
        requestTimezone();

        // Back to 0, so leaving without a deliberate navigation restarts the package again.
        chkPause = 0;

        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Takes the current timezone manager. requestTimezone's callback later replaces both
        // ITX.timeZoneManager and this field once the device answers.
        mytzman = ITX.timeZoneManager;
    }

    //Retrofit
    private void requestInfoJs() {
        // Parses the response body into a map, stores it through ITX.setDeviceInformationByInfoJS
        // and then tries init. A failed call does nothing.
        retrofitManager.enqueueInfoJS(
                conn.getFullURL(),
                conn.getUserId(),
                conn.getUserPw(),
                new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Map<String, String> deviceInformationMap = StringResponseParser.Companion.parseInfoJSToMap(response.body());
                        ITX.setDeviceInformationByInfoJS(deviceInformationMap);

                        init();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                    }
                }
        );
    }

    //Retrofit
    private void requestAuthData() {
        // Marked pending before enqueueing, so init cannot pass isPrepared until this response has
        // arrived.
        httpInitJobs.put("requestAuthData", false);
        retrofitManager.enqueueUserAuthority(
                conn.getFullURL(),
                conn.getUserId(),
                conn.getUserPw(),
                new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        HashMap<String, String> body = StringResponseParser.Companion.parseStringBodyToMap(response.body());
                        // The flag and nfAuthChecker.update both finish before init runs in the
                        // same callback, so checkUserAuthority sees the new data. On failure the
                        // flag stays false until a later onResume enqueues the request again.
                        httpInitJobs.put("requestAuthData", true);

                        nfAuthChecker.update(body);
                        init();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        t.printStackTrace();
                    }
                }
        );
    }

    //Retrofit
    private void requestTimezone() {
        httpInitJobs.put(tagRequestTimezone, false);

        // Requests the "get_setup.system.datetime_tzinfo" key. Success rebuilds
        // ITX.timeZoneManager from the parsed map and marks the job done. On failure the flag
        // stays false, so init does not proceed until a later onResume enqueues the request again.
        retrofitManager.fetch(conn.getFullURL(), conn.getUserId(), conn.getUserPw())
                .request("get_setup.system.datetime_tzinfo")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        HashMap<String, String> map = StringResponseParser.Companion.parseStringBodyToMap(response.body());
                        ITX.timeZoneManager = ITX.procTimeZone(map);
                        mytzman = ITX.timeZoneManager;
                        httpInitJobs.put(tagRequestTimezone, true);
                        init();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                    }
                });
    }

    private void init() {
        // Returns early when setup has already run or a tracked request is still pending. With an
        // empty map, isPrepared returns true.
        if (isInit || isPrepared() == false)
            return;

        // 사용자 접근 권한 검증
        if(!checkUserAuthority())
            mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));

        // A missing permission only posts PERMISSION_DENIED, and setup continues below. timeMill 0
        // means no time came in the extras. ITX.curr_gmttime is in seconds, so a value of 1000
        // becomes 1,000,000 ms.
        if(timeMill == 0){
            timeMill = ITX.curr_gmttime*1000L;
        }

        if (ITX.infoTimeZone != Integer.MIN_VALUE)
            TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]);
        else
            TimeZone.getDefault();

        // Restore branch: the flags and both instants come from the saved Bundle, and each
        // calendar gets the zone mytzman gives for its own instant. setTimeZone after
        // setTimeInMillis keeps the instant and only changes the displayed fields. The search is
        // then rerun at once.
        if (instanceState != null) {
            mAlarm.setChecked(instanceState.getBoolean("mAlarmIsChecked"));
            mMotion.setChecked(instanceState.getBoolean("mMotionIsChecked"));
            mRecord.setChecked(instanceState.getBoolean("mContinuousIsChecked"));
            mEtc.setChecked(instanceState.getBoolean("mEtcIsChecked"));
            mVA.setChecked(instanceState.getBoolean("mVAIsChecked"));

            startTimeCalandar.setTimeInMillis(instanceState.getLong("startTimeInMills"));
            startTimeCalandar.setTimeZone(mytzman.getTimezone(instanceState.getLong("startTimeInMills")));

            endTimeCalandar.setTimeInMillis(instanceState.getLong("endTimeInMills"));
            endTimeCalandar.setTimeZone(mytzman.getTimezone(instanceState.getLong("endTimeInMills")));
            getLogData();
        } else {
            // Default branch: all filters are off, and the range runs from midnight to now in the
            // device zone. For a device time of 14:25:37, start becomes 00:00:00 of the same day
            // and end stays 14:25:37. Milliseconds are not reset, but curr_gmttime*1000 has none.
            mAlarm.setChecked(false);
            mMotion.setChecked(false);
            mRecord.setChecked(false);
            mEtc.setChecked(false);
            mVA.setChecked(false);

            startTimeCalandar.setTimeInMillis(ITX.curr_gmttime * 1000L);
            startTimeCalandar.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));

            endTimeCalandar.setTimeInMillis(ITX.curr_gmttime * 1000L);
            endTimeCalandar.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));

            startTimeCalandar.set(Calendar.HOUR_OF_DAY, 0);
            startTimeCalandar.set(Calendar.MINUTE, 0);
            startTimeCalandar.set(Calendar.SECOND, 0);
        }
        // Labels are filled from the calendars in both branches, before isInit is set.
        initDateTimeDisplay();
        isInit = true;
    }

    private boolean isPrepared() {
        // A false flag means that request has not yet succeeded. The method returns true only when
        // every tracked request has succeeded.
        for (Entry<String, Boolean> entry : httpInitJobs.entrySet()) {
            if (entry.getValue().booleanValue() == false) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // A pause that no deliberate navigation preceded restarts the app package through
        // ActivityManager. Code that leaves this screen on purpose must set chkPause to 1 before
        // it does.
        if (chkPause == 0)
            am.restartPackage(getPackageName());
        super.onPause();
    }

    private void initialize() {
    }

    /**
     * Writes both bounds as yyyy/MM/dd and HH:mm:ss. Calendar.MONTH is zero-based, so month 0 with
     * day 5 is shown as "/01/05".
     */
    private void initDateTimeDisplay() {

        mDateDisplay1.setText(new StringBuilder().append(startTimeCalandar.get(Calendar.YEAR)).append("/").append(
                pad(startTimeCalandar.get(Calendar.MONTH) + 1)).append("/").append(pad(startTimeCalandar.get(Calendar.DAY_OF_MONTH))));

        mDateDisplay2.setText(new StringBuilder().append(endTimeCalandar.get(Calendar.YEAR)).append("/").append(
                pad((endTimeCalandar.get(Calendar.MONTH) + 1))).append("/").append(pad(endTimeCalandar.get(Calendar.DAY_OF_MONTH))));

        mTimeDisplay1.setText(new StringBuilder().append(pad(startTimeCalandar.get(Calendar.HOUR_OF_DAY))).append(":").append(
                pad(startTimeCalandar.get(Calendar.MINUTE))).append(":").append(pad(startTimeCalandar.get(Calendar.SECOND))));

        mTimeDisplay2.setText(new StringBuilder().append(pad(endTimeCalandar.get(Calendar.HOUR_OF_DAY))).append(":").append(
                pad(endTimeCalandar.get(Calendar.MINUTE))).append(":").append(pad(endTimeCalandar.get(Calendar.SECOND))));
    }

    private boolean checkUserAuthority(){
        // Asks nfAuthChecker about authority 3, using the data stored by requestAuthData's
        // callback.
        return nfAuthChecker.hasAuthority(3);
    }

    private void getLogData() {
        // Posted before the request is enqueued, so the handler shows the progress dialog ahead of
        // the PROGRESS_GONE that the response posts. dismissDialog needs the dialog to have been
        // shown first.
        mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_SHOW));

        // A new snapshot replaces any earlier Bundle. Playback receives it, and init restores from
        // it.
        instanceState = new Bundle();

        instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
        instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
        instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
        instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
        instanceState.putBoolean("mVAIsChecked", mVA.isChecked());

        instanceState.putLong("startTimeInMills", startTimeCalandar.getTimeInMillis());
        instanceState.putLong("endTimeInMills", endTimeCalandar.getTimeInMillis());

        // Milliseconds become whole seconds by integer division, dropping the remainder: 1,000,999
        // ms gives 1000 s.
        long start_time = startTimeCalandar.getTimeInMillis() / 1000;
        long end_time = endTimeCalandar.getTimeInMillis() / 1000;
        int warning_alarm1 = 0;
        int warning_alarm2 = 0;
        int warning_alarm3 = 0;
        int warning_alarm4 = 0;
        int warning_alarm5 = 0;
        int warning_alarm6 = 0;
        int warning_alarm7 = 0;
        int warning_alarm8 = 0;

        // Each checkbox maps to one flag, except Etc, which switches on flags 4 through 7
        // together. Unchecked boxes leave their flags at 0.
        if (mAlarm.isChecked())
            warning_alarm1 = 1;
        if (mMotion.isChecked())
            warning_alarm2 = 1;
        if (mRecord.isChecked())
            warning_alarm3 = 1;
        if (mEtc.isChecked()) {
            warning_alarm4 = 1;
            warning_alarm5 = 1;
            warning_alarm6 = 1;
            warning_alarm7 = 1;
        }
        if (mVA.isChecked())
            warning_alarm8 = 1;

        // The literal 0, 0 and 1 arguments are passed unchanged with every search.
        retrofitManager.enqueueSearchEventLog(
                conn.getFullURL(),
                conn.getUserId(),
                conn.getUserPw(),
                start_time,
                0,
                end_time,
                0,
                warning_alarm1,
                warning_alarm2,
                warning_alarm3,
                warning_alarm4,
                warning_alarm5,
                warning_alarm6,
                warning_alarm7,
                warning_alarm8,
                1,
                new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // On HTTP 200 the body is parsed and both messages go to mHandler. The
                        // handler processes them in order, so the progress dialog closes before
                        // the list is rebuilt.
                        if(response.code() == HttpURLConnection.HTTP_OK) {
                            HashMap<String, String> map = StringResponseParser.Companion.parseStringBodyToMap(response.body());
                            mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
                            mHandler.sendMessage(Message.obtain(mHandler, LOG_REPAINT, map));
                        } else {
                            // Any other status closes the progress dialog. A 401 then shows the
                            // permission dialog, and every other code shows the connection-lost
                            // dialog.
                            mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
                            if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                                mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
                            else
                                mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // A transport failure only prints the stack trace; no message is posted to
                        // mHandler.
                        t.printStackTrace();
                    }
                }
        );

    }

    @SuppressLint("NewApi")
    private void updateLogDisplay(Map<String, String> map) {
        // Search is disabled while the list is rebuilt and enabled again at the end. The snapshot
        // is taken again so instanceState matches the shown results.
        btnSearch.setEnabled(false);
        instanceState = new Bundle();
        instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
        instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
        instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
        instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
        instanceState.putBoolean("mVAIsChecked", mVA.isChecked());

        instanceState.putLong("startTimeInMills", startTimeCalandar.getTimeInMillis());
        instanceState.putLong("endTimeInMills", endTimeCalandar.getTimeInMillis());

        // A missing "result_count" gives 0 and the empty-result toast. A value that is not an
        // integer makes Integer.valueOf throw NumberFormatException.
        String key = "result_count";
        int total = 0;
        if (null != map.get(key))
            total = Integer.valueOf(map.get(key));

        if (total == 0) {
            logItemList.clear();
            Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();
        } else {
            logItemList.clear();
            // i walks the response keys date0/log0, date1/log1 and so on, while j numbers the kept
            // items. A rejected item decrements j so the numbers stay contiguous: if entry 1 of
            // entries 0 to 2 is dropped, the kept ones are numbered 1 and 2.
            for (int i = 0, j = 0; i < total; i++, j++) {
                // Dates are seconds, possibly fractional, so "12.5" becomes 12500 ms. A missing
                // date key makes Double.parseDouble throw.
                long mill = (long) (Double.parseDouble(map.get("date" + i)) * 1000);
                String msg = null;
                try {
                    // Log text is URL-decoded as UTF-8. A malformed escape throws
                    // IllegalArgumentException, and the raw text is kept instead.
                    msg = URLDecoder.decode(map.get("log" + i), "utf-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    msg = map.get("log" + i);
                } finally {
                    // Runs after either the decode or the fallback. LogItem decides from the
                    // message whether getLogData is null, and such items are not listed.
                    LogItem logItem = new LogItem(j + 1, mill, msg);
                    if (logItem.getLogData() != null)
                        logItemList.add(logItem);
                    else
                        j--;
                }
            }
        }
        // The adapter is notified once, after all items are added, because it reads logItemList
        // directly.
        logAdapter.notifyDataSetChanged();
        btnSearch.setEnabled(true);
    }

    private long getUnixTimestamp(Calendar date) {
        // Null gives 0; otherwise milliseconds are truncated to seconds.
        return date != null ? (date.getTimeInMillis() / 1000) : 0;
    }

    private void updateDisplay(View v) {
        // Refreshes only the label whose view id matches v, using the same formats as
        // initDateTimeDisplay. Each picker listener passes the label it changed.
        if (v.getId() == R.id.log_view_date1) {
            mDateDisplay1.setText(new StringBuilder().append(startTimeCalandar.get(Calendar.YEAR)).append("/").append(
                    pad(startTimeCalandar.get(Calendar.MONTH) + 1)).append("/").append(pad(startTimeCalandar.get(Calendar.DAY_OF_MONTH))));
        } else if (v.getId() == R.id.log_view_date2) {
            mDateDisplay2.setText(new StringBuilder().append(endTimeCalandar.get(Calendar.YEAR)).append("/").append(
                    pad((endTimeCalandar.get(Calendar.MONTH) + 1))).append("/").append(
                    pad(endTimeCalandar.get(Calendar.DAY_OF_MONTH))));

        } else if (v.getId() == R.id.log_view_time1) {
            mTimeDisplay1.setText(new StringBuilder().append(pad(startTimeCalandar.get(Calendar.HOUR_OF_DAY))).append(":").append(
                    pad(startTimeCalandar.get(Calendar.MINUTE))).append(":").append(pad(startTimeCalandar.get(Calendar.SECOND))));

        } else if (v.getId() == R.id.log_view_time2) {
            mTimeDisplay2.setText(new StringBuilder().append(pad(endTimeCalandar.get(Calendar.HOUR_OF_DAY))).append(":").append(
                    pad(endTimeCalandar.get(Calendar.MINUTE))).append(":").append(pad(endTimeCalandar.get(Calendar.SECOND))));
        }
    }

    private String pad(int c) {
        // Two-digit zero padding for calendar fields: 7 gives "07" and 12 stays "12".
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the date fields change; the time of day already in the calendar is kept. The
            // DatePicker month is zero-based like Calendar.MONTH, so it is stored as it is.
            // Nothing is searched until the search button is pressed.
            startTimeCalandar.set(Calendar.YEAR, year);
            startTimeCalandar.set(Calendar.MONTH, monthOfYear);
            startTimeCalandar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDisplay(mDateDisplay1);
        }
    };

    private DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Same as the start listener, applied to the end of the range.
            endTimeCalandar.set(Calendar.YEAR, year);
            endTimeCalandar.set(Calendar.MONTH, monthOfYear);
            endTimeCalandar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDisplay(mDateDisplay2);
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener1 = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds are reset to 0, so picking 09:30 gives 09:30:00. The date is untouched.
            startTimeCalandar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startTimeCalandar.set(Calendar.MINUTE, minute);
            startTimeCalandar.set(Calendar.SECOND, 00);
            updateDisplay(mTimeDisplay1);
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Same as the start listener, applied to the end of the range.
            endTimeCalandar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endTimeCalandar.set(Calendar.MINUTE, minute);
            endTimeCalandar.set(Calendar.SECOND, 00);
            updateDisplay(mTimeDisplay2);
        }
    };

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.title_btn_liveview) {
                // Set before finish so the onPause that follows does not restart the package.
                chkPause = 1;
                finish();
            } else if (v.getId() == R.id.title_btn_search) {
                // 검색하려는 시작시간이 종료시간보다 클경우 -> 잘못된검색임
                if (startTimeCalandar.getTimeInMillis() > endTimeCalandar.getTimeInMillis()) {
                    Toast.makeText(mContext, getString(R.string.searchbylogTimeerror), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Equal start and end times pass the check and are searched.
                getLogData();
            } else if (v.getId() == R.id.log_view_date1) {
                // showDialog builds each picker once through onCreateDialog and reuses it
                // afterwards.
                showDialog(DATE1_DIALOG_ID);
            } else if (v.getId() == R.id.log_view_date2) {
                showDialog(DATE2_DIALOG_ID);
            } else if (v.getId() == R.id.log_view_time1) {
                showDialog(TIME1_DIALOG_ID);
            } else if (v.getId() == R.id.log_view_time2) {
                showDialog(TIME2_DIALOG_ID);
            }

        }
    };

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected Dialog onCreateDialog(int id) {

        // Dialogs created through showDialog are cached per id, so each picker starts from the
        // calendar values at its first creation. From Android M the pickers use light themes and a
        // 24-hour clock; older versions get the default dialog and a 12-hour clock.
        int SDK_INT = Build.VERSION.SDK_INT;

        switch (id) {
            // DISCONNECT and FAIL_GET_LOG show the same connection-lost text.
            case DISCONNECT:
                return displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
            case FAIL_GET_LOG:
                return displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
            case PERMISSION_DENIED:
                return displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
            case DATE1_DIALOG_ID: {
                if(SDK_INT >= Build.VERSION_CODES.M)  {
                    return new DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert, mDateSetListener1, startTimeCalandar.get(Calendar.YEAR), startTimeCalandar.get(Calendar.MONTH), startTimeCalandar.get(Calendar.DAY_OF_MONTH));
                }
                else {
                    return new DatePickerDialog(this, mDateSetListener1, startTimeCalandar.get(Calendar.YEAR), startTimeCalandar.get(Calendar.MONTH), startTimeCalandar.get(Calendar.DAY_OF_MONTH));
                }
            }
            case DATE2_DIALOG_ID: {
                if(SDK_INT >= Build.VERSION_CODES.M)  {
                    return new DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert, mDateSetListener2, endTimeCalandar.get(Calendar.YEAR), endTimeCalandar.get(Calendar.MONTH), endTimeCalandar.get(Calendar.DAY_OF_MONTH));
                }
                else {
                    return new DatePickerDialog(this, mDateSetListener2, endTimeCalandar.get(Calendar.YEAR), endTimeCalandar.get(Calendar.MONTH), endTimeCalandar.get(Calendar.DAY_OF_MONTH));
                }
            }
            case TIME1_DIALOG_ID: {
                if(SDK_INT >= Build.VERSION_CODES.M)  {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                    return new TimePickerDialog(ctw, mTimeSetListener1, startTimeCalandar.get(Calendar.HOUR_OF_DAY), startTimeCalandar.get(Calendar.MINUTE), true);
                }
                else {
                    return new TimePickerDialog(this, mTimeSetListener1, startTimeCalandar.get(Calendar.HOUR_OF_DAY), startTimeCalandar.get(Calendar.MINUTE), false);
                }
            }
            case TIME2_DIALOG_ID: {
                if(SDK_INT >= Build.VERSION_CODES.M)  {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                    return new TimePickerDialog(ctw, mTimeSetListener2, endTimeCalandar.get(Calendar.HOUR_OF_DAY), endTimeCalandar.get(Calendar.MINUTE), true);
                }
                else {
                    return new TimePickerDialog(this, mTimeSetListener2, endTimeCalandar.get(Calendar.HOUR_OF_DAY), endTimeCalandar.get(Calendar.MINUTE), false);
                }
            }
            case IN_PROGRESS: {
                // Cancelable, so the user can close it with back while the request continues.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Please wait while loading...");
                dialog.getWindow().setFlags(LayoutParams.FLAG_BLUR_BEHIND,LayoutParams.FLAG_BLUR_BEHIND);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(true);
                dialog.setIndeterminate(true);
                return dialog;
            }
            default:
                return null;
        }
    }

    public Dialog displayAlertDialog(Context c, String title, String content) {
        // Non-cancelable alert whose only button leaves this screen. It is used for the connection
        // and permission errors.
        Builder builder = new AlertDialog.Builder(c);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(content);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Set so the onPause caused by finish does not restart the package.
                chkPause = 1;
                // Back to the live view, or to the connection list when the login is gone.
                Intent startIntent = new Intent(getBaseContext(), ITX.loginGroup == null ? ConnectionListActivity.class : LiveViewActivity.class);
                startIntent.putExtra("conn", conn);

                // With no login group, the result tells the caller that the relay connection is
                // gone.
                if (ITX.loginGroup == null)
                    setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY);

                finish(); // 스택위에 로그뷰액티비티를 지움
                // CLEAR_TOP brings an existing instance of the target forward and removes the
                // activities above it.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startIntent);

            }
        });

        builder.setCancelable(false);

        return builder.create();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When playback reports a relay disconnect, the same result is passed back and this screen
        // closes, so the chain of screens unwinds.
        if (requestCode == LiveViewActivity.PLAYBACK_FOR_RESULT) {
            if (resultCode == LiveViewActivity.RTSP_DISCONNECT_BY_RELAY) {
                setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY);
                finish();
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from the network
     * callbacks are handled on that thread, where views and dialogs can be touched.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case INITIALIZE_OK:
                    initialize();
                    break;
                case TOAST_MESSAGE:
                    toastMessage(msg);
                    break;
                case DISCONNECT:
                    showDialog(DISCONNECT);
                    break;
                case FAIL_GET_LOG:
                    showDialog(FAIL_GET_LOG);
                    break;
                case PROGRESS_SHOW:
                    showDialog(IN_PROGRESS);
                    break;
                case PROGRESS_GONE:
                    // dismissDialog expects IN_PROGRESS to have been shown by an earlier
                    // PROGRESS_SHOW.
                    dismissDialog(IN_PROGRESS);
                    break;
                case LOG_REPAINT:
                    // msg.obj is the map parsed in getLogData's callback; the unchecked cast
                    // relies on that.
                    updateLogDisplay((Map<String, String>)msg.obj);
                    break;
                case PERMISSION_DENIED:
                    showDialog(PERMISSION_DENIED);
                    break;
                default:
                    break;
            }
        }
    };

    private void toastMessage(Message msg) {
        // Expects a String in msg.obj and a Toast duration in arg1.
        Toast.makeText(this, (String) msg.obj, msg.arg1).show();
    }

    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Items without a channel are ignored.
            long millisec = logItemList.get(position).getMilliseconds();
            String ch = logItemList.get(position).getCh();

            if (ch != null) {
                Calendar selTime = new GregorianCalendar();
                selTime.setTimeInMillis(millisec);
                // Setting the zone to GMT keeps the instant. ITX.startTime receives that instant
                // in seconds.
                selTime.setTimeZone(TimeZone.getTimeZone("GMT"));

                ITX.startTime = getUnixTimestamp(selTime);
                chkPause = 1;

                Intent recIntent = new Intent();
                recIntent.setClass(getBaseContext(), PlaybackActivity.class);
                recIntent.putExtra("conn", conn);

                recIntent.putExtra("selTime", selTime.getTimeInMillis());
                // The channel is parsed as an integer; a non-numeric value throws
                // NumberFormatException.
                recIntent.putExtra("chId", Integer.parseInt(ch));
                recIntent.putExtra("back", PREV_STEP_LOGVIEW_ACTIVITY);
                // Passed on so this screen's filters and range can be restored when playback
                // returns here.
                recIntent.putExtra("instanceState", instanceState);
                // Started for a result so onActivityResult can react to a relay disconnect.
                startActivityForResult(recIntent, LiveViewActivity.PLAYBACK_FOR_RESULT);
            }
        }
    };
}
