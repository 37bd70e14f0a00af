/*
 * Drives the login for one saved connection. tryConnect either calls doConnect at once, when an
 * ID, password and auto-login are stored, or shows the login dialog, whose button calls doConnect.
 * doConnect chooses a route from the connection's validity, its Sequrinet flag, its MAC and its
 * contract number, then on a background thread shows a spinner and starts one of three things: a
 * camera session login, a DDNS live-status request, or a PDC attempt that races a DDNS attempt.
 * Retrofit callbacks end in the synchronized connectionSuccess, connectionFail and
 * connectionAbnormal, which share the per-route flags, post result codes to the handler and start
 * sendIMA. setActivity_before_doConnect must run before any of this.
 */
package com.melsalix.nviewer.activities.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.melsalix.httpapi.body.LogClientConnectionRequest;
import com.melsalix.httpapi.body.webra2.LoginCameraResponse;
import com.melsalix.httpapi.body.webra2.LoginRequest;
import com.melsalix.httpapi.body.webra2.LoginRequestData;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.utils.ResponseCode;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.ConnectionListFragment;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.view.LoginInputDialog;
import com.nomad.pdc.Pdc;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One shared instance holds the state of the attempt in progress, and initVars resets that state
 * on each tryConnect, so it holds the fields of only one attempt at a time.
 */
public class LoginModule {

    /**
     * Variables for Login Module
     */
    private Thread sendIMAThread;
    /**
     * Set only when the combined PDC and DDNS route starts; sendIMA reports the milliseconds
     * elapsed since this value.
     */
    private long connectionStartTime = 0;
    /**
     * Stored as a Context but cast to Activity in doConnect to reach runOnUiThread, so the caller
     * must pass an Activity.
     */
    private Context activity = null;
    private static LoginModule instance = null;

    private Handler mHandler = null;
    private ProgressDialog progressDialog = null;

    /**
     * True from initVars until that route reports success, failure or an abnormal end.
     */
    private boolean ddnsConnectingFlag = false;
    private boolean pdcConnectingFlag = false;

    /**
     * Set when a route is actually started. The failure handlers ignore reports for a route whose
     * flag is clear, and they end the whole attempt only once both flags are clear.
     */
    private boolean ddnsConnFlag = false;
    private boolean pdcConnFlag = false;

    /**
     * Record which route won. connectionSuccess uses them so that one success is reported and a
     * later one is dropped, and sendIMA reads them to pick the connection to log.
     */
    private static boolean connectedDDNSFlag = false;
    private static boolean connectedPdcFlag = false;

    /**
     * Shared by the camera login, the MAC lookup and the sendIMA log request; live-status requests
     * use their own managers.
     */
    private RetrofitManager retrofitManager = new RetrofitManager();

    private Thread pdcThread = null;
    private Thread ddnsThread = null;

    /**
     * The connection passed to tryConnect. The login dialog edits it, and CONNECT_FAIL carries it
     * back to the handler.
     */
    private Connection conn = null; //Initial Connection
    /**
     * The connection each route is currently working with. The SSL retries and the success message
     * read these fields, not the method arguments.
     */
    private Connection ddnsConn = null;
    private Connection pdcConn = null;

    private ConnectController connCtrl;

    /**
     * Values placed in msg.what for mHandler. A success message carries the winning Connection in
     * msg.obj, and a failure message carries conn.
     */
    public static final int CONNECT_SUCCESS = 1001;
    public static final int CONNECT_FAIL = 1002;
    public static final int CLOSE_ACTIVITY = 1005;

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static LoginModule getInstance() {
        if (instance == null)
            instance = new LoginModule();
        return instance;
    }

    /**
     * Must be called before tryConnect: initVars hands the activity to ConnectController, the
     * dialogs and toasts are built on it, and every result message goes to this handler.
     */
    public void setActivity_before_doConnect(Activity activity, Handler h) {
        this.activity = activity;
        this.mHandler = h;
    }

    /**
     * Names the route a report concerns. BOTH and NONE clear every flag in the failure handlers.
     */
    private enum CONN_TYPE {
        DDNS,
        PDC,
        NONE,
        BOTH
    }

