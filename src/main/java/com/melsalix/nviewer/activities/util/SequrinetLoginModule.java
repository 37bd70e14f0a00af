package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.body.ipex.SpringSecurityCheckRequest;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.httpapi.retrofit.SpringSecurityCheck;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs in to the Sequrinet server again with the account saved by SequrinetLoginActivity, so a
 * caller whose token has expired (code 401) can retry with a fresh one.
 */
public class SequrinetLoginModule {

    /**
     * Told the outcome of sequrinetLogin.
     */
    public interface AfterLogin {
        void funcAfterLogin();
        void failToLogin();
    }

    private static final int LOGIN_SUCCESS = 200;

    private final Context context;
    private final AfterLogin afterLogin;

    public SequrinetLoginModule(Context context, AfterLogin afterLogin) {
        this.context = context;
        this.afterLogin = afterLogin;
    }

    /**
     * Sends the saved "SequriID" and "SequriPW" (stored encrypted in "PrefName") to the login API.
     * On code 200 the new token is saved as "X-AUTH-TOKEN", where the screens read it, and
     * funcAfterLogin is called; any other code, an unreadable reply or a network failure calls
     * failToLogin and leaves the saved token as it was.
     */
    public void sequrinetLogin() {
        final SharedPreferences pref = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
        String userId = ITX.DecryptBynaryToString(pref.getString("SequriID", ""));
        String userPwd = ITX.DecryptBynaryToString(pref.getString("SequriPW", ""));

        new RetrofitManager().getRetrofitIpex()
                .create(SpringSecurityCheck.class)
                .request(new SpringSecurityCheckRequest(userId, userPwd))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response.code() == LOGIN_SUCCESS && response.body() != null) {
                                JSONObject result = new JSONObject(response.body().string());
                                if (result.getInt("code") == LOGIN_SUCCESS) {
                                    String token = result.getJSONObject("data").getString("X-AUTH-TOKEN");
                                    pref.edit().putString("X-AUTH-TOKEN", token).apply();
                                    afterLogin.funcAfterLogin();
                                    return;
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                        afterLogin.failToLogin();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        afterLogin.failToLogin();
                    }
                });
    }
}
