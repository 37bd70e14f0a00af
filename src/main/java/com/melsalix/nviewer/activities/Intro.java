/*
 * Splash screen that plays a 1.5 second fade-in of the intro image while it migrates the saved
 * Sequrinet account and logs in. moveToServerList opens the connection list only once both
 * animationEnd and logincheck are true, so whichever of the animation or the login finishes last
 * triggers it. onCreate finishes the activity when isRootGiven reports root. onPause finishes it
 * too, so the splash is gone once it leaves the foreground.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.Initiator;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.ConnectionListActivity;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Intro extends Activity {
	SharedPreferences pref;
	Activity activity;

	/**
	 * Both flags must be true before moveToServerList starts the next screen.
	 */
	private boolean animationEnd = false;
	private boolean logincheck = false;
	SharedPreferences.Editor editor;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Initiator.init(getApplication());
		activity = this;

		// 인트로 이미지 설정
		setContentView(R.layout.intro);

        if (isRootGiven() == true) {
            // Root 권한이 있는 경우 - 종료
            finish();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			int[] maxTextureSize = new int[1];
			ImageView img = (ImageView) findViewById(R.id.intro);

			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
				img.setImageBitmap(BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.intro));
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            // Overrides the default fade-in length to 1500 ms, which sets how long the splash
            // lasts at minimum.
            animation.setDuration(1500);
            animation.setAnimationListener( new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationEnd = true;
                    moveToServerList();
                }

            });
            img.startAnimation(animation);
		} catch (Exception e) {
			Log.e("largeImg", "" + e);
		}
		SharedPreferences pref = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
        editor = pref.edit();

        String prefID=pref.getString("SequriID","");
        Log.e("GDPR_test", "User id : " + prefID);

        String decryptID = "";

		// A saved id of 1 to 19 characters is taken as plain text. Both id and password are
		// re-saved through ITX.GseedEncrypte as the Arrays.toString text of the result, and
		// decryptID keeps the plain id for this run.
		if(prefID.length() > 0 && prefID.length() < 20){
			// 평문으로 저장된 계정 정보를 암호화하여 다시 저장
			String prefPW=pref.getString("SequriPW","");
            decryptID = prefID;

            editor.putString("SequriID",Arrays.toString(ITX.GseedEncrypte(prefID.getBytes(),prefID.length())));
            editor.putString("SequriPW",Arrays.toString(ITX.GseedEncrypte(prefPW.getBytes(),prefPW.length())));
            editor.commit();

		}else{
            decryptID = ITX.DecryptBynaryToString(pref.getString("SequriID",""));
		}

        // With no saved account the login is skipped and counted as done.
        if(decryptID.equals("")){
            logincheck = true;
            moveToServerList();
        }else{
    		// Success and failure both set logincheck, so a failed login still moves on to the
    		// list.
    		SequrinetLoginModule loginModule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
    			@Override
    			public void funcAfterLogin() {
    				logincheck = true;
    				moveToServerList();
    			}

                @Override
                public void failToLogin() {
                    logincheck = true;
                    moveToServerList();
                }
    		});
    		loginModule.sequrinetLogin();
        }
	}

	private void moveToServerList() {
		if (animationEnd && logincheck) {
			Intent intent = new Intent();
			String packageName = this.getApplicationContext().getPackageName();
			try {
				// The class name is built from the application package; if no such class exists
				// there, the explicit ConnectionListActivity class is used instead.
				intent.setClass(this, Class.forName(packageName + "." + nextActivity));
				startActivity(intent);
			} catch (ClassNotFoundException e) {
				Log.i("Intro", "Class Not Found " + packageName + "." + nextActivity);
				intent.setClass(this, ConnectionListActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause removes the splash from the back stack once the next activity covers
		// it.
		finish();
	}

    private static final String nextActivity = "ConnectionListActivity";

    /**
     * Checks whether an su binary exists in any directory of PATH.
     */
    public static boolean isRootAvailable(){
        for(String pathDir : System.getenv("PATH").split(":")) {
            if (new File(pathDir, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs "id" through su and reports whether the shell runs as root (uid=0).
     */
    public static boolean isRootGiven(){
        if (isRootAvailable()) {
            Process process = null;
            try {
                // A shell that really runs as root prints an id line containing "uid=0"; when su
                // fails or is refused, false is returned.
                process = Runtime.getRuntime().exec(new String[]{ "su", "-c", "id" });
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String output = in.readLine();
                if (output != null && output.toLowerCase().contains("uid=0")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return false;
    }

}
