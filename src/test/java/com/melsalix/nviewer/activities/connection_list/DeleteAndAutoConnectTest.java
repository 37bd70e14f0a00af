/*
 * Robolectric tests of deleting devices from the connection list and of auto-connect on resume.
 * Devices are seeded through DBAdapter with add and the app is launched with AppStart.launch. Each
 * result is checked twice: in the database's local device table, through names, and in the list
 * adapter's count. Long-press actions go through longPressAndPick, which fires the list's
 * long-click listener, clicks an item on the latest PopupMenu and lets the main looper run. The
 * cloud and auto-connect tests start their own CloudStandIn or RecorderStandIn and stop it in a
 * finally block.
 */
package com.melsalix.nviewer.activities.connection_list;

import static com.melsalix.nviewer.activities.sequrinet.CloudAccountTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.CloudStandIn;
import standin.RecorderStandIn;

/** The connection list: deleting devices and auto-connect. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAndAutoConnectTest {

	/**
	 * Each helper opens the adapter, makes one call and closes it again, so the database is never
	 * left open between steps.
	 */
	private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());

	private void add(String name, String host, int port) {
		// Only the name, host and HTTP port differ between devices; the RTSP port, login and other
		// fields are the same for every one.
		db.open().addLocalDevice(name, host, port, 554, "admin", "1234", 1, 0, null, null, -1);
		db.close();
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		Cursor cursor = db.open().fetchAllLocalDevice();
		while (cursor.moveToNext()) names.add(cursor.getString(1));
		cursor.close();
		db.close();
		return names;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(android.R.id.list);
	}

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			// Ten rounds, each advancing the main looper's clock by 100 ms and sleeping 20 ms of
			// real time: one second of looper time in all, with gaps that let background work post
			// its results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Long-presses a row and picks an item of its menu; returns the item's title. */
	private static String longPressAndPick(Activity activity, int position, int itemId) throws Exception {
		ListView list = list(activity);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The title is read before the click because the title itself shows which action is being
		// taken, such as Set or Unset auto connect.
		String title = popup.getMenu().findItem(itemId).getTitle().toString();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
		return title;
	}

	@Test
	public void deletesOneDeviceFromTheLongPressMenu() throws Exception {
		add("front", "192.0.2.1", 80);
		add("back", "192.0.2.2", 80);
		Activity activity = AppStart.launch();

		// Position 0 is front, the first device added; after the delete only back may be left.
		longPressAndPick(activity, 0, R.id.item_delete);

		// Both the stored row and the adapter must drop the device; the poll covers the list's
		// asynchronous refresh.
		AppStart.waitUntil("not deleted", () -> names().equals(List.of("back")) && list(activity).getAdapter().getCount() == 1);
	}

	@Test
	public void deletesACloudDeviceFromTheLongPressMenu() throws Exception {
		CloudStandIn cloud = new CloudStandIn(0).start();
		System.setProperty("nviewer.ipex.url", cloud.baseUrl());
		cloud.users.put("me", "secret");
		cloud.addDevice("me", "front", "00:11:22:33:44:55", "192.0.2.1", 80, 554);
		cloud.addDevice("me", "back", "00:11:22:33:44:56", "192.0.2.2", 80, 554);
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0).edit()
				.putString("SequriID", "me").putString("SequriPW", "secret").commit();
		try {
			Activity activity = AppStart.launch();
			// Cloud devices only arrive after the login, so the test waits for both rows before
			// the long press.
			AppStart.waitUntil("the cloud devices are not listed", () -> list(activity).getAdapter().getCount() == 2);

			longPressAndPick(activity, 0, R.id.item_delete);

			// The delete must reach the cloud, leaving me with one device there, and one row must
			// stay in the local cloud device table.
			AppStart.waitUntil("not deleted", () -> cloud.devices.get("me").size() == 1 && list(activity).getAdapter().getCount() == 1);
			assertEquals(1, db.open().fetchAllSequrinetDevice().getCount());
			db.close();
		} finally {
			System.clearProperty("nviewer.ipex.url");
			cloud.stop();
		}
	}

	@Test
	public void deletesTheCheckedDevicesInDeleteMode() throws Exception {
		add("front", "192.0.2.1", 80);
		add("back", "192.0.2.2", 80);
		add("yard", "192.0.2.3", 80);
		Activity activity = AppStart.launch();
		View deleteButton = activity.findViewById(R.id.delete_server_button);

		// The first click turns on delete mode, with a checkbox on each row. After rows 0 and 2
		// (front and yard) are ticked, the second click asks to delete them and confirm answers
		// the prompt, leaving only back.
		deleteButton.performClick();
		ListView list = list(activity);
		AppStart.waitUntil("no check boxes", () -> list.getChildAt(0).findViewById(R.id.delete_item_checkbox).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.delete_item_checkbox).performClick();
		list.getChildAt(2).findViewById(R.id.delete_item_checkbox).performClick();
		deleteButton.performClick();
		confirm();

		AppStart.waitUntil("not deleted", () -> names().equals(List.of("back")) && list.getAdapter().getCount() == 1);
	}

	@Test
	public void deletesAllLocalDevicesFromTheOptionsMenu() throws Exception {
		add("front", "192.0.2.1", 80);
		add("back", "192.0.2.2", 80);
		Activity activity = AppStart.launch();

		// Item 1 of the options menu is the delete-all of local devices, which confirm then
		// approves.
		shadowOf(activity).clickMenuItem(1);
		confirm();

		AppStart.waitUntil("not deleted", () -> names().isEmpty() && list(activity).getAdapter().getCount() == 0);
	}

	@Test
	public void deletingAllWithAnEmptyTokenLeavesNoProgressShowing() throws Exception {
		add("front", "192.0.2.1", 80);
		// An empty token, not a missing one, is saved. Delete-all must then show the need-login
		// text and leave no progress dialog on screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0).edit().putString("X-AUTH-TOKEN", "").commit();
		Activity activity = AppStart.launch();

		shadowOf(activity).clickMenuItem(1);
		confirm();

		AppStart.waitUntil("not deleted", () -> names().isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_need_login).getVisibility());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void aDeviceWithNoHostIsNotConnectedUnmarked() throws Exception {
		add("front", "", 80);
		// isFirst is the mark of a started connection, as the auto-connect test's comment notes,
		// so it must still be false after launching with a hostless device.
		ITX.isFirst = false;
		AppStart.launch();
		assertFalse("it connected", ITX.isFirst);
	}

	@Test
	public void connectsTheMarkedDeviceOnResumeUntilCleared() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<>();
		// The subclass records each API call as "user api"; a copy-on-write list lets the test
		// thread read it while requests are being recorded.
		RecorderStandIn recorder = new RecorderStandIn(0) {
			@Override
			protected Map<String, String> api(String api, String userId, User user) {
				asked.add(userId + " " + api);
				return super.api(api, userId, user);
			}
		}.start();
		recorder.users.put("admin", new RecorderStandIn.User("1234", "ADMIN"));
		try {
			add("front", "192.0.2.1", 80);
			// Only yard points at the recorder's port, so every recorded request comes from
			// connecting to yard.
			add("yard", "127.0.0.1", recorder.port());
			Activity activity = AppStart.launch();
			// Setting auto-connect only marks the row; no request reaches the recorder until the
			// next resume.
			assertEquals("Set auto connect", longPressAndPick(activity, 1, R.id.item_auto_connect));
			assertTrue(asked.isEmpty());

			activity = AppStart.launch();
			// The next launch connects to yard by itself, which shows up as a live-status request
			// made as admin.
			AppStart.waitUntil(asked.toString(), () -> asked.contains("admin get_live.live.status"));

			assertEquals("Unset auto connect", longPressAndPick(activity, 1, R.id.item_auto_connect));
			// the list decides on resume whether it connects, and marks a connection it starts
			ITX.isFirst = false;
			AppStart.launch();
			assertFalse("it connected again", ITX.isFirst);
		} finally {
			recorder.stop();
		}
	}
}
