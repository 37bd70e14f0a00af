/*
 * Shows a device's web setup page in a WebView for the Connection passed as the "conn" extra.
 * onResume builds the page URL from the connection's scheme, host, port and device type. Devices
 * with the session API are logged in first, and the returned session is copied into WebView
 * cookies before the page loads. Other devices load the page at once while their setup authority
 * is checked in the background. HTTP auth challenges from the device host are answered with the
 * stored credentials, and SSL errors and page alerts become dialogs. Every pause finishes the
 * activity; chkPause tells whether the exit was a navigation started here.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.NfAuthChecker;
import com.melsalix.httpapi.body.webra2.LoginCameraResponse;
import com.melsalix.httpapi.body.webra2.LoginRequest;
import com.melsalix.httpapi.body.webra2.LoginRequestData;
import com.melsalix.httpapi.body.webra2.LoginResponse;
import com.melsalix.httpapi.body.webra2.Session;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.ConnectionListActivity;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.utils.MyTimeZoneManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DVRSetupActivity extends Activity {

    /**
     * These negative values serve both as Handler message codes and as showDialog IDs, so one
     * value routes a request through mHandler to onCreateDialog.
     */
    private static final int DISCONNECT_DIALOG = -5;
    private static final int PERMISSION_DIALOG = -4;
    Connection conn;
    public Context app;

    private Button btnLiveView;
    private ImageView btnRefresh;
    ActivityManager activityManager;
    MyTimeZoneManager mytzman;
    URL url;
    int chkPause;
    String host;

    private CookieManager cookieManager;

    private WebView mWebView;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Messages
     * sent from callbacks therefore show their dialogs on that thread.
     */
    public Handler mHandler = new Handler(){     // 접속확인 핸들러
        public void handleMessage(Message msg){
            switch(msg.what){

                case PERMISSION_DIALOG:
                    DVRSetupActivity.this.showDialog(PERMISSION_DIALOG);
                    break;

                case DISCONNECT_DIALOG:
                    DVRSetupActivity.this.showDialog(DISCONNECT_DIALOG);
                    break;

            }
        }
    };

    protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
    Timer timer = new Timer();

    private RetrofitManager retrofitManager = new RetrofitManager();

    private void setSessionInformationToCookieManager(Session session) {
        String hostFullURLWithScheme = this.conn.getUseSSLString() + "://" + conn.getHost() + ":" + conn.getHttpPort();

        cookieManager.setCookie(hostFullURLWithScheme, "ISESSIONID=" + session.getISESSIONID());
        cookieManager.setCookie(hostFullURLWithScheme, "userid=" + session.getUserid());
        cookieManager.setCookie(hostFullURLWithScheme, "grpid=" + session.getGrpid());
        cookieManager.setCookie(hostFullURLWithScheme, "permission=" + session.getPermission());
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inner WebView clients use app as the Context for their dialogs.
        this.app = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setup);

        CookieSyncManager.createInstance(this);

        Bundle bundle = getIntent().getExtras();
        // The activity must be started with extras holding "conn". Without extras, bundle is null
        // and this line throws.
        this.conn = bundle.getParcelable("conn");

        mytzman = ITX.timeZoneManager;
    }

    @Override
    protected void onResume(){

        super.onResume();

        // Paired with stopSync in onPause.
        CookieSyncManager.getInstance().startSync();

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        StringBuilder hostBuilder = new StringBuilder();
        hostBuilder.append(this.conn.getUseSSLString()).append("://").append(this.conn.getHost()).append(":").append(this.conn.getHttpPort());

        // Session-API devices of type 0 open the camera title page, and type 4 opens the codec
        // page. Every other case uses the older html pages chosen below.
        if(ITX.infoSupportWebra2 && (conn.getDeviceType() == 0)) {
            hostBuilder.append("/#/setup/camera/title?no_frame");
        }
        else if(ITX.infoSupportWebra2 && (conn.getDeviceType() == 4)){
            hostBuilder.append("/#/setup/camera/codec?no_frame");
        }
        else {
            Pattern p = Pattern.compile(".*IPX.*");
            // Pattern.matches is static and is called here with p's own regex, so this tests
            // whether ITX.modelName contains "IPX" anywhere. For example, "AB-IPX8" selects the
            // title page. A null modelName throws.
            if(p.matches(p.toString(),ITX.modelName))
                hostBuilder.append("/html/setup_cam_title.htm?no_frame");
            else
                hostBuilder.append("/html/setup_cam_cam.htm?no_frame");
        }
        this.host = hostBuilder.toString();

        if (ITX.infoSupportWebra2) {
            LoginRequest request = new LoginRequest(new LoginRequestData(conn.getUserId(), conn.getUserPw(), "86400"));
            if (conn.getDeviceType() == 4) {
                // Retrofit delivers these callbacks on the main thread after onResume returns, so
                // mWebView, assigned further down, is set by then. The page is loaded whether the
                // login succeeds, answers without a body, or fails; in the last two cases no
                // cookies are set.
                retrofitManager.requestSessionLoginToCamera(conn.getFullURL(), conn.getUserId(), conn.getUserPw()).request(request).enqueue(new Callback<LoginCameraResponse>() {
                    @Override
                    public void onResponse(Call<LoginCameraResponse> call, retrofit2.Response<LoginCameraResponse> response) {
                        if (response.body() != null) {
                            Session session = response.body().getData().getLogin();
                            setSessionInformationToCookieManager(session);
                        }
                        mWebView.loadUrl(host);
                    }

                    @Override
                    public void onFailure(Call<LoginCameraResponse> call, Throwable t) {
                        mWebView.loadUrl(host);
                    }
                });
            } else {
                retrofitManager.requestSessionLogin(conn.getFullURL(), conn.getUserId(), conn.getUserPw()).request(request).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, retrofit2.Response<LoginResponse> response) {
                        if (response.body() != null) {
                            Session session = response.body().getData().get_session();
                            setSessionInformationToCookieManager(session);
                        }
                        mWebView.loadUrl(host);
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        mWebView.loadUrl(host);
                    }
                });
            }
        }
        else {
            // The authority reply is parsed into a key/value map for nfAuthChecker. If setup
            // authority is missing, the permission dialog is shown. A failed request is ignored,
            // and the page keeps loading.
            retrofitManager.enqueueUserAuthority(conn.getFullURL(), conn.getUserId(), conn.getUserPw(), new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    HashMap<String, String> result = StringResponseParser.Companion.parseStringBodyToMap(response.body());
                    nfAuthChecker.update(result);
                    if (!checkUserAuthority())
                        mHandler.sendEmptyMessage(PERMISSION_DIALOG);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }


        btnLiveView = (Button) findViewById(R.id.title_btn_liveview);
        btnRefresh = (ImageView) findViewById(R.id.title_btn_refresh);
        activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Reset on every resume. Only a navigation started from this screen sets it to 1 before
        // leaving.
        chkPause = 0;

        btnLiveView.setOnClickListener(clickListener);
        btnRefresh.setOnClickListener(clickListener);

        mWebView = (WebView) findViewById(R.id.setup_webview);
        mWebView.setWebChromeClient(new SetupWebChromeClient());
        mWebView.setWebViewClient(new SetupWebViewClient());
        // JavaScript is required by the device's setup pages, and onJsAlert below depends on it.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 웹 서버 로그인 아이디, 비밀번호 전송
        mWebView.setHttpAuthUsernamePassword(host, "SmartView", conn.getUserId(), conn.getUserPw());
        // A session device's page loads once its login has answered and set the session cookies.
        if (!ITX.infoSupportWebra2)
            mWebView.loadUrl(host);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
    }

    @Override
    protected void onPause() {
        // A cancelled Timer cannot be scheduled again. That is acceptable only because the
        // activity always finishes below.
        timer.cancel();
        CookieSyncManager.getInstance().stopSync();

        if (this.chkPause == 0) {
            // Runs only when the pause did not come from this screen's own navigation, such as
            // when another app comes to the front. It calls restartPackage on this app's own
            // package.
            this.activityManager.restartPackage(getPackageName());
        }

        // Finishing on every pause means the setup page is never kept in the background; returning
        // needs a new launch.
        finish();
        super.onPause();
    }

    private class SetupWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every followed link in this WebView rather than in an external browser.
            // Returning true marks the URL as handled here.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials go only to a challenge from the connection's host, with or without
            // ":port", compared case-insensitively. Other hosts fall to the default handling,
            // which cancels the request.
            if (isDeviceHost(host)) {
                handler.proceed (DVRSetupActivity.this.conn.getUserId(), DVRSetupActivity.this.conn.getUserPw());
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        private boolean isDeviceHost(String host) {
            String deviceHost = DVRSetupActivity.this.conn.getHost();
            // Null on either side counts as no match, so no credentials are sent.
            if (host == null || deviceHost == null) {
                return false;
            }
            return host.equalsIgnoreCase(deviceHost)
                    || host.equalsIgnoreCase(deviceHost + ":" + DVRSetupActivity.this.conn.getHttpPort());
        }
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The user decides about the certificate. Cancel aborts the load and opens live view,
            // setting chkPause to 1 so onPause skips the package restart. Ok lets the load
            // continue despite the error.
            AlertDialog.Builder builder = new AlertDialog.Builder(app);
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setTitle(R.string.ssl_error_title);
            builder.setMessage(R.string.ssl_error_message);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                    chkPause = 1;
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(),LiveViewActivity.class);
                    intent.putExtra("conn", conn);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.proceed();
                        }
                    })
            ;
            builder.show();
        }
    }
    private class SetupWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // Returning true means the page's alert is handled here. The page's script stays
            // blocked until result.confirm is called, so the dialog cannot be cancelled and its
            // only button confirms.
            new AlertDialog.Builder(app)
                    .setTitle("Setup")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
            return true;
        }
    }
    /**
     * Opening live view sets chkPause to 1 first, so the pause it causes skips the package
     * restart. Refresh reloads the current page without rebuilding the URL or session.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.title_btn_liveview) {
                chkPause = 1;
                Intent intent = new Intent();
                intent.setClass(getBaseContext(),LiveViewActivity.class);
                intent.putExtra("conn", conn);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (v.getId() == R.id.title_btn_refresh) {
                mWebView.reload();
            }
        }
    };
    private boolean checkUserAuthority(){
        // 4: setup authority code
        return nfAuthChecker.hasAuthority(4);
    }


    /**
     * The Activity caches each dialog by ID after its first creation, so the same dialog object is
     * reused if it is shown again. Unknown IDs return null.
     */
    @Override
    protected Dialog onCreateDialog (final int id) {
        switch (id) {
            case PERMISSION_DIALOG:
                return displayAlertDialog(this,"No permission","User authority setting has been changed by administrator.");

            case DISCONNECT_DIALOG:
                return displayAlertDialog(this,"Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
        }
        return null;
    }
    public Dialog displayAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            // Sets chkPause before leaving. With no ITX.loginGroup, the user goes back to the
            // connection list; otherwise the user goes to live view for the same connection.
            // finish then closes this screen.
            public void onClick(DialogInterface dialog, int whichButton) {
                chkPause = 1;
                Intent intent = new Intent();
                if(ITX.loginGroup ==null) {
                    intent.setClass(getBaseContext(), ConnectionListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                else {
                    intent.setClass(getBaseContext(),LiveViewActivity.class);
                    intent.putExtra("conn", conn);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                startActivity(intent);
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
}