    /**
     * Starts a fresh attempt: no route started, both routes marked as connecting, and no winner
     * recorded.
     */
    private void initVars(Connection connection) {
        this.conn = connection;
        this.ddnsConnFlag = false;
        this.pdcConnFlag = false;
        this.ddnsConnectingFlag = true;
        this.pdcConnectingFlag = true;
        this.connectedDDNSFlag = false;
        this.connectedPdcFlag = false;

        connCtrl = ConnectController.getInstance(activity);
    }

    /**
     * From view
     * @param connection
     */
    public void tryConnect(Connection connection) {
        initVars(connection);

        // Auto-login needs a non-null, non-empty ID and password and a nonzero auto-login value.
        // For example, ID "user" with an empty password and auto-login 1 still opens the dialog.
        if(conn.getUserId() != null && !conn.getUserId().equals("") && conn.getUserPw() != null && !conn.getUserPw().equals("") && conn.getAutoLogin() != 0) {
            doConnect(conn); // 입력된 ID, PW 모두 저장되어 있고 AUTO_LOGIN 선택되어 있는 경우
        } else {
            showDialog(PROGRESS_DIALOG_TYPE.LOG_IN_DIALOG); // 그 외 모두 다이얼로그 창 띄움
        }
    }

    /**
     * 다이얼로그 창에서 로그인 버튼 눌렀을 때 호출
     *
     * @param connection
     */
    public void doConnect(final Connection connection) {
        // A valid connection not marked Sequrinet uses DDNS only. Device type 4 sends a session
        // login; every other type asks for the live status.
        if(connection.isValid() && !connection.getIsSequrinet()) { // DDNS 접속
            // The work runs on a new thread. The spinner is posted to the UI thread and is shown
            // only when none is already showing, so a second call does not stack spinners.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity)activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    // The flag must be set before the request; otherwise connectionFail and
                    // connectionAbnormal would ignore the DDNS report.
                    ddnsConnFlag = true;
                    ddnsConn = connection;
                    if(ddnsConn.getDeviceType() == 4){
                        requestCameraLoginSession(ddnsConn);
                    }
                    else{
                        requestLiveStatus(ddnsConn);
                    }

                }
            }).start();

        } else if(!connection.getMac().equals("") && connection.getIsSequrinet() && (connection.getContractNo()==null || !connection.getContractNo().equals("null")) ) { // DDNS, PDC접속

            // Sequrinet with a MAC and a contract number other than the text "null". A null
            // contract number also lands here, because the first test accepts null. This route
            // races PDC against DDNS on two threads.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity)activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    connectionStartTime = System.currentTimeMillis();
                    // Each route starts from its own Connection object built from the same input,
                    // so the SSL switch and the replacement done on one route act on that route's
                    // field.
                    pdcConn = new Connection(connection); // PDC 접속 세션 초기화
                    ddnsConn = new Connection(connection); // DDNS 접속 세션 초기화
                    pdcThread = new Thread(new Runnable() { // PDC CONNECT THREAD
                        @Override
                        public void run() {
                            // Start Login Request
                            pdcConnect(pdcConn);
                        }
                    });
                    ddnsThread = new Thread(new Runnable() { // DDNS CONNECT THREAD
                        @Override
                        public void run() {
                            // Start DDNS
                            requestLiveStatus(ddnsConn);
                        }
                    });

                    String swver = "";
                    if(ITX.swver != null && ITX.swver.split("\\.").length > 3) {
                        swver = ITX.swver.split("\\.")[3];
                    }
                    // pdcConnFlag is set before either thread starts, so an early DDNS failure
                    // does not count as total failure while PDC is still pending.
                    pdcConnFlag = true;
                    if(!swver.equals("58") && !swver.equals("58A")) {
                        ddnsConnFlag = true;
                        ddnsThread.start(); // DDNS CONNECT
                    }
                    pdcThread.start(); // PDC CONNECT
                }
            }).start();
        } else if(!connection.getMac().equals("") && connection.getIsSequrinet() && (connection.getContractNo()==null|| connection.getContractNo().equals("null"))) { // DDNS접속

            // Sequrinet with a MAC and the contract text "null": DDNS only, using the passed
            // connection itself, which requestLiveStatus stores as ddnsConn.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity)activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    ddnsConnFlag = true;
                    requestLiveStatus(connection);
                }
            }).start();

        } else if (connection.getMac().equals("")&&connection.getIsSequrinet()) { // DDNS접속 시도하여 MAC 주소 얻기
            // Sequrinet without a MAC: asks for the DDNS live status and, without waiting for that
            // reply, fetches the MAC over the same address.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity)activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    ddnsConnFlag = true;
                    requestLiveStatus(connection); // DDNS 접속 시도하여 PDC 접속에 필요한 MAC 주소를 얻는다.
                    // Uses conn's URL and credentials, and writes the MAC into ddnsConn, which
                    // requestLiveStatus has just set to this connection when its host is not
                    // empty.
                    setMacAddress(); // MAC Address 얻기
                }
            }).start();
        } else {
            // Reached, for example, by an invalid connection not marked Sequrinet.
            // connectionAbnormal(NONE) clears every flag, dismisses the spinner, shows a second
            // toast, starts sendIMA and sets the network code to 0.
            Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
            connectionAbnormal(CONN_TYPE.NONE);
        }
    }

    /**
     * Retrofit Succeess Only
     * @param body
     */
    private void handleHttpStatusSuccess(String body) {
        // The one-argument form reports as DDNS; CallbackLiveStatus uses it.
        handleHttpStatusSuccess(body, CONN_TYPE.DDNS);
    }

    /**
     * The body is parsed into a key/value map. A success return_code marks the route connected.
     * Any other code only dismisses the spinner and toasts: no flag changes and no message reaches
     * the handler. A null body fails the route.
     */
    private void handleHttpStatusSuccess(String body, CONN_TYPE type) {
        if(body != null) {
            final HashMap<String, String> bodyMap = StringResponseParser.Companion.parseStringBodyToMap(body);
            final String return_code = bodyMap.get("return_code");
            if (ResponseCode.INSTANCE.isSuccessToConnect(return_code)) {
                // A port of zero or less replaces ddnsConn with a new Connection built from it; a
                // positive port keeps the same object.
                if (ddnsConn.getRtspPort() <= 0) { // DDNS에서 파서를 만들어서 넘겨받은 경우에는 동일객체 사용!
                    ddnsConn = new Connection(ddnsConn);
                }
                connectionSuccess(type);
            } else {
                String return_msg = bodyMap.get("return_msg");

                if (ResponseCode.INSTANCE.isDeviceResourceFull(return_code)) {
                    return_msg = "Fail to Connect" + "\n" + "Device Resource Full.";
                } else if (ResponseCode.INSTANCE.isDeviceInternalError(return_code)) {
                    return_msg = "Fail to Connect" + "\n" + "Device Internal Error.";
                } else if (ResponseCode.INSTANCE.isRequireParameterError(return_code)) {
                    return_msg = "Fail to Connect" + "\n" + "HTTP API Request Parameter Error.";
                } else if (ResponseCode.INSTANCE.isAuthenticationError(return_code)) {
                    return_msg = "Fail to Connect" + "\n" + "HTTP API Request Authentication Error.";
                } else {
                    // Other codes give the server's return_msg, then the fixed text, then the
                    // code; a missing return_msg puts the text "null" in front.
                    return_msg = return_msg + "Fail to Connect" + ".\n";
                    return_msg += return_code;
                }
                if (progressDialog != null) progressDialog.dismiss();
                Toast.makeText(activity, return_msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            connectionFail(type);
        }
    }

    /**
     * Sends the ID and password to the camera login endpoint. A 200 stores the login data through
     * ITX.setSessionInformation and succeeds as DDNS, and a 401 is abnormal. A 400 over plain HTTP
     * switches to SSL and sends again; anything else fails DDNS.
     */
    private void requestCameraLoginSession(final Connection connection){
        retrofitManager.requestSessionLoginToCamera(connection.getFullURL(), connection.getUserId(), connection.getUserPw())
                .request(new LoginRequest(
                        new LoginRequestData(connection.getUserId(), connection.getUserPw(), "86400")
                )).enqueue(new Callback<LoginCameraResponse>() {
            final CONN_TYPE currentConnectionType = CONN_TYPE.DDNS;

            @Override
            public void onResponse(Call<LoginCameraResponse> call, Response<LoginCameraResponse> response) {
                final int responseCode = response.code();
                switch (responseCode) {
                    case 200:
                        ITX.setSessionInformation(response.body().getData().getLogin());
                        connectionSuccess(currentConnectionType);
                        break;
                    case 401:
                        connectionAbnormal(currentConnectionType);
                        break;
                    case 400:
                        // Once SSL is on, a 400 falls through to default and fails, so there is at
                        // most one retry. The retry uses ddnsConn, which doConnect set to the same
                        // object before calling here.
                        if (!ddnsConn.getUseSSL()) {
                            ddnsConn.switchSSL();
                            requestCameraLoginSession(ddnsConn);
                            break;
                        }
                    default:
                        connectionFail(currentConnectionType);
                        break;
                }
            }
            @Override
            public void onFailure(Call<LoginCameraResponse> call, Throwable t) {
                connectionFail(currentConnectionType);
            }
        });

    }
    /**
     * live status를 얻어오는 Request와 event 처리를 위함
     * @param connection
     * @param callback
     */
    private void requestLiveStatus(Connection connection, Callback<String> callback) {
        if(callback == null) {
            callback = CallbackLiveStatus;
        }
        // A null or empty host fails the path of the callback (PDC or DDNS) and no request is made.
        if(connection.getHost() != null && !connection.getHost().isEmpty()){
            // A manager of its own: the relay and DDNS attempts run at once and would rewrite a shared base URL.
            new RetrofitManager().fetch(connection.getFullURL(), connection.getUserId(), connection.getUserPw())
                    .request("get_live.live.status").enqueue(callback);
        }else {
            // The route is told by the callback: only CallbackLiveStatusPdc is reported as PDC,
            // and every other callback as DDNS.
            connectionFail(callback == CallbackLiveStatusPdc ? CONN_TYPE.PDC : CONN_TYPE.DDNS);
        }
    }

    /**
     * Stores the argument as ddnsConn before sending, so CallbackLiveStatus and its SSL retry act
     * on it. An empty host fails DDNS here before the two-argument check.
     */
    private void requestLiveStatus(Connection ddnsConn) {
        Log.d("LoginModule", "Try ddns connection");
        if(ddnsConn.getHost() != null && !ddnsConn.getHost().isEmpty()){
            this.ddnsConn = ddnsConn;
            requestLiveStatus(ddnsConn, null);
        }else {
            connectionFail(CONN_TYPE.DDNS);
        }
    }


    /**
     * Builds a relay connection through ConnectController from the fields of pdc and asks for its
     * live status with the PDC callback. A connection not marked Sequrinet, or a null result from
     * ConnectController, fails PDC.
     */
    private void pdcConnect(Connection pdc){
        Log.d("LoginModule", "Try pdc connection");
        // The vendor field comes from the fourth dot-separated part of the contract number. "100"
        // is used when the number is missing, shorter than four characters or has fewer than four parts.
        final int vLength = (conn.getContractNo()==null ? 0 : conn.getContractNo().length());
        String vendor = "100";
        // Example: contract "a.b.c.58" gives vendor "58" and passes 3 as the last argument below.
        // Contract "1234" has only one part, so the vendor stays "100" and 1 is passed.
        if(vLength >= 4 && conn.getContractNo().split("\\.").length > 3) vendor = conn.getContractNo().split("\\.")[3]; // Vendor에 따라 접속 분기
        Log.e("vendor", vendor);
        Connection sequrinetConn = null;
        this.pdcConn = pdc;

        if(this.pdcConn.getIsSequrinet()){
            if(vendor.equals("58")||vendor.equals("115"))
                sequrinetConn = connCtrl.setConnectionForSequrinet(pdcConn.getRowId(), pdcConn.getMac(), pdcConn.getDvrServerName(), pdcConn.getUserId(), pdcConn.getUserPw(), pdcConn.getAutoLogin(), pdcConn.getSequrinetCamIdx(), pdcConn.getInputMode(), 3);
            else
                sequrinetConn = connCtrl.setConnectionForSequrinet(pdcConn.getRowId(), pdcConn.getMac(), pdcConn.getDvrServerName(), pdcConn.getUserId(), pdcConn.getUserPw(), pdcConn.getAutoLogin(), pdcConn.getSequrinetCamIdx(), pdcConn.getInputMode(), 1);
            if(pdc != pdcConn) {
                Log.d("test", "test");
            } else {
                if(sequrinetConn != null) {
                    // The new connection takes the SSL setting of the one it replaces, then
                    // becomes pdcConn so that the PDC callback's SSL retry works on it.
                    sequrinetConn.setUseSSL(pdcConn.getUseSSL());

                    this.pdcConn = sequrinetConn;
                    requestLiveStatus(pdcConn, CallbackLiveStatusPdc);
                } else {
                    connectionFail(CONN_TYPE.PDC);
                }
            }
        }
        else connectionFail(CONN_TYPE.PDC);

    }

    /**
     * Synchronized so success and failure reports from the two routes are handled one at a time
     * against the shared flags.
     */
    synchronized private void connectionSuccess(CONN_TYPE type) {
        Message msg = Message.obtain();
        if(type == CONN_TYPE.DDNS) {
            ddnsConnectingFlag = false;
            // A DDNS success after PDC has already won is dropped.
            if(connectedPdcFlag) return;
            else {
                ITX.eNT_Network_Connection = 4; // IF Network Policy has Connected
                connectedDDNSFlag = true;
            }
            msg.obj = ddnsConn;
        } else if (type == CONN_TYPE.PDC) {
            pdcConnectingFlag = false;

            // A PDC success after DDNS has won closes the PDC session through pdc_finalize and
            // reports nothing.
            if(connectedDDNSFlag) {
                connCtrl.pdc_finalize();
                return;
            } else {
                // Copies the value of Pdc.pdc_get_int(3) into the network code. Only 2 and 3
                // record PDC as the winner; with 1 or any other value a success is still sent, and
                // a later DDNS success also goes through.
                switch(Pdc.pdc_get_int(3)){
                    case 1 : ITX.eNT_Network_Connection = 1; break;
                    case 2 : ITX.eNT_Network_Connection = 2; connectedPdcFlag = true; break;
                    case 3 : ITX.eNT_Network_Connection = 3; connectedPdcFlag = true; break;
                    default : ITX.eNT_Network_Connection = 0; break;
                }
            }
            msg.obj = pdcConn;
        }

        // The message goes out before the spinner is dismissed. sendIMA runs on its own thread
        // because it reads system services and enqueues a network request.
        msg.what = CONNECT_SUCCESS;
        mHandler.sendMessage(msg);
        sendIMAThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendIMA();
            }
        });
        sendIMAThread.start();

        if(progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Handles 401 replies, a cancelled spinner, a cancelled login dialog and an unusable
     * connection. Like connectionFail, it ignores a route that was not started and ends the
     * attempt only when both routes are down, but it shows a toast instead of sending
     * CONNECT_FAIL.
     */
    synchronized private void connectionAbnormal(CONN_TYPE type) {
        // Example with both routes started: a DDNS 401 clears the DDNS flags, but pdcConnFlag
        // stays true, so nothing more happens until PDC reports.
        if((type == CONN_TYPE.DDNS && !ddnsConnFlag) || (type == CONN_TYPE.PDC && !pdcConnFlag)) {
            return;
        }
        switch (type) {
            case DDNS: ddnsConnFlag = false; ddnsConnectingFlag = false; break;
            case PDC: pdcConnectingFlag = false; pdcConnFlag = false; break;
            case BOTH: // No Break!
            case NONE: ddnsConnFlag = pdcConnFlag = ddnsConnectingFlag = pdcConnectingFlag = false; break;
            default: Log.e("LoginModule", "Return Not OK, but unknown TYPE");
        }
        if((!ddnsConnFlag && !pdcConnFlag)) {
            try {
                if(progressDialog != null) progressDialog.dismiss();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            Toast.makeText(activity, "Fail to connect.\nCheck the connecting information.", Toast.LENGTH_SHORT).show();
            sendIMAThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendIMA();
                }
            });
            sendIMAThread.start();
            // 0 is also the value the default case of connectionSuccess writes.
            ITX.eNT_Network_Connection = 0; // IF Network Policy has Aborted
        }
    }

    /**
     * When both routes are down, this dismisses the spinner, sets the network code to 0, sends
     * CONNECT_FAIL with conn and logs the attempt through sendIMA.
     */
    synchronized private void connectionFail(CONN_TYPE type) {
        // With both routes running, a DDNS failure leaves pdcConnFlag set, so nothing is sent; a
        // later PDC failure clears the last flag and sends CONNECT_FAIL. A repeated report for a
        // cleared route returns here, so the message goes out once.
        if((type == CONN_TYPE.DDNS && !ddnsConnFlag) || (type == CONN_TYPE.PDC && !pdcConnFlag)) {
            return;
        }
        switch (type) {
            case DDNS: ddnsConnectingFlag = false; ddnsConnFlag = false; break;
            case PDC: pdcConnectingFlag = false; pdcConnFlag = false; break;
            case BOTH: // No Break!
            case NONE: ddnsConnFlag = pdcConnFlag = ddnsConnectingFlag = pdcConnectingFlag = false; break;
            default: Log.e("LoginModule", "Return Not OK, but unknown TYPE");
        }
        if((!ddnsConnFlag && !pdcConnFlag)) {
            try {
                if(progressDialog != null) progressDialog.dismiss();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            ITX.eNT_Network_Connection = 0; // IF Network Policy has Aborted
            Message msg = Message.obtain();
            msg.what = CONNECT_FAIL;
            msg.obj = this.conn;
            mHandler.sendMessage(msg);
            sendIMAThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendIMA();
                }
            });
            sendIMAThread.start();
        }
    }


    /**
     * Handles DDNS live-status replies. A 200 parses the body, a 401 is abnormal, and a 400 over
     * plain HTTP retries once with SSL through the one-argument requestLiveStatus. Anything else,
     * or a transport error, fails DDNS.
     */
    private retrofit2.Callback<String> CallbackLiveStatus = new retrofit2.Callback<String>() {
        final CONN_TYPE currentConnectionType = CONN_TYPE.DDNS;

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            final int responseCode = response.code();
            switch (responseCode) {
                case 200:
                    handleHttpStatusSuccess(response.body());
                    break;
                case 401:
                    connectionAbnormal(currentConnectionType);
                    break;
                case 400:
                    if (!ddnsConn.getUseSSL()) {
                        ddnsConn.switchSSL();
                        requestLiveStatus(ddnsConn);
                        break;
                    }
                default:
                    connectionFail(currentConnectionType);
                    break;
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            connectionFail(currentConnectionType);
            t.printStackTrace();
        }
    };

    /**
     * Follows the same rules for PDC, except that a transport error also closes the PDC session
     * through pdc_finalize before failing PDC.
     */
    private retrofit2.Callback<String> CallbackLiveStatusPdc = new retrofit2.Callback<String>() {
        final CONN_TYPE currentConnectionType = CONN_TYPE.PDC;

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            final int responseCode = response.code();
            switch (responseCode) {
                case 200:
                    handleHttpStatusSuccess(response.body(), currentConnectionType);
                    break;
                case 401:
                    connectionAbnormal(currentConnectionType);
                    break;
                case 400:
                    if (!pdcConn.getUseSSL()) {
                        pdcConn.switchSSL();
                        requestLiveStatus(pdcConn, CallbackLiveStatusPdc);
                        break;
                    }
                default:
                    connectionFail(currentConnectionType);
                    break;
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            connCtrl.pdc_finalize();
            connectionFail(currentConnectionType);
            t.printStackTrace();
        }

    };

    /**
     * Needs conn from an earlier tryConnect, because the dialog reads and edits it.
     */
    public void openLoginDialog() {
        showDialog(PROGRESS_DIALOG_TYPE.LOG_IN_DIALOG);
    }

    /** DialogManagement */
    private enum PROGRESS_DIALOG_TYPE {
        CONNECTING_PROGRESS_DIALOG,
        LOG_IN_DIALOG
    }

    /**
     * Builds dialogs on the stored activity, so it must run on the UI thread; doConnect posts the
     * spinner there for this reason.
     */
    private void showDialog(PROGRESS_DIALOG_TYPE dialogType) {
        switch(dialogType) {
            case CONNECTING_PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(activity);
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Connecting to " + conn.getDvrServerName() + "\nPlease wait...");
                // Touching outside the spinner cancels it. The cancel clears both routes through
                // connectionAbnormal(BOTH) and asks the handler to close the activity. Failure
                // reports that arrive later are ignored because both flags are clear.
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        connectionAbnormal(CONN_TYPE.BOTH);
                        mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
                    }
                });

                // If showing fails, the error is logged and the attempt goes on without a spinner.
                try {
                    progressDialog.show();
                } catch(Exception e) {
                    Log.d("LoginMoudle", "Dialog show error");
                }

                break;
            case LOG_IN_DIALOG:
                String inputMsg = (activity.getString(R.string.inputdialogmsg) + " " + conn.getDvrServerName()
                        + "\n(http://" + conn.getHost() + ":" + conn.getHttpPort() + ")");

                // The stored text "null" in the ID or password is shown as an empty field.
                if (conn.getUserId().equals("null"))
                    conn.setUserId("");
                if (conn.getUserPw().equals("null"))
                    conn.setUserPw("");

                LoginInputDialog loginDialog = new LoginInputDialog(activity, activity.getString(R.string.inputdialogtitle), inputMsg, conn.getUserId(),
                        conn.getUserPw(), new LoginInputDialog.TryLogin() {
                    @Override
                    public void tryLogin(String id, String pw, int isManaged) {
                        // The entered values are written into conn before the check, so an empty
                        // entry is still stored.
                        conn.setAutoLogin(isManaged);
                        conn.setUserId(id);
                        conn.setUserPw(pw);

                        // An empty ID or password only shows a toast; otherwise doConnect runs
                        // with the edited conn.
                        if (conn.getUserId() == null || conn.getUserPw() == null || conn.getUserId().equals("")
                                || conn.getUserPw().equals(""))
                            Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT)
                                    .show();
                        else {
                            doConnect(conn);
                        }
                    }

                    @Override
                    public void failLogin() {
                        // Giving up clears every flag through connectionAbnormal(NONE), which also
                        // shows a toast and runs sendIMA; then the handler is asked to close the
                        // activity.
                        connectionAbnormal(CONN_TYPE.NONE);
                        mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
                    }
                });

                // A dialog that already reports itself as showing is dismissed instead of shown.
                if(loginDialog.isShowing()) loginDialog.dismiss();
                else loginDialog.show();
                break;
        }
    }

    /**
     * Asks the system-manage endpoint at conn's address. On a successful reply, the macaddr value
     * goes into ddnsConn and is sent to the handler with ConnectionListFragment's
     * MODIFY_DB_BY_P2P_GET_SYSTEM_INFO code. Unsuccessful replies and transport errors are dropped
     * without any report.
     */
    private void setMacAddress() {
        retrofitManager.enqueueSystemManage(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) return;
                final HashMap<String, String> bodyMap = StringResponseParser.Companion.parseStringBodyToMap(response.body());
                String macAdr = bodyMap.get("macaddr");
                ddnsConn.setMac(macAdr);
                Message msg = Message.obtain();
                msg.obj = ddnsConn;
                msg.what = ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEM_INFO;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    /**
     * Logs the outcome of the attempt: the winner flags, MAC, software version, device make, model
     * and product, SDK level, app version, network type, and the elapsed time since
     * connectionStartTime. It sends only when a connection marked Sequrinet won; with no winner
     * nothing is sent, and the reply is only logged.
     */
    private void sendIMA() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiNetwork = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        ConnectController.getInstance(activity);
        Connection connection = null;
        String swVer = "";
        int ddnsFlag = connectedDDNSFlag ? 1 : 0;
        int pdcFlag = connectedPdcFlag ? 1 : 0;
        // If both flags are set, PDC's connection is reported, because it is checked last.
        if (connectedDDNSFlag)
            connection = ddnsConn;
        if (connectedPdcFlag)
            connection = pdcConn;
        if (ITX.swver != null) {
            swVer = ITX.swver;
        } else {
            swVer = "";
        }
        if (connection != null && connection.getIsSequrinet()) {

            final long now = System.currentTimeMillis();
            final LogClientConnectionRequest logClientConnectionRequest = new LogClientConnectionRequest(
                    ddnsFlag, pdcFlag, connection.getMac(), swVer, Build.MANUFACTURER
                    + "/" + Build.MODEL + "/" + Build.PRODUCT,
                    Build.VERSION.SDK_INT, activity.getResources()
                    .getString(R.string.version),
                    (wifiNetwork.isConnected() ? "wifi" : "wwan"),
                    now - connectionStartTime);

            retrofitManager.requestLogClientConnection(connection.getMac())
                    .request(logClientConnectionRequest).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d("sendIma end time", System.currentTimeMillis() + "");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d("sendIma end time", System.currentTimeMillis() + "");
                }
            });

        }
    }
}
