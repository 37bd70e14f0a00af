/*
 * Exercises the login path from a list-row tap to live view against a RecorderStandIn holding an
 * admin and a viewer account, and for cloud devices also against a CloudStandIn relay. Each test
 * gets its own recorder from startRecorder, and tests change it freely: its model, stopping and
 * restarting it on the same port, or overriding its api answers. Success is read from the started
 * LiveViewActivity intent and its "conn" Connection, and from static ITX fields the login code
 * sets. The relay tests reset two static singletons by reflection and set, then clear, the system
 * properties that point the app at the cloud and at the relay address.
 */
package com.melsalix.nviewer.activities.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.LiveViewActivity;
import com.melsalix.nviewer.activities.LoginActivity;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.LoginFailConfirmDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;
import standin.RecorderStandIn;

/** A tap on a list row runs LoginModule, which opens live view once the device lets it in. */
@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest {
	/**
	 * Reassigned by tests that restart the recorder, so stopRecorder stops whichever one is
	 * current.
	 */
	private RecorderStandIn recorder;

	@Before
	public void startRecorder() throws Exception { recorder = recorder(0); }

	@After
	public void stopRecorder() { recorder.stop(); }

	/**
	 * The retry test passes the old port so the saved row, which holds that port, reaches the
	 * restarted recorder.
	 */
	private static RecorderStandIn recorder(int port) throws Exception {
		RecorderStandIn recorder = new RecorderStandIn(port);
		recorder.users.put("admin", new RecorderStandIn.User("1234", "ADMIN"));
		recorder.users.put("viewer", new RecorderStandIn.User("5678", "USER"));
		return recorder.start();
	}

	private void addDevice(String user, String pw, int autoLogin, int deviceType) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		db.addLocalDevice("Shop", "127.0.0.1", recorder.port(), recorder.rtspPort, user, pw, autoLogin, deviceType, null, null, -1);
		db.close();
	}

	/** The intent of live view if some screen has started it (other screens started meanwhile are passed over), or null. */
	private static Intent startedLiveView() {
		// Pops started intents in order and discards the others, so a later call cannot find an
		// intent an earlier one passed over.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (next.getComponent().getClassName().equals(LiveViewActivity.class.getName())) return next;
		}
		return null;
	}

	/** The intent of live view once some screen starts it. */
	private static Intent waitForLiveView() throws Exception {
		// A one-element array lets the lambda hand out the intent it found.
		Intent[] live = new Intent[1];
		AppStart.waitUntil("live view was not opened", () -> (live[0] = startedLiveView()) != null);
		return live[0];
	}

	private static void tapFirstRow(Activity list) throws Exception {
		ListView rows = list.findViewById(android.R.id.list);
		// The adapter fills in the background, so the row is waited for before the click.
		AppStart.waitUntil("no row", () -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
	}

	/** Fills the LoginInputDialog the tap opened and presses its OK button (it acts on touch up). */
	private static void logIn(String id, String pw) {
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.input_id)).setText(id);
		((EditText) login.findViewById(R.id.input_password)).setText(pw);
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP at (0, 0) is sent, which is what the OK button reacts to.
		login.findViewById(R.id.btn_logindialog_ok).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void aRecorderWithoutPasswordAsksForItReadsInfoJsAndOpensLiveView() throws Exception {
		// Setting the model lets ITX.infoModel show that info.js was read.
		recorder.model = "NR-1604";
		// An empty password with autoLogin 0 makes the tap ask for the password.
		addDevice("admin", "", 0, 0);
		tapFirstRow(AppStart.launch());
		logIn("admin", "1234");

		Intent live = waitForLiveView();
		assertNotNull("live view was not opened", live);
		assertEquals("1234", ((Connection) live.getParcelableExtra("conn")).getUserPw());
		assertEquals(recorder.model, ITX.infoModel);
		assertNotNull(Robolectric.buildActivity(LiveViewActivity.class, live).setup().get());
	}

	@Test
	public void aCameraNotAnsweringOffersARetryThatLogsInWithItsSession() throws Exception {
		// The viewer account with autoLogin on and device type 4.
		addDevice("viewer", "5678", 1, 4);
		int port = recorder.port();
		// With the recorder down, the first attempt fails and offers the retry.
		recorder.stop();
		tapFirstRow(AppStart.launch());
		AppStart.waitUntil("no retry offered", () -> ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog);
		Dialog failed = ShadowDialog.getLatestDialog();

		// Restarted on the same port before the retry is pressed.
		recorder = recorder(port);
		((AlertDialog) failed).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent live = waitForLiveView();
		assertNotNull("the retry did not open live view", live);
		assertEquals(4, ((Connection) live.getParcelableExtra("conn")).getDeviceType());
		assertEquals("viewer", ITX.loginUser);
	}

	@Test
	public void aWrongPasswordIsToldAndOpensNothing() throws Exception {
		// A wrong admin password with autoLogin on: no dialog, just the failure toast.
		addDevice("admin", "4321", 1, 0);
		tapFirstRow(AppStart.launch());

		AppStart.waitUntil("nothing told", () -> "Fail to connect.\nCheck the connecting information.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(startedLiveView());
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog);
	}

	/** The older login screen, LoginActivity, for that connection of the recorder (row 7). */
	private LoginActivity loginScreen(int rtspPort, String pw) {
		// Row id 7 and the given RTSP port and password; the rest fixes an admin login over http.
		Connection conn = new Connection(7, "Shop", "127.0.0.1", recorder.port(), rtspPort, "admin", pw, 1, 0, false, "", -1, "m", "http");
		return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("conn", conn)).setup().get();
	}

	/** The connection the login screen handed back once it let the user in. */
	private static Connection handedBack(LoginActivity login) throws Exception {
		// The login screen hands a connection back only after finishing with RESULT_OK.
		AppStart.waitUntil("the login screen stayed open", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return shadowOf(login).getResultIntent().getParcelableExtra("conn");
	}

	@Test
	public void theLoginScreenLogsInWithThePasswordTypedInItsDialog() throws Exception {
		// With an empty password the screen opens a dialog asking for it.
		LoginActivity login = loginScreen(recorder.rtspPort, "");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_password)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("1234", handedBack(login).getUserPw());
	}

	@Test
	public void theLoginScreenHandsBackAConnectionWithoutRtspPortUnderItsOwnRow() throws Exception {
		// An RTSP port of 0 must not change the row the connection is handed back under.
		assertEquals(7, handedBack(loginScreen(0, "1234")).getRowId());
	}

	@Test
	public void aCloudDeviceWithMacConnectsThroughTheRelayWhenItsAddressFails() throws Exception {
		connectThroughTheRelay(1);
	}

	@Test
	public void aCloudDeviceWithAnUndottedContractNumberConnectsThroughTheRelay() throws Exception {
		// A contract number without dots is still expected to reach the relay.
		connectThroughTheRelay(1, "C-1234", "127.0.0.1");
	}

	@Test
	public void aRelayGivingNoAddressEndsTheAttemptAsFailed() throws Exception {
		// An empty relay host makes the property start with a comma.
		connectThroughTheRelay(1, null, "");
	}

	@Test
	public void aCopiedConnectionKeepsItsContractNumber() {
		Connection cloud = new Connection(1, "Cloud", "127.0.0.1", 80, 554, "admin", "1234", 1, 0, true, "001A2B3C4D5E", 0, "m", false, "1.0.0.100");
		// The copy constructor has to carry the contract number over.
		assertEquals("1.0.0.100", new Connection(cloud).getContractNo());
	}

	@Test
	public void aLiveStatusLackingACounterFailsTheCheckWithoutThrowing() throws Exception {
		recorder.stop();
		recorder = new RecorderStandIn(0) {
			@Override
			protected Map<String, String> api(String api, String userId, User user) {
				Map<String, String> values = super.api(api, userId, user);
				// Drops the sysdb_covert value from the live status answer only.
				if (api.equals("get_live.live.status")) values.remove("sysdb_covert");
				return values;
			}
		};
		recorder.users.put("admin", new RecorderStandIn.User("1234", "ADMIN"));
		recorder.start();
		// Reset so the value of 1 afterwards shows the check set it.
		ITX.sysdbCamTitle = 0;
		Connection conn = new Connection(1, "Shop", "127.0.0.1", recorder.port(), recorder.rtspPort, "admin", "1234", 1, 0, false, "", -1, "m", "http");

		int result = ConnectController.getInstance(RuntimeEnvironment.getApplication()).checkConnection(conn, ConnectController.REMOTE_AUTHORITY);

		assertEquals(ConnectController.FAIL_TO_CONNECT, result);
		assertEquals(1, ITX.sysdbCamTitle);
	}

	@Test
	public void aCloudDeviceConnectsThroughTheRelayWhileItsAddressDoesNotAnswer() throws Exception {
		// The address takes the connection and never answers: the DDNS attempt is still waiting while the relay's runs.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The silent socket's port becomes the device's DDNS port.
			connectThroughTheRelay(silent.getLocalPort());
			silent.setSoTimeout(60_000);
			// Waits up to 60 s for the app's pending connection, proving the address was tried; a
			// timeout throws and fails the test.
			silent.accept().close();
		}
	}

	private void connectThroughTheRelay(int ddnsPort) throws Exception {
		connectThroughTheRelay(ddnsPort, null, "127.0.0.1");
	}

	/** With no relay host the attempt is to end as failed. */
	private void connectThroughTheRelay(int ddnsPort, String contractNo, String relayHost) throws Exception {
		CloudStandIn cloud = new CloudStandIn(0).start();
		cloud.users.put("me", "pw");
		// contractNo may be null, which Gson stores as a JSON null.
		cloud.addDevice("me", "Cloud", "001A2B3C4D5E", "127.0.0.1", ddnsPort, recorder.rtspPort).addProperty("contractNo", contractNo);
		System.setProperty("nviewer.ipex.url", cloud.baseUrl());
		System.setProperty("nviewer.ima.url", cloud.baseUrl());
		// The relay address is given as host, HTTP port and RTSP port, comma-separated.
		System.setProperty("nviewer.pdc.001A2B3C4D5E", relayHost + "," + recorder.port() + "," + recorder.rtspPort);
		// Id and password are stored as plain text here, as the relay path reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0).edit()
				.putString("SequriID", "me").putString("SequriPW", "pw").commit();
		// The relay path reads the cloud id through ConnectController's first context, and the log goes
		// through LoginModule's first manager: one each per test here.
		for (Field first : new Field[] { ConnectController.class.getDeclaredField("connectionController"), LoginModule.class.getDeclaredField("instance") }) {
			first.setAccessible(true);
			// Clearing both static fields makes the next use create new instances bound to this
			// test's application.
			first.set(null, null);
		}
		try {
			tapFirstRow(AppStart.launch());
			logIn("admin", "1234");
			// With no relay host the test ends once the failure dialog shows; finally still clears
			// the properties.
			if (relayHost.isEmpty()) {
				AppStart.waitUntil("no failure told", () -> ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog);
				return;
			}

			Intent live = waitForLiveView();
			assertNotNull("live view was not opened", live);
			assertEquals(recorder.port(), ((Connection) live.getParcelableExtra("conn")).getHttpPort());
			// The relay path is expected to leave 2 in this connection type field.
			assertEquals(2, ITX.eNT_Network_Connection);
			AppStart.waitUntil("no connection log", () -> !cloud.logs.isEmpty());
			// The first connection log sent to the cloud names the device by its MAC.
			assertEquals("001A2B3C4D5E", cloud.logs.get(0).get("device_id").getAsString());
		} finally {
			// Cleared even when an assertion fails, so later tests do not reach this stopped
			// cloud.
			System.clearProperty("nviewer.ipex.url");
			System.clearProperty("nviewer.ima.url");
			System.clearProperty("nviewer.pdc.001A2B3C4D5E");
			cloud.stop();
		}
	}
}
