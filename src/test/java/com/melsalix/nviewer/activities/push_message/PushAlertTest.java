/*
 * Robolectric tests of push notifications and of the notification center. Before each test a
 * RecorderStandIn with user admin and a CloudStandIn with account me are started, and the cloud
 * lists the recorder as device Shop. Setup also saves the account in preferences and clears
 * ConnectController's static instance. Tests add pushes on the cloud, launch the app, then follow
 * control through GCMIntentService, PushMessageActivity or NotificationCenterActivity to the
 * device login dialog and the intent that starts PlaybackActivity. Started screens are found with
 * waitForStart and built with Robolectric, and cloud replies are matched up by counting when
 * OkHttp's dispatcher goes idle.
 */
package com.melsalix.nviewer.activities.push_message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.controllers.ConnectController;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.GCMIntentService;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.PlaybackActivity;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.view.LoginFailConfirmDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;
import standin.RecorderStandIn;

/** A push raises a notification that opens the message's playback; the notification center lists them page by page. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
	/**
	 * A motion log entry with one parameter, 2. The tests expect it to appear as CH3 and to open
	 * playback on channel 3, three seconds before its timestamp.
	 */
	private static final String MOTION = "{\"type\":\"log1501\",\"params\":[2],\"datestr\":\"2024-05-01 10:00:00\",\"unixtimestamp\":1714557600}";
	/**
	 * The alert's body, Motion, becomes the notification text and the row text where no other text
	 * applies.
	 */
	private static final String MOTION_ALERT = "{\"loc-key\":\"log1501\",\"body\":\"Motion\"}";
	private RecorderStandIn recorder;
	private CloudStandIn cloud;
	/**
	 * The cloud's record of the recorder; passing it to addPush ties each push to that device.
	 */
	private JsonObject device;

	@Before
	public void startHosts() throws Exception {
		recorder = new RecorderStandIn(0);
		recorder.users.put("admin", new RecorderStandIn.User("1234", "ADMIN"));
		recorder.start();
		cloud = new CloudStandIn(0).start();
		cloud.users.put("me", "pw");
		// The device's address and ports are the recorder's, so connecting to Shop reaches the
		// recorder started above.
		device = cloud.addDevice("me", "Shop", "001A2B3C4D5E", "127.0.0.1", recorder.port(), recorder.rtspPort);
		System.setProperty("nviewer.ipex.url", cloud.baseUrl());
		// The saved account, as typed into the login screen: Intro encrypts it and logs in.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0).edit()
				.putString("SequriID", "me").putString("SequriPW", "pw").commit();
		// The connect paths read the cloud id through ConnectController's first context: one per test.
		Field controller = ConnectController.class.getDeclaredField("connectionController");
		controller.setAccessible(true);
		controller.set(null, null);
	}

	@After
	public void stopHosts() {
		System.clearProperty("nviewer.ipex.url");
		recorder.stop();
		cloud.stop();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		AppStart.waitUntil(what, condition);
	}

	/** The next started screen of the given class (others passed over), or null. */
	private static Intent waitForStart(Class<?> screen) throws InterruptedException {
		Intent[] found = {null};
		waitFor(screen.getSimpleName() + " was not opened", () -> {
			// Takes started intents one at a time and passes over other screens until one of the
			// wanted class turns up. Each intent can be taken only once, so the result is kept in
			// found across polls.
			for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers the device login dialog (the cloud keeps no device password). */
	private static void logInToDevice() throws InterruptedException {
		// The dialog with the id input field is the device login, which tells it apart from other
		// dialogs shown meanwhile.
		waitFor("no device login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.input_id) != null);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.input_id)).setText("admin");
		((EditText) login.findViewById(R.id.input_password)).setText("1234");
		long now = SystemClock.uptimeMillis();
		login.findViewById(R.id.btn_logindialog_ok).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Answers the device login dialog and waits for playback. */
	private static Intent logInToDeviceAndWaitForPlayback() throws InterruptedException {
		logInToDevice();
		return waitForStart(PlaybackActivity.class);
	}

	/** The notification's tap on a message (GCMIntentService's intent, its other parameters left out). */
	private static Intent tap(String query) {
		// Only the query matters to these tests; the action and the rest of the URI are fixed.
		return new Intent("sequrinet", Uri.parse("http://192.168.0.0/test?" + query));
	}

	/** Counts the times the screen's cloud requests have all been answered (their replies then wait on the main looper). */
	private static AtomicInteger answered(RetrofitManager screens) {
		AtomicInteger answered = new AtomicInteger();
		((OkHttpClient) screens.getRetrofitIpex().callFactory()).dispatcher().setIdleCallback(answered::incrementAndGet);
		return answered;
	}

	private static Activity openNotificationCenter(Activity list) throws Exception {
		// The notification center is reached through the title bar's button and then the menu's
		// notification center entry.
		list.getWindow().findViewById(R.id.custom_title_map_button).performClick();
		list.findViewById(R.id.button_notification_center).performClick();
		Intent center = waitForStart(NotificationCenterActivity.class);
		assertNotNull("the menu opened no notification center", center);
		return Robolectric.buildActivity(NotificationCenterActivity.class, center).setup().get();
	}

	private static String rowText(ListView rows, int position, int id) {
		// ListView children are only the rows on screen, so the position is turned into a child
		// index by subtracting the first visible position.
		return ((TextView) rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	@Test
	public void aPushRaisesANotificationWhoseTapOpensPlaybackAtTheEvent() throws Exception {
		AppStart.launch();
		JsonObject push = cloud.addPush("me", device, MOTION, MOTION_ALERT);
		Map<String, String> data = new HashMap<>();
		for (String key : push.keySet()) data.put(key, push.get(key).getAsString());

		// Delivers the push straight to onMessageReceived, with each of the cloud's push fields as
		// a string data entry.
		Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Motion", shadowOf(notification).getContentText().toString());
		// The saved intent is what tapping the notification would start.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushMessageActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(PushMessageActivity.class, tap).setup();

		Intent playback = logInToDeviceAndWaitForPlayback();
		assertNotNull("the message's playback was not opened", playback);
		// Channel 3 from parameter 2. The start time is the timestamp minus three seconds, in
		// milliseconds: (1714557600 - 3) * 1000.
		assertEquals(3, playback.getIntExtra("chId", 0));
		assertEquals((1714557600L - 3) * 1000, playback.getLongExtra("selTime", 0));
		assertEquals(recorder.port(), ((Connection) playback.getParcelableExtra("conn")).getHttpPort());
		assertNotNull(Robolectric.buildActivity(PlaybackActivity.class, playback).setup().get());
	}

	@Test
	public void theNotificationCenterListsPagesFormatsEachAndPlaysATappedOne() throws Exception {
		// 102 motion pushes and then one event push, 103 in all: one more page than the first 100.
		for (int i = 0; i < 102; i++) cloud.addPush("me", device, MOTION, MOTION_ALERT);
		cloud.addPush("me", device, "{\"type\":\"log3105\",\"params\":[\"5\"],\"datestr\":\"2024-05-02 08:30:00\",\"unixtimestamp\":1714638600}",
				"{\"loc-key\":\"log3105\",\"body\":\"Event\"}");
		ListView rows = openNotificationCenter(AppStart.launch()).findViewById(R.id.event_message_list);
		waitFor("no rows", () -> rows.getAdapter() != null && rows.getChildCount() > 1);
		// Only the first page of 100 loads at first. The newest push, the event, is row 0.
		assertEquals(100, rows.getAdapter().getCount());
		// The string parameter "5" shows as CH5, while the motion rows' parameter 2 shows as CH3.
		assertEquals("Event on CH5", rowText(rows, 0, R.id.eventmsg));
		assertEquals("CH5", rowText(rows, 0, R.id.eventch));
		assertEquals("2024-05-02\n08:30:00", rowText(rows, 0, R.id.eventtime));
		assertEquals("Motion detected on CH3", rowText(rows, 1, R.id.eventmsg));
		assertEquals("Shop", rowText(rows, 1, R.id.noticenter_servername));

		// Selecting the last loaded row makes the list fetch the next page, bringing the count
		// from 100 to 103.
		rows.setSelection(99);
		waitFor("the next page not added", () -> rows.getAdapter().getCount() == 103);
		assertEquals(103, rows.getAdapter().getCount());

		rows.setSelection(0);
		waitFor("not back at the top", () -> rows.getFirstVisiblePosition() == 0 && rows.getChildCount() > 1);
		// Row 1 is a motion message, so its playback must open at channel 3 and the same start
		// time as the pushed notification.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getAdapter().getItemId(1));
		Intent playback = logInToDeviceAndWaitForPlayback();
		assertNotNull("the tapped message's playback was not opened", playback);
		assertEquals(3, playback.getIntExtra("chId", 0));
		assertEquals((1714557600L - 3) * 1000, playback.getLongExtra("selTime", 0));
	}

	@Test
	public void anExpiredTokenIsRenewedAndTheListStillComes() throws Exception {
		cloud.addPush("me", device, MOTION, MOTION_ALERT);
		Activity list = AppStart.launch();
		// the list's own requests with the token are answered before it expires
		AppStart.waitUntil("the cloud device not listed", () -> ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
		// Clearing the cloud's tokens makes the saved one invalid. The notification center must
		// renew it and still list the message, with exactly one new token issued.
		cloud.tokens.clear();
		ListView rows = openNotificationCenter(list).findViewById(R.id.event_message_list);
		waitFor("no list", () -> rows.getAdapter() != null);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(1, cloud.tokens.size());
	}

	@Test
	public void aMessageWithALogKeyTheAppHasNoTextForShowsItsBody() throws Exception {
		cloud.addPush("me", device, "{\"type\":\"log9999\",\"params\":[1],\"datestr\":\"2024-05-03 09:00:00\",\"unixtimestamp\":1714726800}",
				"{\"loc-key\":\"log9999\",\"body\":\"Something new\"}");
		ListView rows = openNotificationCenter(AppStart.launch()).findViewById(R.id.event_message_list);
		AppStart.waitUntil("no rows", () -> rows.getAdapter() != null && rows.getChildCount() > 0);
		// The app has no text for log9999, so the row shows the body as it was sent.
		assertEquals("Something new", rowText(rows, 0, R.id.eventmsg));
	}

	@Test
	public void aPushScreenWithoutAMessageNumberOpensNothing() throws Exception {
		AppStart.launch();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0);
		// Three intents: one with no data, a tap with only a device id, and one whose msgidx is
		// not a message index.
		for (Intent intent : new Intent[] { new Intent(), tap("id=001A2B3C4D5E"), tap("msgidx=latest") }) {
			String token = prefs.getString("X-AUTH-TOKEN", "");
			PushMessageActivity screen = Robolectric.buildActivity(PushMessageActivity.class, intent).setup().get();
			// the screen logs in again, then reads its intent
			AppStart.waitUntil("not logged in", () -> !token.equals(prefs.getString("X-AUTH-TOKEN", "")));
			// None of them leads to a connection being chosen.
			assertNull(screen.getConn());
		}
	}

	@Test
	public void aMessageAboutADeviceNoLongerInTheAccountOpensNothing() throws Exception {
		JsonObject push = cloud.addPush("me", device, MOTION, MOTION_ALERT);
		Activity list = AppStart.launch();
		AppStart.waitUntil("the cloud device not listed", () -> ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
		NotificationCenterActivity center = (NotificationCenterActivity) openNotificationCenter(list);
		ListView rows = center.findViewById(R.id.event_message_list);
		AppStart.waitUntil("the pages not loaded", () -> rows.getChildCount() > 0 && !center.getProgressDialog().isShowing());
		// The device leaves the account only after the pages have loaded, so the tap's fresh
		// device list no longer contains it.
		cloud.devices.get("me").remove(0);

		AtomicInteger answered = answered(center.getRetrofitManager());
		rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
		// One idle means the device list request was answered; idling the main looper then
		// delivers that reply before getConn is checked.
		AppStart.waitUntil("the device list not answered", () -> answered.get() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(center.getConn());

		// The counter is attached before setup because the screen sends its requests while it is
		// being set up. Two idles are expected: one for the message, then one for the device list.
		ActivityController<PushMessageActivity> screen = Robolectric.buildActivity(PushMessageActivity.class, tap("msgidx=" + push.get("msgIdx")));
		AtomicInteger screenAnswered = answered(screen.get().getRetrofitManager());
		screen.setup();
		AppStart.waitUntil("the message and device list not answered", () -> screenAnswered.get() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.get().getConn());
	}

	@Test
	public void aFailedConnectionLeavesThePushScreenOpenForItsRetry() throws Exception {
		JsonObject push = cloud.addPush("me", device, MOTION, MOTION_ALERT);
		AppStart.launch();
		// With the recorder stopped, the connection after the device login fails. A retry dialog
		// must appear while the push screen stays open.
		recorder.stop();
		PushMessageActivity screen = Robolectric.buildActivity(PushMessageActivity.class, tap("msgidx=" + push.get("msgIdx"))).setup().get();
		logInToDevice();
		AppStart.waitUntil("no retry offered", () -> ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withoutACloudAccountTheMenuSaysToLogInFirst() throws Exception {
		// Clearing every preference removes the saved account and token, so the app starts logged
		// out.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0).edit().clear().commit();
		Activity list = AppStart.launch();
		list.getWindow().findViewById(R.id.custom_title_map_button).performClick();
		list.findViewById(R.id.button_notification_center).performClick();
		assertEquals(list.getString(R.string.need_to_login_ipex), ShadowToast.getTextOfLatestToast());
		// Every screen started so far is checked, and none may be the notification center.
		for (Intent next; (next = shadowOf(list).getNextStartedActivity()) != null; )
			assertNotEquals(NotificationCenterActivity.class.getName(), next.getComponent().getClassName());
	}
}
