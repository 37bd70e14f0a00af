/*
 * Drives the app's cloud account screens under Robolectric against a CloudStandIn whose maps
 * (users, emails, tokens, pushTokens, devices) the tests seed before a flow and read after it.
 * Each test gets a fresh cloud in startCloud and points the app at it through the
 * "nviewer.ipex.url" system property, which stopCloud clears again. The helpers wait instead of
 * stepping: opened polls started intents until the wanted screen appears and builds it, confirm
 * waits for a showing alert and presses its positive button, and idle advances the main looper
 * while giving background replies real time to land. Login state is checked in the "PrefName"
 * shared preferences, the same file saved writes to start a test already logged in.
 */
package com.melsalix.nviewer.activities.sequrinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melsalix.nviewer.AppStart.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.google.gson.JsonObject;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.SequrinetFindPasswordActivity;
import com.melsalix.nviewer.activities.connection_list.ConnectionListActivity;
import com.melsalix.nviewer.activities.connection_list.ServerInfo;
import com.melsalix.nviewer.connection.DBAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;

/** The cloud account: sign up, log in, the terms, find password, log out, and adding, editing and QR-adding cloud devices. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
	/**
	 * Replaced before every test; tests seed accounts and devices in it, and add paths to its down
	 * set to make those endpoints answer with an error status.
	 */
	private CloudStandIn cloud;
	/**
	 * Mode 0 is MODE_PRIVATE; tests read the auth token, the encrypted SequriID/SequriPW and
	 * mobileTokenIDX here to judge what the app kept.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0);

	@Before
	public void startCloud() throws Exception {
		// A new cloud per test, so sessions, push tokens and devices from one test do not carry
		// into the next.
		cloud = new CloudStandIn(0).start();
		// The one account known up front; sign-up reuses the id "owner" to reach the duplicate-id
		// case.
		cloud.users.put("owner", "secret12");
		// The address find-password is expected to show for "owner".
		cloud.emails.put("owner", "owner@mail.example");
		// The app is pointed at this cloud through the property, so it has to be set before any
		// screen is built.
		System.setProperty("nviewer.ipex.url", cloud.baseUrl());
	}

	@After
	public void stopCloud() { System.clearProperty("nviewer.ipex.url"); cloud.stop(); }

	/**
	 * Runs main-looper tasks due within the next 100 ms of looper time, then sleeps 20 ms of real
	 * time so network threads can post their replies for the next pass.
	 */
	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
	}

	/** Builds the screen of that class once some screen starts it (poke runs meanwhile; other screens are passed over). */
	public static <T extends Activity> T opened(Class<T> type, Runnable poke) throws Exception {
		// Gives up after 60 s of wall-clock time; each pass pokes, idles, then drains every
		// started intent, so screens of other types started on the way are consumed and dropped.
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
			poke.run();
			idle();
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				// Building with the starting intent hands its extras to the new screen; setup
				// drives it through create, start, resume and visible.
				if (next.getComponent().getClassName().equals(type.getName())) return Robolectric.buildActivity(type, next).setup().get();
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not opened");
	}

	/**
	 * The poke does nothing, for screens started by something already under way.
	 */
	public static <T extends Activity> T opened(Class<T> type) throws Exception { return opened(type, () -> { }); }

	/** The intent a screen started for a result with that action (the system's picker or scanner). */
	public static Intent requested(Activity by, String action) {
		// Pops requests in order and discards those with other actions, so a later call cannot see
		// what this one passed over.
		for (IntentForResult next; (next = shadowOf(by).getNextStartedActivityForResult()) != null; ) {
			if (action.equals(next.intent.getAction())) return next.intent;
		}
		throw new AssertionError(action + " was not asked for");
	}

	public static void confirm() throws InterruptedException {
		// ProgressDialog is a subclass of AlertDialog, so it is ruled out here; otherwise a
		// showing spinner would be taken for the confirmation and its missing button clicked.
		waitUntil("nothing to confirm", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work started by the positive button run before the caller checks its effects.
		idle();
	}

	public static void touchUp(View view) {
		long now = SystemClock.uptimeMillis();
		// Sends only an ACTION_UP at (0, 0), for buttons that react to the touch going up in a
		// touch listener rather than to a click.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Types texts into fields: id, text, id, text... */
	private static void type(Activity screen, Object... idsAndTexts) {
		// Arguments must alternate an Integer view id and a String; an odd count fails with an
		// index error on the last id, and a swapped pair with a ClassCastException.
		for (int i = 0; i < idsAndTexts.length; i += 2) ((TextView) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
	}

	private static SequrinetLoginActivity loginScreen() throws Exception {
		// The list screen's login message is the way into the login screen.
		AppStart.launch().findViewById(R.id.sequrinet_login_message).performClick();
		return opened(SequrinetLoginActivity.class);
	}

	private static void logIn(SequrinetLoginActivity login, String id, String pw) throws Exception {
		type(login, R.id.sequrinet_id_edit, id, R.id.sequrinet_pw_edit, pw);
		login.findViewById(R.id.sequrinet_login_btn).performClick();
		// A successful login is judged only by the login screen finishing.
		waitUntil("logged in", login::isFinishing);
	}

	/** Frames only as the clock goes on, as on a phone: the add screen's hint animation restarts for ever. */
	private static AddDeviceToSequrinetServer addScreen() throws Exception {
		ShadowChoreographer.setPaused(true);
		return opened(AddDeviceToSequrinetServer.class);
	}

	/** Logged in as owner, the cloud settings screen opened from the list and the push token's index fetched. */
	private SequrinetSettingActivity settingsWithTokenIndex() throws Exception {
		logIn(loginScreen(), "owner", "secret12");
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { } // the terms screen is left
		AppStart.launch().findViewById(R.id.btn_setup_sequrinet).performClick();
		SequrinetSettingActivity settings = opened(SequrinetSettingActivity.class);
		// With an empty token list the app stores -1 itself, so this wait only ends when the cloud
		// holds a push token for owner; callers then read a real index from mobileTokenIDX.
		waitUntil("the token index fetched", () -> prefs.getInt("mobileTokenIDX", -1) != -1);
		return settings;
	}

	private static boolean noProgressShowing() {
		// Looks at every dialog shown so far, not just the latest, so a spinner hidden behind a
		// later alert still counts as showing.
		return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The account as the login screen keeps it. */
	private void saved(String id, String pw) {
		// Both values are GseedEncrypte output written as Arrays.toString text, the bracketed
		// comma-separated byte list, so the app starts with an account it can log in with on its
		// own.
		prefs.edit().putString("SequriID", Arrays.toString(ITX.GseedEncrypte(id.getBytes(), id.length())))
				.putString("SequriPW", Arrays.toString(ITX.GseedEncrypte(pw.getBytes(), pw.length()))).commit();
	}

	@Test
	public void signsUpThenLogsInWithoutTheTermsAndRegistersThisPhone() throws Exception {
		SequrinetLoginActivity login = loginScreen();
		login.findViewById(R.id.popup_signup).performClick();
		SignUpActivity signUp = opened(SignUpActivity.class);
		((CheckBox) signUp.findViewById(R.id.chk_signup_agree)).setChecked(true);
		signUp.findViewById(R.id.btn_signup_agree).performClick();
		type(signUp, R.id.edt_signup_id, "owner", R.id.edt_signup_email, "new@mail.example",
				R.id.edt_signup_pw, "newpass1", R.id.edt_signup_pw_confirm, "newpass1");
		signUp.findViewById(R.id.btn_signup_done).performClick();
		// The first try reuses "owner", which the cloud already holds, so the duplicate-id toast
		// must show before a free id is tried.
		waitUntil("a taken id is told", () -> signUp.getString(R.string.idduplicate).equals(ShadowToast.getTextOfLatestToast()));
		type(signUp, R.id.edt_signup_id, "newbie");
		signUp.findViewById(R.id.btn_signup_done).performClick();
		// Sign-up is judged done by the cloud holding the new account's e-mail.
		waitUntil("signed up", () -> "new@mail.example".equals(cloud.emails.get("newbie")));
		confirm();
		// Robolectric does not pass results between activities by itself, so the sign-up result is
		// handed to the login screen by hand.
		shadowOf(login).receiveResult(signUp.getIntent(), shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());

		logIn(login, "newbie", "newpass1");
		// The auth token the app saved must be a session the cloud issued to the new account.
		assertEquals("newbie", cloud.tokens.get(prefs.getString("X-AUTH-TOKEN", "")));
		// SequriID is kept encrypted; decrypting it must give back the id just typed.
		assertEquals("newbie", ITX.DecryptBynaryToString(prefs.getString("SequriID", "")));
		// The phone registered itself under the new account with its model as the device name.
		assertEquals(Build.MODEL, cloud.pushTokens.get("newbie").get(0).getAsJsonObject().get("deviceName").getAsString());
		// Firebase gave no push token here: the registration is told as failed and pushes stay off.
		assertEquals(login.getString(R.string.ipex_register_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("enablePush", true));
		// Drains every screen the login started; none of them may be the terms screen.
		for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
			assertFalse(next.getComponent().getClassName().equals(AcceptTermsActivity.class.getName()));
		}
	}

	@Test
	public void aPushTokenKeptFromBeforeIsRegisteredAtLogin() throws Exception {
		// A push token already in preferences lets login register it without waiting for one to be
		// issued.
		prefs.edit().putString("mobileToken", "phone-token").commit();
		logIn(loginScreen(), "owner", "secret12");
		JsonObject registered = cloud.pushTokens.get("owner").get(0).getAsJsonObject();
		assertEquals("phone-token", registered.get("deviceToken").getAsString());
		// The index the cloud gave the registered token is the one kept locally for later
		// deletion.
		assertEquals(registered.get("tokenIdx").getAsInt(), prefs.getInt("mobileTokenIDX", -1));
		assertTrue(prefs.getBoolean("enablePush", false));
	}

	@Test
	public void aLoginAnsweredWithAnErrorStatusClosesItsProgressDialog() throws Exception {
		SequrinetLoginActivity login = loginScreen();
		// From here the login endpoint answers with an error status.
		cloud.down.add("/api/login");
		type(login, R.id.sequrinet_id_edit, "owner", R.id.sequrinet_pw_edit, "secret12");
		login.findViewById(R.id.sequrinet_login_btn).performClick();
		waitUntil("the error told", () -> login.getString(R.string.networkerror).equals(ShadowToast.getTextOfLatestToast()));
		// The login's progress dialog must be dismissed on the error path as well.
		assertTrue(noProgressShowing());
	}

	@Test
	public void aWeakPasswordIsWarnedUnderThePasswordAndLeavesTheIdWarning() throws Exception {
		loginScreen().findViewById(R.id.popup_signup).performClick();
		SignUpActivity signUp = opened(SignUpActivity.class);
		// Two letters is too short an id and three too short a password; both warnings must show
		// at once, the password's not replacing the id's.
		type(signUp, R.id.edt_signup_id, "ab", R.id.edt_signup_pw, "abc");
		assertEquals(signUp.getString(R.string.signupwarningid), ((TextView) signUp.findViewById(R.id.validate_id_warning_msg)).getText().toString());
		assertEquals(signUp.getString(R.string.signupwarningpwshort), ((TextView) signUp.findViewById(R.id.validate_pw_warning_msg)).getText().toString());
		assertEquals(View.VISIBLE, signUp.findViewById(R.id.validate_pw_warning_msg).getVisibility());
	}

	@Test
	public void aFirstLoginAsksForTheTermsAndRemembersTheirAcceptance() throws Exception {
		logIn(loginScreen(), "owner", "secret12");
		// The first login of owner opens the terms, as no accepted list holds that id yet.
		AcceptTermsActivity terms = opened(AcceptTermsActivity.class);
		((CheckBox) terms.findViewById(R.id.chk_signup_agree)).setChecked(true);
		terms.findViewById(R.id.btn_ok).performClick();
		assertTrue(terms.isFinishing());
		// Accepting stores exactly this user in the accepted list.
		assertEquals(Set.of("owner"), prefs.getStringSet("acceptedTermsUserList", null));
	}

	@Test
	public void decliningTheTermsLogsOutOnceThePushTokenIsKnown() throws Exception {
		logIn(loginScreen(), "owner", "secret12");
		AcceptTermsActivity terms = opened(AcceptTermsActivity.class);
		// Closing the terms asks for a confirmation first.
		terms.findViewById(R.id.btn_close).performClick();
		confirm();
		// No push token index was kept at login (Firebase gave none): it is fetched, and the next try logs out.
		waitUntil("the token index fetched", () -> prefs.getInt("mobileTokenIDX", -1) != -1);
		// The second try comes after the index is known, so logout can delete that token.
		terms.findViewById(R.id.btn_close).performClick();
		confirm();
		waitUntil("logged out", terms::isFinishing);
		// The cloud holds no session, the phone's push token is gone and no credentials stay on
		// the phone.
		assertTrue(cloud.tokens.isEmpty());
		assertEquals(0, cloud.pushTokens.get("owner").size());
		assertFalse(prefs.contains("SequriID") || prefs.contains("SequriPW") || prefs.contains("X-AUTH-TOKEN"));
	}

	@Test
	public void decliningTheTermsLogsOutWhenTheTokenDeletionAnswersAnErrorStatus() throws Exception {
		logIn(loginScreen(), "owner", "secret12");
		AcceptTermsActivity terms = opened(AcceptTermsActivity.class);
		terms.findViewById(R.id.btn_close).performClick();
		confirm();
		waitUntil("the token index fetched", () -> prefs.getInt("mobileTokenIDX", -1) != -1);
		// Only the deletion of this phone's token fails; logout is still expected to finish.
		cloud.down.add("/api/user/token/" + prefs.getInt("mobileTokenIDX", -1));
		terms.findViewById(R.id.btn_close).performClick();
		confirm();
		waitUntil("logged out", terms::isFinishing);
		assertTrue(cloud.tokens.isEmpty());
		assertTrue(noProgressShowing());
	}

	@Test
	public void findPasswordTellsTheAccountsEmail() throws Exception {
		// The find-password link on the login screen opens its own screen.
		loginScreen().findViewById(R.id.txt_findpasswd).performClick();
		SequrinetFindPasswordActivity find = opened(SequrinetFindPasswordActivity.class);
		type(find, R.id.edt_findpasswd_id, "nobody");
		touchUp(find.findViewById(R.id.btn_findpasswd));
		// An id the cloud does not know is told as a parameter error.
		waitUntil("an unknown id is told", () -> find.getString(R.string.parametererror).equals(ShadowToast.getTextOfLatestToast()));
		type(find, R.id.edt_findpasswd_id, "owner");
		touchUp(find.findViewById(R.id.btn_findpasswd));
		waitUntil("the e-mail shown", () -> find.findViewById(R.id.layout_findpasswd_result).getVisibility() == View.VISIBLE);
		// The found address is shown inside a longer text, hence contains rather than equals.
		assertTrue(((TextView) find.findViewById(R.id.txt_findpasswd_email)).getText().toString().contains("owner@mail.example"));
	}

	@Test
	public void logoutDeletesThePushTokenEndsTheSessionAndForgetsCloudDevices() throws Exception {
		logIn(loginScreen(), "owner", "secret12");
		// The device exists only in the cloud; the settings screen is expected to copy it into the
		// local database.
		cloud.addDevice("owner", "Shop", "001A2B3C4D5E", "192.0.2.1", 80, 554);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { } // the terms screen is left
		AppStart.launch().findViewById(R.id.btn_setup_sequrinet).performClick();
		SequrinetSettingActivity settings = opened(SequrinetSettingActivity.class);
		// A DBAdapter on the settings screen's context reads the same database the app writes.
		DBAdapter db = new DBAdapter(settings).open();
		waitUntil("the cloud device kept", () -> db.fetchAllSequrinetDevice().getCount() == 1);
		waitUntil("the token index fetched", () -> prefs.getInt("mobileTokenIDX", -1) != -1);
		// Kept to check afterwards that the cloud dropped this exact session.
		String token = prefs.getString("X-AUTH-TOKEN", "");
		settings.findViewById(R.id.btn_securinet_logout).performClick();
		waitUntil("logged out", () -> !prefs.contains("X-AUTH-TOKEN"));
		assertFalse(cloud.tokens.containsKey(token));
		assertEquals(0, cloud.pushTokens.get("owner").size());
		assertFalse(prefs.contains("SequriID") || prefs.contains("SequriPW"));
		// Logout also removes the cloud devices copied into the local database.
		assertEquals(0, db.fetchAllSequrinetDevice().getCount());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.securinet_setting_login_layout).getVisibility());
	}

	@Test
	public void logoutWithAnExpiredTokenLogsInAgainAndClosesEachProgressDialog() throws Exception {
		SequrinetSettingActivity settings = settingsWithTokenIndex();
		// Dropping every session in the cloud turns the app's saved token into an expired one;
		// logout must log in again to delete the push token.
		cloud.tokens.clear();
		settings.findViewById(R.id.btn_securinet_logout).performClick();
		waitUntil("logged out", () -> !prefs.contains("X-AUTH-TOKEN"));
		assertEquals(0, cloud.pushTokens.get("owner").size());
		assertTrue(noProgressShowing());
	}

	@Test
	public void logoutEndsHereWhenTheServerAnswersAnErrorStatus() throws Exception {
		SequrinetSettingActivity settings = settingsWithTokenIndex();
		// Both the token deletion and the logout call fail; the app still ends the session on the
		// phone.
		cloud.down.add("/api/user/token/" + prefs.getInt("mobileTokenIDX", -1));
		cloud.down.add("/api/logout");
		settings.findViewById(R.id.btn_securinet_logout).performClick();
		waitUntil("logged out", () -> !prefs.contains("X-AUTH-TOKEN"));
		assertTrue(noProgressShowing());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.securinet_setting_login_layout).getVisibility());
	}

	@Test
	public void theSettingsScreenOpensWhenThePushTokenListIsEmpty() throws Exception {
		logIn(loginScreen(), "owner", "secret12");
		// Empties the push tokens the cloud holds for owner through the JsonArray's list view.
		cloud.pushTokens.get("owner").asList().clear();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { } // the terms screen is left
		AppStart.launch().findViewById(R.id.btn_setup_sequrinet).performClick();
		SequrinetSettingActivity settings = opened(SequrinetSettingActivity.class);
		waitUntil("the token list read", () -> prefs.contains("mobileTokenIDX"));
		// The default of 0 proves -1 was written by the app, not just missing.
		assertEquals(-1, prefs.getInt("mobileTokenIDX", 0));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.securinet_setting_logout_layout).getVisibility());
	}

	@Test
	public void addsAScannedDeviceAndLogsInAgainWhenTheTokenHasExpired() throws Exception {
		// With a saved account, launching the list logs in without the login screen.
		saved("owner", "secret12");
		Activity list = AppStart.launch();
		waitUntil("logged in", () -> !cloud.tokens.isEmpty());
		list.findViewById(R.id.add_server_button).performClick();
		AddDeviceToSequrinetServer add = addScreen();
		// Granted before the QR button so the scanner is requested straight away rather than a
		// permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		add.findViewById(R.id.conn_add_by_qrcode_for_sequrinet).performClick();
		Intent scan = requested(add, "com.melsalix.zxing.client.android.SCAN");
		// Two cancelled scans, one with no data and one with empty data, must be passed over
		// before the real result.
		shadowOf(add).receiveResult(scan, Activity.RESULT_CANCELED, null);
		shadowOf(add).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
		// The MAC is taken from the id parameter of the scanned link.
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://qr.example/?id=001A2B3C4D5F"));
		type(add, R.id.sequrinet_device_name, "Gate", R.id.user_id_for_sequrinet, "admin", R.id.user_pw_for_sequrinet, "1234");
		// Expires the session just before saving, so the save has to log in again.
		cloud.tokens.clear();
		add.findViewById(R.id.save_add_sequrinet_server).performClick();
		waitUntil("added", add::isFinishing);

		JsonObject device = cloud.devices.get("owner").get(0).getAsJsonObject();
		assertEquals("Gate", device.get("camName").getAsString());
		assertEquals("001A2B3C4D5F", device.get("camMacAddress").getAsString());
		Cursor row = new DBAdapter(add).open().fetchAllSequrinetDevice();
		assertTrue(row.moveToFirst());
		// Column 5 of the local row must hold the device index the cloud assigned.
		assertEquals(device.get("camIdx").getAsInt(), row.getInt(5));
	}

	@Test
	public void editsACloudDeviceFromTheLongPressMenu() throws Exception {
		saved("owner", "secret12");
		cloud.addDevice("owner", "Shop", "001A2B3C4D5E", "192.0.2.1", 80, 554);
		Activity list = AppStart.launch();
		ListView rows = list.findViewById(android.R.id.list);
		waitUntil("the cloud device listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		// The long-press listener is called directly on the first row.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_edit));
		AddDeviceToSequrinetServer edit = addScreen();
		type(edit, R.id.sequrinet_device_name, "Front shop", R.id.user_id_for_sequrinet, "admin", R.id.user_pw_for_sequrinet, "1234");
		edit.findViewById(R.id.save_add_sequrinet_server).performClick();
		waitUntil("saved", edit::isFinishing);

		assertEquals("Front shop", cloud.devices.get("owner").get(0).getAsJsonObject().get("camName").getAsString());
		DBAdapter db = new DBAdapter(edit).open();
		Cursor row = db.fetchAllSequrinetDevice();
		assertTrue(row.moveToFirst());
		// Column 2 holds the device user id encrypted.
		assertEquals("admin", ITX.DecryptBynaryToString(row.getString(2)));
		// Back on the list, the rows are read again and fetched again: still one row, under the new name.
		shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		// A row carrying a host marks the second fetch as done.
		waitUntil("fetched again", () -> rows.getAdapter().getCount() > 0 && ((ServerInfo) rows.getAdapter().getItem(0)).host != null);
		row = db.open().fetchAllSequrinetDevice();
		assertEquals(1, row.getCount());
		assertTrue(row.moveToFirst());
		// Column 7 holds the device name, now the edited one.
		assertEquals("Front shop", row.getString(7));
	}

	@Test
	public void addsACameraFromTheCloudScreenToThisPhone() throws Exception {
		saved("owner", "secret12");
		AppStart.launch().findViewById(R.id.add_server_button).performClick();
		AddDeviceToSequrinetServer add = addScreen();
		// The camera type is saved on the phone only, so the screen finishes within the click and
		// no waiting is needed.
		add.findViewById(R.id.sequrinet_device_type_camera).performClick();
		type(add, R.id.sequrinet_device_name, "Porch", R.id.device_ip_address, "192.0.2.7", R.id.device_http_port, "80",
				R.id.device_rtsp_port, "554", R.id.user_id_for_sequrinet, "admin", R.id.user_pw_for_sequrinet, "1234");
		add.findViewById(R.id.save_add_sequrinet_server).performClick();
		assertTrue(add.isFinishing());
		// The camera is found in the local devices under its typed name.
		assertEquals(1, new DBAdapter(add).open().fetchLocalDevice("Porch").getCount());
	}

	@Test
	public void blankPortsOfARecorderAreToldInBothConnectionTypes() throws Exception {
		saved("owner", "secret12");
		AppStart.launch().findViewById(R.id.add_server_button).performClick();
		AddDeviceToSequrinetServer add = addScreen();
		type(add, R.id.sequrinet_device_name, "Gate", R.id.sequrinet_device_mac_address, "001A2B3C4D5F", R.id.device_ip_address, "192.0.2.7",
				R.id.device_http_port, "", R.id.device_rtsp_port, "", R.id.user_id_for_sequrinet, "admin", R.id.user_pw_for_sequrinet, "1234");
		// The expected toast is "-1" followed by the port message, built once and used for both
		// connection types.
		String told = "-1" + add.getString(R.string.add_dvr_err_httpabalable);
		add.findViewById(R.id.save_add_sequrinet_server).performClick();
		assertEquals(told, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Switches the connection type to DDNS; the blank ports must be refused the same way.
		add.findViewById(R.id.sequrinet_device_ddns).performClick();
		add.findViewById(R.id.save_add_sequrinet_server).performClick();
		assertEquals(told, ShadowToast.getTextOfLatestToast());
		// Neither save may close the screen.
		assertFalse(add.isFinishing());
	}

	@Test
	public void aQrLinkOpensTheAddScreenWithItsAddressAndPorts() throws Exception {
		saved("owner", "secret12");
		// id carries the MAC, ddns the address, p1 the HTTP port and p2 the RTSP port, as the
		// assertions below check.
		Uri link = Uri.parse("https://qr.example/add?id=001A2B3C4D5F&ddns=gate.example&p1=8080&p2=8554");
		// The list screen is started by the link itself, as a VIEW intent.
		Robolectric.buildActivity(ConnectionListActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		AddDeviceToSequrinetServer add = addScreen();
		type(add, R.id.sequrinet_device_name, "Gate", R.id.user_id_for_sequrinet, "admin", R.id.user_pw_for_sequrinet, "1234");
		add.findViewById(R.id.save_add_sequrinet_server).performClick();
		waitUntil("added", add::isFinishing);

		JsonObject device = cloud.devices.get("owner").get(0).getAsJsonObject();
		assertEquals("gate.example", device.get("url").getAsString());
		assertEquals(8080, device.get("httpPort").getAsInt());
		assertEquals(8554, device.get("rtspPort").getAsInt());
	}
}
