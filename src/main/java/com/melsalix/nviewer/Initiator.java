package com.melsalix.nviewer;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Start-up set-up, run first by Intro: the default FirebaseApp that FirebaseInstanceId (push token)
 * and GCMIntentService need. Without google-services values in the resources, placeholder options
 * are used, so a token request fails through its listener instead of throwing.
 */
public class Initiator {
	public static void init(Application application) {
		if (FirebaseApp.initializeApp(application) == null) {
			FirebaseApp.initializeApp(application, new FirebaseOptions.Builder()
					.setApplicationId("1:0:android:0")
					.setApiKey("none")
					.setProjectId("none")
					.build());
		}
	}
}
