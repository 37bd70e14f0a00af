/*
 * Checks that the privacy policy screen, once created and given half a second of main-looper time,
 * has loaded the expected page into its WebView, reading the URL from Robolectric's record of the
 * last load.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.melsalix.nviewer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyProtectionPolicyActivityTest {

	@Test
	public void showsThePolicyPageInItsWebView() {
		PrivacyProtectionPolicyActivity activity =
				Robolectric.buildActivity(PrivacyProtectionPolicyActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.privacy_webview);

		// Advances the main looper so a load posted after creation has run before the URL is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals("http://policy.example/", shadowOf(webView).getLastLoadedUrl());
	}
}
