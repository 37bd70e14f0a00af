/*
 * Drives the setup screens reached from live view and from the app's settings against a recorder
 * on a local port. openSetup stores a device, launches the app, picks it from the connection list
 * and presses live view's setup button, and can change the recorder's users once live view has
 * read the user's rights. The export and import tests route the document picker's file through
 * Robolectric's content resolver, granting permissions, answering confirmations and delivering
 * activity results by hand. opened, confirm, requested and touchUp come from CloudAccountTest.
 */
package com.melsalix.nviewer.activities;

import static com.melsalix.nviewer.activities.sequrinet.CloudAccountTest.confirm;
import static com.melsalix.nviewer.activities.sequrinet.CloudAccountTest.opened;
import static com.melsalix.nviewer.activities.sequrinet.CloudAccountTest.requested;
import static com.melsalix.nviewer.activities.sequrinet.CloudAccountTest.touchUp;
import static com.melsalix.nviewer.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ListView;

import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.WarningAboutNoMoreUpdateDialog;
import com.melsalix.nviewer.activities.nviewer_setting.NViewerSetupActivity;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.RecorderStandIn;

/** The setup screens: the recorder's own setup from live view, and the server list's export and import. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
	/**
	 * Replaced in each test; admin with 1234 matches the credentials of the devices stored below.
	 */
	private RecorderStandIn recorder;
	/**
	 * Built from the application once per test instance; each use opens it and closes it again.
	 */
	private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());

	@Before
	public void startRecorder() throws Exception {
		recorder = new RecorderStandIn(0);
		recorder.users.put("admin", new RecorderStandIn.User("1234", "ADMIN"));
		recorder.start();
	}

	@After
	public void stopRecorder() { recorder.stop(); }

	/** Connects to the device from the list and presses live view's setup button. */
	private DVRSetupActivity openSetup(int deviceType) throws Exception { return openSetup(deviceType, () -> { }); }

	/** As openSetup(deviceType); meanwhile runs once live view has read the user's rights, just before the press. */
	private DVRSetupActivity openSetup(int deviceType, Runnable meanwhile) throws Exception {
		// deviceType is the only field the tests vary here; 0 and 4 lead to different setup pages.
		db.open().addLocalDevice("Shop", "127.0.0.1", recorder.port(), recorder.rtspPort, "admin", "1234", 1, deviceType, null, null, -1);
		db.close();
		ListView rows = AppStart.launch().findViewById(android.R.id.list);
		waitUntil("the device listed", () -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
		LiveViewActivity live = opened(LiveViewActivity.class);
		// The button is refused until live view has read the user's rights.
		return opened(DVRSetupActivity.class, () -> {
			// meanwhile runs only while hasAuthority(4) holds, so it changes the recorder after
			// live view has read the rights; the touch is sent each time this block runs.
			if (live.nfAuthChecker.hasAuthority(4)) meanwhile.run();
			touchUp(live.findViewById(R.id.live_view_setup));
		});
	}

	private static boolean showing(String title) {
		// String.valueOf turns a missing title into "null", so a dialog without a title never
		// matches.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
	}

	@Test
	public void liveViewsSetupButtonShowsTheRecordersOwnSetupPages() throws Exception {
		DVRSetupActivity setup = openSetup(0);
		WebView web = setup.findViewById(R.id.setup_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// Device type 0 gets the recorder's HTML setup page with no_frame.
		assertEquals("http://127.0.0.1:" + recorder.port() + "/html/setup_cam_cam.htm?no_frame", url);

		// The device asks for credentials: the screen answers with the connection's.
		String[] given = new String[1];
		// The auth request is simulated with a handler that records what proceed receives.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) { given[0] = user + ":" + password; }
		}, "127.0.0.1", "SmartView");
		// The recorded user:password is sent as Basic auth to the same page; a 200 shows the
		// screen answered with credentials the recorder accepts.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(given[0].getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, page.getResponseCode());

		setup.findViewById(R.id.title_btn_liveview).performClick();
		assertEquals(LiveViewActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}

	/** Robolectric's WebView, noting the cookies each page is loaded with. */
	@Implements(WebView.class)
	public static class CookieNotingWebView extends ShadowWebView {
		/**
		 * Static so the test can read it; it is shared across tests, hence cleared at the start of
		 * the one using it.
		 */
		static final List<String> cookiesAtLoad = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Reads the cookie before delegating, so the list shows what the page had at the
			// moment of loading; String.valueOf records "null" when there is none.
			cookiesAtLoad.add(String.valueOf(CookieManager.getInstance().getCookie(url)));
			super.loadUrl(url);
		}
	}

	@Test
	@Config(shadows = CookieNotingWebView.class)
	public void aCamerasSetupLogsInToItsSessionAndGivesTheWebViewItsCookies() throws Exception {
		CookieNotingWebView.cookiesAtLoad.clear();
		DVRSetupActivity setup = openSetup(4);
		String base = "http://127.0.0.1:" + recorder.port();
		WebView web = setup.findViewById(R.id.setup_webview);
		waitUntil("the setup page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
		// Device type 4 gets the camera's codec setup route instead of the HTML page.
		assertEquals(base + "/#/setup/camera/codec?no_frame", shadowOf(web).getLastLoadedUrl());
		// The page is loaded once the login has set the session cookies: its first load has the session.
		assertTrue(CookieNotingWebView.cookiesAtLoad.get(0), CookieNotingWebView.cookiesAtLoad.get(0).contains("ISESSIONID="));
		// Besides the session id, a userid cookie is set for the device's base URL.
		assertTrue(CookieManager.getInstance().getCookie(base).contains("userid=admin"));
	}

	@Test
	public void aCameraRefusingTheSessionLoginStillShowsItsSetupPages() throws Exception {
		// The camera's password was changed meanwhile: its session login answers 401.
		DVRSetupActivity setup = openSetup(4, () -> recorder.users.put("admin", new RecorderStandIn.User("changed", "ADMIN")));
		// The same route is expected even though the login was refused.
		WebView web = setup.findViewById(R.id.setup_webview);
		waitUntil("the setup page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("http://127.0.0.1:" + recorder.port() + "/#/setup/camera/codec?no_frame", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aUserWhoseSetupRightWasWithdrawnIsToldSo() throws Exception {
		RecorderStandIn.User user = new RecorderStandIn.User("1234", "USER");
		// The setupusr right is withdrawn in meanwhile, after live view has read the rights, yet a
		// No permission dialog is still expected.
		recorder.users.put("admin", user);
		// The administrator withdraws the setup right after live view has read the user's rights.
		openSetup(0, () -> user.rights.put("setupusr", 0));
		waitUntil("no refusal", () -> showing("No permission"));
	}

	@Test
	public void theOlderSetupScreenTellsAUserWithoutTheSetupRight() throws Exception {
		RecorderStandIn.User user = new RecorderStandIn.User("1234", "USER");
		// Here the right is missing from the start.
		user.rights.put("setupusr", 0);
		recorder.users.put("admin", user);
		// The older SetupActivity is built directly from a Connection extra rather than through
		// live view.
		Connection conn = new Connection(1, "Shop", "127.0.0.1", recorder.port(), recorder.rtspPort, "admin", "1234", 1, 0, false, "", -1, "m", "http");
		Robolectric.buildActivity(SetupActivity.class, new Intent().putExtra("conn", conn)).setup();
		waitUntil("no refusal", () -> showing("No permission"));
	}

	@Test
	public void exportsTheServerListToAFileAndImportsItBack() throws Exception {
		// One local and one cloud device, so both tables take part in the round trip.
		db.open().addLocalDevice("Shop", "192.0.2.1", 80, 554, "admin", "1234", 1, 0, null, null, -1);
		db.addSequrinetDevice("001A2B3C4D5E", "viewer", "5678", 0, 7, "Cloud", "owner");
		db.close();
		AppStart.launch().findViewById(R.id.btn_setup_config).performClick();
		NViewerSetupActivity setup = opened(NViewerSetupActivity.class);
		// JSON snapshot of both tables, compared after the import.
		String before = DBAdapter.Companion.fetchServerListToJsonString(setup);
		// The picked document is a content URI whose output stream is captured in memory.
		Uri file = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AserverList.nvdb");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(setup.getContentResolver()).registerOutputStream(file, written);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setup.findViewById(R.id.export_server_list).performClick();
		confirm();
		// The create-document request the screen made is answered as if the user picked that file.
		shadowOf(setup).receiveResult(requested(setup, Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK, new Intent().setData(file));

		// The local table is emptied and a different cloud device added, so an unchanged snapshot
		// shows the import restored both tables.
		db.open().deleteAllLocalConnection();
		db.addSequrinetDevice("001A2B3C4D5F", "other", "0000", 0, 8, "Other", "owner");
		db.close();
		// The exported bytes become the file's content for reading back.
		shadowOf(setup.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(written.toByteArray()));
		setup.findViewById(R.id.import_server_list).performClick();
		confirm();
		// The system asks the user for the storage permission; the user grants it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The permission request is answered by hand; another confirmation follows before the
		// picker.
		setup.onRequestPermissionsResult(shadowOf(setup).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		confirm();
		shadowOf(setup).receiveResult(requested(setup, Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, new Intent().setData(file));

		// Both tables as they were, credentials stored once encrypted as before.
		assertEquals(before, DBAdapter.Companion.fetchServerListToJsonString(setup));
	}

	@Test
	public void anImportWithABadPortOrNoCloudListLeavesTheServerListAsItWas() throws Exception {
		db.open().addLocalDevice("Shop", "192.0.2.1", 80, 554, "admin", "1234", 1, 0, null, null, -1);
		db.addSequrinetDevice("001A2B3C4D5E", "viewer", "5678", 0, 7, "Cloud", "owner");
		db.close();
		// Granted up front so no permission request comes between the imports.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		AppStart.launch().findViewById(R.id.btn_setup_config).performClick();
		NViewerSetupActivity setup = opened(NViewerSetupActivity.class);
		String before = DBAdapter.Companion.fetchServerListToJsonString(setup);
		// First file: the exported list with httpport changed to a non-number; second: a local
		// list with no cloud list at all.
		String[] files = { before.replace("\"httpport\":\"80\"", "\"httpport\":\"eighty\""), "{\"local\":[]}" };
		for (int i = 0; i < files.length; i++) {
			Uri file = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abad" + i + ".nvdb");
			shadowOf(setup.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(files[i].getBytes(StandardCharsets.UTF_8)));
			setup.findViewById(R.id.import_server_list).performClick();
			confirm();
			shadowOf(setup).receiveResult(requested(setup, Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, new Intent().setData(file));

			// Each bad file must give the read-error toast and leave the snapshot unchanged.
			assertEquals("An error occurred while reading the file.", ShadowToast.getTextOfLatestToast());
			assertEquals(before, DBAdapter.Companion.fetchServerListToJsonString(setup));
		}
	}

	@Test
	public void cancellingTheBackupsFilePickerLeavesTheWarningOpen() throws Exception {
		db.open().addLocalDevice("Shop", "192.0.2.1", 80, 554, "admin", "1234", 1, 0, null, null, -1);
		db.close();
		AppStart.launch();
		WarningAboutNoMoreUpdateDialog warning = opened(WarningAboutNoMoreUpdateDialog.class);
		// The backup button asks for confirmation and then the write permission before the picker.
		warning.findViewById(R.id.backup_server_list_for_update_button).performClick();
		confirm();
		warning.onRequestPermissionsResult(shadowOf(warning).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// A cancelled picker returns RESULT_CANCELED with no data intent.
		shadowOf(warning).receiveResult(requested(warning, Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_CANCELED, null);
		assertFalse(warning.isFinishing());
	}
}
