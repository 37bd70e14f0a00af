/*
 * Robolectric tests of the app's start path and its connection list. Each test seeds the
 * "PrefName" preferences, the DBAdapter database or the CloudStandIn account, launches through
 * AppStart.launch, and then polls views or stored state with AppStart.waitUntil. Before every test
 * a CloudStandIn is started and its base URL is published through the nviewer.ipex.url system
 * property, which is cleared again afterwards. The static DiskLruImageCache is also reset before
 * every test. Native graphics mode lets the tests read real pixel colours and bitmap sizes from
 * the thumbnails.
 */
package com.melsalix.nviewer.activities.connection_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.google.gson.Gson;
import com.melsalix.httpapi.body.ipex.PostUcgInfoUserRequest;
import com.melsalix.httpapi.body.ipex.PostUcgInfoUserResponse;
import com.melsalix.httpapi.retrofit.RetrofitManager;
import com.melsalix.decoder.BitmapData;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.sequrinet.UsingSequrinetManualDialog;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.videoview.ImageSave;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Response;

import standin.CloudStandIn;

/** The start from the launcher, the list it shows, and the two screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionListStartTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app reads its saved account and the X-AUTH-TOKEN from this file, so tests write it
	 * before launching and read it back afterwards.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("PrefName", 0);
	private CloudStandIn cloud;

	@Before
	public void startCloud() throws Exception {
		// The account me/secret only matters to tests that save those credentials; the other tests
		// start logged out.
		cloud = new CloudStandIn(0).start();
		cloud.users.put("me", "secret");
		// Set before any launch so the app's cloud requests reach the server just started;
		// stopCloud clears it so later test classes don't inherit it.
		System.setProperty("nviewer.ipex.url", cloud.baseUrl());
		// The thumbnail cache is made once per process; each test has its own cache directory.
		Field cache = DiskLruImageCache.class.getDeclaredField("mDiskLruImageCache");
		cache.setAccessible(true);
		// Nulling the static makes the next use build the cache again, under this test's cache
		// directory.
		cache.set(null, null);
	}

	@After
	public void stopCloud() {
		System.clearProperty("nviewer.ipex.url");
		cloud.stop();
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(android.R.id.list);
	}

	private static long manualDialogs() {
		// Counts every guide dialog shown in this test, closed ones included, so a second showing
		// would make the count 2.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UsingSequrinetManualDialog).count();
	}

	@Test
	public void startLogsInWithThePlainSavedIdAndSavesItEncrypted() throws Exception {
		// Saved in plain text; a successful start must replace both values with encrypted ones.
		prefs.edit().putString("SequriID", "me").putString("SequriPW", "secret").commit();

		Activity activity = AppStart.launch();
		TextView message = activity.findViewById(R.id.sequrinet_login_message);
		// The login runs in the background, so the test polls the label instead of checking it
		// once.
		AppStart.waitUntil("not logged in", () -> message.getText().toString().equals("Logged in as me"));

		// An encrypted value is far longer than the two characters of "me", which shows the value
		// was rewritten and not left as typed.
		assertTrue(prefs.getString("SequriID", "").length() > 20);
		assertEquals("me", ITX.DecryptBynaryToString(prefs.getString("SequriID", "")));
		assertEquals("secret", ITX.DecryptBynaryToString(prefs.getString("SequriPW", "")));
		// The saved token must be one that the cloud issued to the user me.
		assertEquals("me", cloud.tokens.get(prefs.getString("X-AUTH-TOKEN", "")));
	}

	@Test
	public void startGoesOnToTheListWhenTheLoginFails() throws Exception {
		// The cloud refuses this password, yet launch must still return with the list open.
		prefs.edit().putString("SequriID", "me").putString("SequriPW", "wrong").commit();

		AppStart.launch();

		// A null default tells a missing token apart from an empty one: a failed login saves no
		// token at all.
		assertNull(prefs.getString("X-AUTH-TOKEN", null));
	}

	@Test
	public void listShowsLocalAndCloudDevicesWithTheirThumbnails() throws Exception {
		DBAdapter db = new DBAdapter(app);
		// The row id that comes back is the key the preview is saved under below.
		long row = db.open().addLocalDevice("front", "192.0.2.1", 80, 554, "admin", "1234", 1, 0, null, null, -1);
		db.close();
		cloud.addDevice("me", "yard", "00:11:22:33:44:55", "192.0.2.2", 80, 554);
		prefs.edit().putString("SequriID", "me").putString("SequriPW", "secret").commit();
		// A red 640 by 360 frame; the list is expected to show it at half size, 320 wide, and
		// still red at its centre (160, 90).
		BitmapData picture = new BitmapData(640, 360, 32);
		picture.getBitmap().eraseColor(Color.RED);
		// The preview is saved between two launches, so only the second launch can pick it up.
		AppStart.launch();
		// Live view keeps the last picture of a device as its thumbnail when it is left.
		ImageSave.getInstance().saveForPreview(app, picture, 0, Long.toString(row));

		Activity activity = AppStart.launch();
		ListView list = list(activity);
		// Rows can appear before their image loads, so the poll waits for both rows and for a
		// bitmap that is already scaled to 320 wide.
		AppStart.waitUntil("the cloud device or the thumbnail is missing", () -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.preview_image)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.preview_image)).getDrawable()).getBitmap().getWidth() == 320);

		assertEquals("front", ((TextView) list.getChildAt(0).findViewById(R.id.item)).getText().toString());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.preview_image)).getDrawable()).getBitmap();
		assertTrue(Color.red(thumbnail.getPixel(160, 90)) > 200);
		// The thumbnail is also written to disk, in the thumbnails folder of the app cache.
		assertTrue(new File(app.getCacheDir(), "thumbnails").list().length > 0);
		assertEquals("yard", ((TextView) list.getChildAt(1).findViewById(R.id.item)).getText().toString());
		// Only the cloud row shows the cloud logo; the local row hides it completely (GONE, not
		// INVISIBLE).
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.sequrinet_logo).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.sequrinet_logo).getVisibility());
		// The cloud device is also stored in the local database's cloud device table.
		assertEquals(1, db.open().fetchAllSequrinetDevice().getCount());
		db.close();
	}

	@Test
	public void aCloudListReplyAfterTheListHasGoneIsDropped() throws Exception {
		// This fragment is never attached, so the callback receives a reply for a list that no
		// longer shows.
		ConnectionListFragment gone = new ConnectionListFragment();
		PostUcgInfoUserResponse devices = new Gson().fromJson("{\"code\":200,\"data\":[{\"camIdx\":1,\"camInfoIdx\":1,"
				+ "\"camMacAddress\":\"001122334455\",\"camName\":\"yard\",\"url\":\"192.0.2.2\",\"httpPort\":80,\"rtspPort\":554}]}", PostUcgInfoUserResponse.class);
		DiskLruImageCache thumbnails = DiskLruImageCache.getDiskLruImageCache(app, "thumbnails", 1 << 20, Bitmap.CompressFormat.JPEG, 70);

		// A successful one-device reply is passed straight to onResponse with no network in
		// between; the detached fragment's list must stay empty.
		new FetchServerListCallback(gone, "token", thumbnails, "me", null, null)
				.onResponse(new RetrofitManager().enqueueIpexLoginCheck().request("token", new PostUcgInfoUserRequest("")), Response.success(devices));

		assertTrue(gone.getServerList().isEmpty());
	}

	@Test
	public void emptyListShowsItsGuideText() throws Exception {
		Activity activity = AppStart.launch();

		// With no saved device and no account, the adapter is empty and the guide shows the
		// add-connection menu text.
		assertEquals(0, list(activity).getAdapter().getCount());
		TextView guide = activity.findViewById(R.id.txt_server_empty);
		assertEquals(View.VISIBLE, guide.getVisibility());
		assertEquals(app.getString(R.string.menu_conn_add), guide.getText().toString());
	}

	@Test
	public void warningScreenBacksUpTheServerListAndCloses() throws Exception {
		DBAdapter db = new DBAdapter(app);
		db.open().addLocalDevice("front", "192.0.2.1", 80, 554, "admin", "1234", 1, 0, null, null, -1);
		db.close();
		AppStart.launch();
		// A start with a saved local device opens the warning screen. Robolectric only records the
		// intent, so the test builds that screen itself.
		Intent warning = shadowOf(app).getNextStartedActivity();
		assertEquals(WarningAboutNoMoreUpdateDialog.class.getName(), warning.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(WarningAboutNoMoreUpdateDialog.class, warning).setup().get();
		// Granted before the backup click, so the backup runs with the permission held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		screen.findViewById(R.id.backup_server_list_for_update_button).performClick();
		// The backup starts a wrapper intent; the real send intent is its EXTRA_INTENT, which
		// carries the server list as bytes under the key serverList.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new String(send.getByteArrayExtra("serverList")).contains("front"));

		screen.findViewById(R.id.warning_about_no_more_update_ok_button).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cloudGuideShowsWhenLoggedOutUntilTurnedOff() throws Exception {
		AppStart.launch();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof UsingSequrinetManualDialog);
		assertTrue(guide.isShowing());

		// Ticking the box and then pressing the button both closes the guide and stores
		// showSequriCover as false.
		guide.findViewById(R.id.chk_sequrinetcover).performClick();
		guide.findViewById(R.id.btn_sequricover).performClick();
		assertFalse(guide.isShowing());
		assertFalse(prefs.getBoolean("showSequriCover", true));

		// The user is still logged out, but the stored flag keeps the guide closed, so the count
		// of shown guides stays at 1.
		AppStart.launch();
		assertEquals(1, manualDialogs());
	}
}
