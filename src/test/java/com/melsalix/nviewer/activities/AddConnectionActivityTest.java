/*
 * Drives the connection list under Robolectric through adding a device and editing it. Screen
 * changes are done by hand: next builds the activity that the list last started, and back returns
 * the finished screen's result to the list and restarts it. What was saved is then read straight
 * from DBAdapter, where the user and password columns are decrypted with ITX. Each test opens the
 * list through AppStart.launch, so rows written to the database beforehand appear in it.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The connection list: adding a local device (by hand and by QR code) and editing it. */
@RunWith(RobolectricTestRunner.class)
public class AddConnectionActivityTest {

	private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());

	/** The controller that AppStart built the list with. */
	private static ActivityController<?> controller(Activity activity) {
		// Robolectric keeps the controller in a private field of the activity's shadow. Reflection
		// reaches it, because AppStart.launch returns only the activity, and the list's lifecycle
		// still has to be driven.
		return ReflectionHelpers.getField(shadowOf(activity), "controller");
	}

	/** Starts the screen that the list asked for over the list, as the system would. */
	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The list is paused and stopped before the new screen is set up, the order in which the
		// system covers one screen with another.
		controller(from).pause().stop();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Hands the finished screen's result back to the list and brings the list back, as the system would. */
	private static void back(Activity list, Activity finished) {
		assertTrue(finished.isFinishing());
		// The finished screen's own intent lets Robolectric match the pending request; no data
		// intent is passed, so the list sees only the result code.
		shadowOf(list).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), null);
		controller(list).restart().resume().postResume();
		// Lets work posted during the restart run before the test reads the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String listed(Activity list, int position) {
		ListView view = list.findViewById(android.R.id.list);
		// Reads the child view at that position, so the ListView must already have laid out its
		// rows.
		return ((TextView) view.getChildAt(position).findViewById(R.id.item)).getText().toString();
	}

	@Test
	public void addsADeviceFilledFromTheQrScannerAndListsIt() throws Exception {
		Activity list = AppStart.launch();
		list.findViewById(R.id.add_server_button).performClick();
		Activity add = next(list);
		add.findViewById(R.id.conn_add_by_qrcode).performClick();
		var scan = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(3008, scan.requestCode);
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity",
				add.getPackageManager().resolveActivity(scan.intent, 0).activityInfo.name);
		// The scanner's answer is delivered directly in SCAN_RESULT. The asserts show that ddns
		// fills the address field, and that p1 and p2 are saved as the HTTP and RTSP ports.
		shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
				"nviewer://device?id=00:11:22:33:44:55&ddns=192.0.2.7&p1=8080&p2=8554"));
		assertEquals("192.0.2.7", text(add, R.id.url));

		type(add, R.id.dvr_server_name, "gate");
		type(add, R.id.user_id, "admin");
		type(add, R.id.user_pw, "1234");
		add.findViewById(R.id.save).performClick();
		back(list, add);

		Cursor row = db.open().fetchLocalDevice("gate");
		assertTrue(row.moveToFirst());
		// Columns 2, 3 and 4 hold the address, the HTTP port and the RTSP port.
		assertEquals("192.0.2.7 8080 8554", row.getString(2) + " " + row.getInt(3) + " " + row.getInt(4));
		// The stored user column is longer than 20 characters, although the user typed was admin,
		// because it is kept encrypted.
		assertTrue(row.getString(5).length() > 20);
		assertEquals("admin 1234", ITX.DecryptBynaryToString(row.getString(5)) + " " + ITX.DecryptBynaryToString(row.getString(6)));
		db.close();
		assertEquals("gate", listed(list, 0));
	}

	@Test
	public void refusesAnEmptyOrTakenNameAndABadPort() throws Exception {
		// A device named Gate is saved first, so gate below is refused as taken. The name check
		// therefore ignores case.
		db.open().addLocalDevice("Gate", "192.0.2.1", 80, 554, "admin", "1234", 0, 0, null, null, -1);
		db.close();
		Activity list = AppStart.launch();
		list.findViewById(R.id.add_server_button).performClick();
		Activity add = next(list);
		type(add, R.id.url, "192.0.2.2");
		type(add, R.id.http_port, "80");
		type(add, R.id.rtsp_port, "554");
		type(add, R.id.user_id, "admin");
		type(add, R.id.user_pw, "1234");
		add.findViewById(R.id.save).performClick();
		// The saves are refused one after another, each with its own toast: first for the empty
		// name, then for the taken name, then for port 70000, which is above 65535.
		assertEquals(add.getString(R.string.add_dvr_err_servername), ShadowToast.getTextOfLatestToast());
		type(add, R.id.dvr_server_name, "gate");
		add.findViewById(R.id.save).performClick();
		assertEquals("'gate'" + add.getString(R.string.add_dvr_err_serverexist), ShadowToast.getTextOfLatestToast());
		type(add, R.id.dvr_server_name, "yard");
		type(add, R.id.http_port, "70000");
		add.findViewById(R.id.save).performClick();
		assertEquals("70000" + add.getString(R.string.add_dvr_err_httpabalable), ShadowToast.getTextOfLatestToast());

		// None of the three refusals finished the screen or added a row.
		assertFalse(add.isFinishing());
		assertEquals(1, db.open().fetchAllLocalDevice().getCount());
		db.close();
	}

	@Test
	public void editsADeviceFromTheLongPressMenu() throws Exception {
		db.open().addLocalDevice("gate", "192.0.2.1", 80, 554, "admin", "1234", 0, 0, null, null, -1);
		db.close();
		Activity list = AppStart.launch();
		ListView view = list.findViewById(android.R.id.list);
		// The long-press listener and the popup's edit item are called directly, because no real
		// touch is dispatched.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_edit));
		Activity edit = next(list);
		assertEquals("192.0.2.1 admin", text(edit, R.id.url) + " " + text(edit, R.id.user_id));

		type(edit, R.id.dvr_server_name, "back door");
		type(edit, R.id.http_port, "8080");
		// The user looks at another screen and comes back before saving: the edits are kept.
		controller(edit).pause().stop().restart().resume();
		assertEquals("back door 8080", text(edit, R.id.dvr_server_name) + " " + text(edit, R.id.http_port));
		edit.findViewById(R.id.save).performClick();
		back(list, edit);

		Cursor row = db.open().fetchLocalDevice("back door");
		assertTrue(row.moveToFirst());
		// The HTTP port shows the edit, while column 6 still decrypts to the password from when
		// the row was added.
		assertEquals(8080, row.getInt(3));
		assertEquals("1234", ITX.DecryptBynaryToString(row.getString(6)));
		db.close();
		assertEquals("back door", listed(list, 0));
	}
}
