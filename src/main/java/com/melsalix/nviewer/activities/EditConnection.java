/*
 * Lets the user edit one stored device connection, picked by the "_id" extra of the launching
 * intent. On the first resume, init reads that row through DBAdapter and fills the form, turning a
 * bracketed IPv6 host back into plain text. Every resume rewires the views and buttons. Save
 * strips an http or https scheme, brackets IPv6 hosts and parses the ports. It then asks
 * isValidated to check the name against other stored rows and the field ranges, and only then
 * writes the row with updateLocalDevice and finishes with RESULT_OK. Cancel finishes with
 * RESULT_CANCELED and writes nothing.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.utils.MyNetUtils;

import java.util.regex.Pattern;

public class EditConnection extends Activity {

    private static final int URL_TYPE_IPV4 = 0x65;
    private static final int URL_TYPE_MACADDR = 0x66;

    private TextView mTitle;
    private EditText mDvrServerName;
    private EditText mUrl;
    private EditText mHttpPort;
    private EditText mRtspPort;
    private EditText mUserId;
    private EditText mUserPw;

    private ToggleButton toggleButtonDeviceTypeRecorder;
    private ToggleButton toggleButtonDeviceTypeCamera;
    private final String textColorSelectedButton = "#FFFFFF"; // white
    private final String textColorUnselectedButton = "#555D69"; // dark gray

    private CheckBox checkBoxAutoLogin;
    /**
     * Opened and closed around each use: around init in onResume, around the update in the save
     * handler, and inside isValidated.
     */
    DBAdapter da = new DBAdapter(this);

    private TextView txt_userid;
    private TextView txt_userpw;

    /**
     * Key of the row being edited, taken from the intent and used for both the initial fetch and
     * the update.
     */
    private long mRowId;
    private String dvr_server_name;
    /**
     * Name the row had when it was loaded; isValidated lets a save keep this name even though a
     * stored row (this one) already has it.
     */
    private String exDvrServerName;
    private String url;
    private int http_port;
    private int rtsp_port;
    private String user_id;
    private String user_pw;
    private boolean isLoaded;

    /**
     * Makes the two toggles behave as a radio pair. The chosen one ends checked with white text
     * and the other unchecked with gray text. Because it sets the clicked button checked again
     * after its own toggle, tapping the already selected button leaves it selected.
     */
    private void selectDeviceType(final ToggleButton toggleButtonSelected) {
        final ToggleButton toggleButtonUnselected;

        if(toggleButtonSelected.getId() == this.toggleButtonDeviceTypeRecorder.getId()) {
            toggleButtonUnselected = this.toggleButtonDeviceTypeCamera;
        } else {
            toggleButtonUnselected = this.toggleButtonDeviceTypeRecorder;
        }
        toggleButtonUnselected.setChecked(false);
        toggleButtonSelected.setChecked(true);
        toggleButtonSelected.setTextColor(Color.parseColor(textColorSelectedButton));
        toggleButtonUnselected.setTextColor(Color.parseColor(textColorUnselectedButton));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A window feature has to be requested before setContentView, or Android throws; the
        // custom title layout can only be set after the content is in place.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.edit_connection);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // All view setup runs here, so it repeats on every resume; the fields are filled from the
        // stored row on the first resume only, so edits not yet saved survive a later one.
        ImageButton imgBtn = (ImageButton) this.getWindow()
                .findViewById(com.nviewer.sequrinet.R.id.custom_title_map_button);

        // Hides the map button of the shared custom title on this screen.
        imgBtn.setVisibility(View.GONE);

        mTitle = (TextView) findViewById(R.id.menu_conn_title);
        mTitle.setText(R.string.menu_conn_edit);

        // The caller must pass extras, or getExtras() returns null and this throws; a missing
        // "_id" key reads as 0.
        mRowId = getIntent().getExtras().getLong("_id");

        // dvr_server_name edittext
        mDvrServerName = (EditText) findViewById(R.id.dvr_server_name);
        mUrl = (EditText) findViewById(R.id.url);
        mHttpPort = (EditText) findViewById(R.id.http_port);
        mRtspPort = (EditText) findViewById(R.id.rtsp_port);
        mUserId = (EditText) findViewById(R.id.user_id);
        mUserPw = (EditText) findViewById(R.id.user_pw);
        checkBoxAutoLogin = (CheckBox) findViewById(R.id.chk_auto_login);

        txt_userid = (TextView) findViewById(R.id.txt_userid);
        txt_userpw = (TextView) findViewById(R.id.txt_userpw);


        Button saveButton = (Button) findViewById(R.id.save);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        //아이디와 패스워드 알파벳 대소문자 숫자 및 "~!@#$%^&*()_+{}:<>? . 만 입력가능
        mUserId.setFilters(new InputFilter[] { filterAlphaNum });//입력모니터에 정의된 필터 추가
        mUserPw.setFilters(new InputFilter[] { filterAlphaNum });//입력모니터에 정의된 필터 추가

        this.toggleButtonDeviceTypeRecorder = (ToggleButton) this.findViewById(com.nviewer.sequrinet.R.id.sequrinet_device_type_recorder);
        this.toggleButtonDeviceTypeCamera = (ToggleButton) this.findViewById(com.nviewer.sequrinet.R.id.sequrinet_device_type_camera);
        // A fresh layout has neither toggle checked, so recorder becomes the default; init may
        // switch it to camera from the stored row.
        if(this.toggleButtonDeviceTypeRecorder.isChecked() == false
                && this.toggleButtonDeviceTypeCamera.isChecked() == false) {
            selectDeviceType(this.toggleButtonDeviceTypeRecorder);
        }
        this.toggleButtonDeviceTypeRecorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectDeviceType((ToggleButton) v);
            }
        });
        this.toggleButtonDeviceTypeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectDeviceType((ToggleButton) v);
            }
        });

        // Without Sequrinet enabled, the id and password fields get the DVR user labels and hints
        // instead.
        if(!ITX.isEnableSequrinet){
            txt_userid.setText(getString(R.string.dvruserID));
            txt_userpw.setText(getString(R.string.dvrpassword));
            mUserId.setHint(getString(R.string.dvruserID));
            mUserPw.setHint(getString(R.string.dvrpassword));
        }

        if (!isLoaded) {
            da.open();
            // init relies on da already being open here; it does not open the adapter itself.
            init(da);
            da.close();
            isLoaded = true;
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dvr_server_name = mDvrServerName.getText().toString();
                url = mUrl.getText().toString();
                boolean auto_login = checkBoxAutoLogin.isChecked();
                int iAutoLogin = auto_login?1:0;
                // 0: 레코더, 4: 카메라
                final int iDeviceType = toggleButtonDeviceTypeRecorder.isChecked() ? 0 : 4;

                // 해당 URL에서 http://  https:// 을 제거하여
                // 서버로 보내주도록 한다.
                if (url.contains("http://") || url.contains("https://")) {
                    int idx = url.indexOf("//");
                    url = url.substring(idx + 2);
                }

                if (Validator.isIpv6(url)) {
                    // For example "2001:db8::1" becomes "[2001:db8::1]", while a link-local
                    // "fe80::1" also gains a "%" zone suffix inside the brackets.
                    url = convertHostForIpv6(url);
                }

                // An empty port becomes Integer.MIN_VALUE so that the <= 0 check in isValidated
                // rejects it; text that is no int (too long for one) becomes 0, rejected the same way.
                http_port = mHttpPort.getText().toString().equals("") ? Integer.MIN_VALUE : Validator.stringToInt(mHttpPort.getText()
                        .toString());
                rtsp_port = mRtspPort.getText().toString().equals("") ? Integer.MIN_VALUE : Validator.stringToInt(mRtspPort.getText()
                        .toString());
                user_id = mUserId.getText().toString();
                user_pw = mUserPw.getText().toString();

                if (isValidated(dvr_server_name, url, http_port, rtsp_port, user_id, user_pw)) {

                    da.open();
                    // Reached only when every check passes; a failed check leaves the form open
                    // with its toast shown.
                    da.updateLocalDevice(mRowId, dvr_server_name, url, http_port, rtsp_port, user_id, user_pw, iAutoLogin, iDeviceType, null, null, -1);
                    da.close();

                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Copies the row for mRowId into the fields and views. Each view is set only when the stored
     * value is usable, so blank text values leave the layout's own content in place.
     */
    private void init(DBAdapter da) {
        Cursor cur_info = da.fetchLocalDevice(mRowId);

        if (cur_info != null && cur_info.getCount() > 0) {
            dvr_server_name = exDvrServerName = cur_info.getString(cur_info.getColumnIndexOrThrow("dvr_server_name"));
            url = cur_info.getString(cur_info.getColumnIndexOrThrow("url"));
            http_port = cur_info.getInt(cur_info.getColumnIndexOrThrow("http_port"));
            rtsp_port = cur_info.getInt(cur_info.getColumnIndexOrThrow("rtsp_port"));

            // A stored id of 1 to 19 characters is taken as plain text; an empty id or one of 20
            // or more characters is treated as encoded, and both id and password go through
            // ITX.DecryptBynaryToString. Intro applies the same length rule to its saved account.
            if(cur_info.getString(cur_info.getColumnIndexOrThrow("user_id")).length() > 0 && cur_info.getString(cur_info.getColumnIndexOrThrow("user_id")).length() < 20){
                user_id = cur_info.getString(cur_info.getColumnIndexOrThrow("user_id"));
                user_pw = cur_info.getString(cur_info.getColumnIndexOrThrow("user_pw"));
            }else{
                user_id = ITX.DecryptBynaryToString(cur_info.getString(cur_info.getColumnIndexOrThrow("user_id")));
                user_pw = ITX.DecryptBynaryToString(cur_info.getString(cur_info.getColumnIndexOrThrow("user_pw")));
            }

            int iAutoLogin = cur_info.getInt(cur_info.getColumnIndexOrThrow("auto_login"));
            final int iDeviceType = cur_info.getInt(cur_info.getColumnIndexOrThrow("device_type"));

            if (!Validator.isBlankOrNull(dvr_server_name)) {
                mDvrServerName.setText(dvr_server_name);
            }
            // 저장된 URL을 Normal Format으로 표현 변경
            if (!Validator.isBlankOrNull(url)) {
                mUrl.setText(convertUrlToNormal(url));
            }
            // A port of 0 or below shows as an empty field rather than as a number.
            if (http_port > 0) {
                mHttpPort.setText(String.valueOf(http_port));
            } else {
                mHttpPort.setText(null);
            }
            if (rtsp_port > 0) {
                mRtspPort.setText((String.valueOf(rtsp_port)));
            } else {
                mRtspPort.setText(null);
            }
            if (!Validator.isBlankOrNull(user_id)) {
                mUserId.setText(user_id);
            }
            if (!Validator.isBlankOrNull(user_pw)) {
                mUserPw.setText(user_pw);
            }

            if (iAutoLogin == 1) {

                checkBoxAutoLogin.setChecked(true);
            } else {

                checkBoxAutoLogin.setChecked(false);
            }

            // Type 0 selects recorder; any other stored value selects camera.
            if (iDeviceType == 0) {
                this.selectDeviceType(this.toggleButtonDeviceTypeRecorder);
            } else {
                this.selectDeviceType(this.toggleButtonDeviceTypeCamera);
            }
        }
        cur_info.close();
    }

    /**
     * Runs the checks in order, and the first one that fails shows its toast and returns false.
     * The name must not be blank. It must either equal exDvrServerName or match no stored row,
     * otherwise the duplicate toast is shown. The URL check reads the url field, which the save
     * handler set to the same value as the parameter. Ports are checked only while their fields
     * are visible and must lie in 1 to 65535: an empty field arrives as Integer.MIN_VALUE and
     * fails the first check, while 70000 shows "70000" before the range message. If the id or
     * password is blank, the result is false with no toast.
     */
    private boolean isValidated(String p_dvr_server_name, String url, int http_port, int rtsp_port, String user_id, String user_pw) {
        boolean isPass = false;
        da.open();
        Cursor cur = da.fetchLocalDevice(p_dvr_server_name);
        if (Validator.isBlankOrNull(p_dvr_server_name)) {
            Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_servername),
                    Toast.LENGTH_SHORT).show();
        } else if (p_dvr_server_name.equals(exDvrServerName) || !cur.moveToFirst()) {
            if (Validator.isBlankOrNull(this.url)) {
                Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_url),
                        Toast.LENGTH_SHORT).show();
            } else if ((mHttpPort.getVisibility() == View.VISIBLE) && (http_port <= 0)) {
                Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_httpport),
                        Toast.LENGTH_SHORT).show();
            } else if ((mHttpPort.getVisibility() == View.VISIBLE) && (http_port > 65535)) {
                Toast.makeText(EditConnection.this, http_port + getString(R.string.add_dvr_err_httpabalable),
                        Toast.LENGTH_SHORT).show();
            } else if ((mRtspPort.getVisibility() == View.VISIBLE) && (rtsp_port <= 0)) {
                Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_rtsport),
                        Toast.LENGTH_SHORT).show();
            } else if ((mRtspPort.getVisibility() == View.VISIBLE) && (rtsp_port > 65535)) {
                Toast.makeText(EditConnection.this, rtsp_port + getString(R.string.add_dvr_err_rtspabalable),
                        Toast.LENGTH_SHORT).show();
            } else if (!Validator.isBlankOrNull(user_id) && !Validator.isBlankOrNull(user_pw)) {
                isPass = true;
            }
        } else {
            // Puts the name in single quotes ahead of the message, as in 'Office' followed by the
            // duplicate text.
            String overlap_dvr = "\'" + p_dvr_server_name + "\' ";
            Toast.makeText(EditConnection.this, overlap_dvr + getString(R.string.add_dvr_err_serverexist),
                    Toast.LENGTH_SHORT).show();
        }
        cur.close();
        da.close();
        return isPass;
    }

    /* 서버 URL Normal String Format으로 표현한다. (외부에서 전달된 특수문자("[]")를 삭제한다.) */
    private String convertUrlToNormal(String str) {
        // For example "[fe80::1%wlan0]" first becomes "fe80::1%wlan0".
        if (str.startsWith("[") && str.endsWith("]")) {
            str = str.replace("[", "").replace("]", "");
        }
        // ZONE info가 붙어 있는 경우 분리하여 Zone Info는 삭제한다. (Zone Info는 Network Interface 종속)
        if (str.contains("%wlan") || str.contains("p2p")) {
            // Everything from the first "%" is dropped, so "fe80::1%wlan0" becomes "fe80::1"; text
            // with no "%" is kept whole.
            String[] array = str.split("%");
            str = array[0];
        }
        return str;
    }

    /* 서버 URL IPv6 String Format으로 표현한다. ( [ ] & ZoneInfo ) */
    private String convertHostForIpv6(String host) {
        // Only link-local fe80 hosts get the suffix; every host is wrapped in brackets.
        if (host.startsWith("fe80")) {
            host += "%" + new MyNetUtils().getLocalIpAddress();
        }
        return "[" + host + "]";
    }

    /**
     * Checks each inserted piece of text as a whole. If any character is outside the allowed set,
     * the whole insertion is dropped, so pasting "ab c" adds nothing. An empty source, as in a
     * deletion, passes through unchanged.
     */
    protected InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[~!@#$%^&*()_+{}:<>?.a-zA-Z0-9]+$");
            if (!source.equals("") && !ps.matcher(source).matches()) {
                return "";
            }
            return source;
        }
    };

}
