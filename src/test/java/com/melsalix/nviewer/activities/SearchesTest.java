/*
 * Drives the three searches opened from live view against a recorder and an RTSP server on local
 * ports, checking what each lists and what it hands to playback. Each test seeds recordings, log
 * entries or AI events relative to now and midnight, connects through the connection list into
 * live view with liveView, and opens a search with open or aiSearch. Robolectric only records the
 * screens the app starts, so started takes the next queued intent of a class and the test builds
 * that screen itself. waitFor polls conditions because the recorder answers on other threads.
 * Static fields of ITX are shared with the app, and several are reset before a test reads them.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.ChannelSelectDialogActivity;
import com.melsalix.utils.MyTimeZoneManager;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RecorderStandIn;
import standin.RtspStandIn;

/** The searches reached from live view: the day's timeline, the event log and the AI events; each plays what it found. */
@RunWith(RobolectricTestRunner.class)
public class SearchesTest {
	/**
	 * The recorder answering the app's HTTP calls, created anew for each test as a subclass that
	 * notes the AI pages asked for.
	 */
	private RecorderStandIn recorder;
	/**
	 * RTSP server tied to the recorder; its requests show what playback asked for.
	 */
	private RtspStandIn rtsp;
	/**
	 * Current time in whole seconds since the epoch, read once per test; events are placed
	 * relative to it.
	 */
	private long now;
	/**
	 * Start of today in GMT, in seconds: with now = 90000, now % 86400 = 3600, so midnight =
	 * 86400.
	 */
	private long midnight;
	/** The cursors (search_logid) of the built-in AI searches the recorder was asked for, in order. */
	private final List<String> aiPagesAsked = new CopyOnWriteArrayList<>();

	/**
	 * Each search.dva call records its search_logid before the normal answer is given, so tests
	 * can check which AI pages were fetched and in what order.
	 */
	@Before
	public void startRecorder() throws Exception {
		recorder = new RecorderStandIn(0) {
			@Override
			protected Map<String, String> api(String api, String userId, User user, Map<String, String> params) {
				if (api.equals("search.dva")) aiPagesAsked.add(params.get("search_logid"));
				return super.api(api, userId, user, params);
			}
		};
		// The connection stored in liveView logs in as admin with 1234; one test later replaces
		// this user so the recorder refuses.
		recorder.users.put("admin", new RecorderStandIn.User("1234", "ADMIN"));
		rtsp = new RtspStandIn(recorder, 0).start();
		recorder.start();
		// ITX.swver is static and keeps its value between tests; clearing it lets aiSearch tell
		// when this recorder's firmware has been read.
		ITX.swver = null;
		now = System.currentTimeMillis() / 1000;
		midnight = now - now % 86400; // the stand-in's zone is GMT
	}

	@After
	public void stopRecorder() { rtsp.stop(); recorder.stop(); }

	/**
	 * Runs main-looper tasks due within 100 ms, then sleeps briefly so work on other threads can
	 * post its results.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		AppStart.waitUntil(what, condition);
	}

	/** The next screen started of that class (others started meanwhile are passed over), or null. */
	private static Intent started(Class<?> screen) {
		// Each getNextStartedActivity call removes that intent from Robolectric's queue, so
		// intents of other classes read here are lost to later calls.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (next.getComponent().getClassName().equals(screen.getName())) return next;
		}
		return null;
	}

	/** Connects to the recorder from the connection list and returns live view. */
	private LiveViewActivity liveView() throws Exception {
		// The device row is written straight into the app's database before launch so the
		// connection list shows it.
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		db.addLocalDevice("Shop", "127.0.0.1", recorder.port(), recorder.rtspPort, "admin", "1234", 1, 0, null, null, -1);
		db.close();
		ListView rows = AppStart.launch().findViewById(android.R.id.list);
		// The list fills after launch, so the click waits until it holds a row.
		waitFor("no row", () -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
		// A one-element array lets the lambda hand the found intent out, since lambdas can only
		// capture effectively final locals.
		Intent[] live = new Intent[1];
		waitFor("live view was not opened", () -> (live[0] = started(LiveViewActivity.class)) != null);
		// The recorded intent is turned into a real live view and taken through its lifecycle with
		// setup.
		return Robolectric.buildActivity(LiveViewActivity.class, live[0]).setup().get();
	}

	/** Touches a live view button (it acts on touch up) until the screen it opens is started. */
	private static <T extends Activity> T open(Activity live, int button, Class<T> screen) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(screen.getSimpleName() + " was not opened", () -> {
			// A fresh ACTION_UP is sent on every poll, so a touch that the screen does not yet act
			// on is simply repeated until the screen's intent is queued.
			long t = SystemClock.uptimeMillis();
			live.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
			return (intent[0] = started(screen)) != null;
		});
		return Robolectric.buildActivity(screen, intent[0]).setup().get();
	}

	/** Live view of a recorder with that firmware, once it has read it, then its AI event search. */
	private SearchByAiEventActivity aiSearch(String firmware) throws Exception {
		// The tests pass different firmware strings and get different AI search screens from them.
		recorder.firmwareVersion = firmware;
		LiveViewActivity live = liveView();
		// ITX.swver was cleared in startRecorder, so equality shows live view read this recorder's
		// version before the search is opened.
		waitFor("live view did not read the firmware", () -> firmware.equals(ITX.swver));
		return open(live, R.id.live_view_aievent, SearchByAiEventActivity.class);
	}

	/** Searches and returns the first row once the list holds count rows. */
	private static EventViewHolder search(Activity ai, int count) throws Exception {
		// The wait needs both the count and a bound holder at position 0, since the adapter can
		// hold rows before the RecyclerView has laid them out.
		ai.findViewById(R.id.button_ai_search).performClick();
		RecyclerView rows = ai.findViewById(R.id.list_ai_search_result);
		waitFor("no rows", () -> rows.getAdapter().getItemCount() == count && rows.findViewHolderForAdapterPosition(0) != null);
		return (EventViewHolder) rows.findViewHolderForAdapterPosition(0);
	}

	/**
	 * Row label as detected object, then CH and channel; a person on channel 2 gives "person CH2".
	 */
	private static String text(EventViewHolder row) {
		return row.textDetectedObject.getText() + " CH" + row.textChannel.getText();
	}

	/**
	 * Samples the middle row of channel ch's timeline bitmap at the minute's share of its width;
	 * mStatus counts from 0, so channel 1 is entry 0. With a 1440-pixel strip, 1:30 gives x = 1440
	 * * 90 / 1440 = 90; multiplying before dividing keeps a narrow strip from rounding every
	 * minute to 0.
	 */
	private static int pixel(int ch, int hour, int minute) {
		Bitmap strip = ((BitmapDrawable) TimelineLayout.mStatus[ch - 1].getBackground()).getBitmap();
		return strip.getPixel(strip.getWidth() * (hour * 60 + minute) / 1440, strip.getHeight() / 2);
	}

	@Test
	public void theTimelineShowsADaysRecordingsAndPlaysTheChosenChannelAndTime() throws Exception {
		// Channel 1 records 01:00-02:00 today and channel 2 the same hours yesterday, in GMT
		// seconds.
		recorder.recordings.add(new RecorderStandIn.Recording(1, midnight + 3600, midnight + 7200));
		recorder.recordings.add(new RecorderStandIn.Recording(2, midnight - 86400 + 3600, midnight - 86400 + 7200));
		// midnight / 86400 is today's epoch day, so one less is yesterday.
		LocalDate yesterday = LocalDate.ofEpochDay(midnight / 86400 - 1);
		SearchByTimelineActivity timeline = open(liveView(), R.id.live_view_search, SearchByTimelineActivity.class);
		waitFor("no timeline", () -> TimelineLayout.mStatus[1].getBackground() instanceof BitmapDrawable);
		// At 01:30 today only channel 1 has a recording, so it must show the first colour and
		// channel 2 the second; the two swap once yesterday is chosen.
		assertEquals(0xff40d0cb, pixel(1, 1, 30));
		assertEquals(0xff8a8d93, pixel(2, 1, 30));

		timeline.findViewById(R.id.search_by_timeline_ch).performClick();
		// The chooser's intent is kept so its result can be delivered as the reply to it.
		Intent choose = started(ChannelSelectDialogActivity.class);
		Activity chooser = Robolectric.buildActivity(ChannelSelectDialogActivity.class, choose).setup().get();
		// The chooser's list is the first child of its content view; row 1 is the second channel,
		// as the field checked below confirms.
		shadowOf((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(1);
		// Robolectric does not return results by itself, so the chooser's result intent is handed
		// back to the timeline by hand.
		shadowOf(timeline).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// DatePickerDialog months count from 0, hence getMonthValue() - 1 below.
		timeline.findViewById(R.id.search_by_timeline_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// 01:30 falls inside yesterday's channel 2 recording.
		timeline.findViewById(R.id.search_by_timeline_time).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(1, 30);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// Yesterday's strips come from the recorder on another thread, so the pixel is polled
		// rather than read once.
		waitFor("yesterday's timeline was not shown", () -> pixel(2, 1, 30) == 0xff40d0cb);
		assertEquals(0xff8a8d93, pixel(1, 1, 30));
		assertEquals("2", ((TextView) timeline.findViewById(R.id.search_timeline_input_ch)).getText().toString());

		timeline.findViewById(R.id.title_btn_play).performClick();
		Intent play = started(PlaybackActivity.class);
		assertEquals(2, play.getIntExtra("chId", 0));
		// selTime is in milliseconds: yesterday's midnight plus 5400 s (01:30), times 1000.
		assertEquals((midnight - 86400 + 5400) * 1000, play.getLongExtra("selTime", 0));
	}

	@Test
	public void theTimelineShowsTheDayOfTheRecordersOwnZone() throws Exception {
		ITX.timeZoneManager = new MyTimeZoneManager(new int[10]); // as on a fresh start
		// The recorder reports an offset of 540 minutes, nine hours ahead of GMT.
		recorder.timeZoneOffset = 9 * 60;
		// localMidnight is the GMT second at which the recorder's day began: for now = 86400,
		// local = 118800, local % 86400 = 32400, so localMidnight = 118800 - 32400 - 32400 =
		// 54000, 15:00 GMT the day before.
		long local = now + 9 * 3600, localMidnight = local - local % 86400 - 9 * 3600;
		// The recording spans 05:00-06:00 on the recorder's clock; the pixel at 05:30 shows it
		// only if the timeline's day and hours follow that zone.
		recorder.recordings.add(new RecorderStandIn.Recording(1, localMidnight + 5 * 3600, localMidnight + 6 * 3600));
		open(liveView(), R.id.live_view_search, SearchByTimelineActivity.class);
		waitFor("not the recorder's day", () -> TimelineLayout.mStatus[0].getBackground() instanceof BitmapDrawable && pixel(1, 5, 30) == 0xff40d0cb);
	}

	@Test
	public void theEventLogSearchesFromMidnightInTheRecordersOwnZone() throws Exception {
		ITX.timeZoneManager = new MyTimeZoneManager(new int[10]); // as on a fresh start
		recorder.timeZoneOffset = 9 * 60;
		long local = now + 9 * 3600, localMidnight = local - local % 86400 - 9 * 3600;
		// One motion entry a second before the recorder's midnight and one a second after; only
		// the later one may be found.
		recorder.eventLog.add(new RecorderStandIn.LogEntry(localMidnight - 1, "motion", "Motion CH1"));
		recorder.eventLog.add(new RecorderStandIn.LogEntry(localMidnight + 1, "motion", "Motion CH2"));
		// The default zone is changed for the whole JVM, so the finally block puts the phone's
		// back for later tests.
		TimeZone phone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00")); // the phone is where the recorder is
		try {
			SearchByLogActivity log = open(liveView(), R.id.live_view_logview, SearchByLogActivity.class);
			waitFor("no search range", () -> ((TextView) log.findViewById(R.id.log_view_time2)).length() > 0);
			log.findViewById(R.id.log_view_check_motion).performClick();
			log.findViewById(R.id.title_btn_search).performClick();
			ListView rows = log.findViewById(R.id.log_view_log_list);
			waitFor("not the recorder's day", () -> rows.getAdapter().getCount() == 1);
			// populateItems makes the ListView create its row views so getChildAt can read them.
			shadowOf(rows).populateItems();
			assertTrue(((TextView) rows.getChildAt(0)).getText().toString().endsWith("Motion CH2"));
		} finally {
			TimeZone.setDefault(phone);
		}
	}

	@Test
	public void theEventLogListsTheChosenKindsAndPlaysARowsChannel() throws Exception {
		// Three kinds of entries ten seconds apart; only motion and the etc kind are checked
		// below, so the alarm entry must be left out.
		recorder.eventLog.add(new RecorderStandIn.LogEntry(now - 30, "motion", "Motion CH2"));
		recorder.eventLog.add(new RecorderStandIn.LogEntry(now - 20, "alarm", "Alarm In 1 CH1"));
		recorder.eventLog.add(new RecorderStandIn.LogEntry(now - 10, "setup", "Setup changed 100%"));
		SearchByLogActivity log = open(liveView(), R.id.live_view_logview, SearchByLogActivity.class);
		waitFor("no search range", () -> ((TextView) log.findViewById(R.id.log_view_time2)).length() > 0);
		log.findViewById(R.id.log_view_check_motion).performClick();
		log.findViewById(R.id.log_view_check_etc).performClick();
		log.findViewById(R.id.title_btn_search).performClick();
		ListView rows = log.findViewById(R.id.log_view_log_list);
		waitFor("no rows", () -> rows.getAdapter().getCount() == 2);
		shadowOf(rows).populateItems();
		assertTrue(((TextView) rows.getChildAt(0)).getText().toString().endsWith("Motion CH2"));
		assertTrue(((TextView) rows.getChildAt(1)).getText().toString().endsWith("Setup changed 100%"));

		// Row 1 is the setup entry, whose text names no channel, so clicking it must start
		// nothing.
		shadowOf(rows).performItemClick(1);
		assertNull("a row without a channel played", started(PlaybackActivity.class));
		shadowOf(rows).performItemClick(0);
		Intent play = started(PlaybackActivity.class);
		assertEquals(2, play.getIntExtra("chId", 0));
		// The chosen row's own time, now - 30 seconds, reaches playback in milliseconds.
		assertEquals((now - 30) * 1000, play.getLongExtra("selTime", 0));
	}

	@Test
	public void anEventLogSearchEndingBeforeItStartsIsRefused() throws Exception {
		recorder.eventLog.add(new RecorderStandIn.LogEntry(now - 30, "motion", "Motion CH2"));
		SearchByLogActivity log = open(liveView(), R.id.live_view_logview, SearchByLogActivity.class);
		waitFor("no search range", () -> ((TextView) log.findViewById(R.id.log_view_time2)).length() > 0);
		// The end date is moved before the start; the month argument is 0-based, so 0 is January.
		log.findViewById(R.id.log_view_date2).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, 0, 1);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's result reach the screen before the search is pressed.
		idle();
		log.findViewById(R.id.log_view_check_motion).performClick();
		log.findViewById(R.id.title_btn_search).performClick();
		// The refusal is a toast and the list stays empty, so no search results were shown.
		assertEquals(log.getString(R.string.searchbylogTimeerror), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) log.findViewById(R.id.log_view_log_list)).getAdapter().getCount());
	}

	@Test
	public void theBuiltInAiSearchListsTheChosenObjectsAndPlaysAnEvent() throws Exception {
		// Two events in the last minute and one two hours back; the older person is expected to
		// fall outside the search's default range.
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(2, now - 60, "Detection", "person", ""));
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(3, now - 30, "Detection", "car", ""));
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(2, now - 7200, "Detection", "person", ""));
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.1");
		// The click turns vehicles off, leaving only the recent person: one row, "person CH2".
		ai.findViewById(R.id.button_built_in_option_detection_vehicle).performClick();
		EventViewHolder row = search(ai, 1);
		assertEquals("person CH2", text(row));

		View toPlayback = ai.findViewById(R.id.aieventlist_button_playback);
		// The click is repeated until the playback button shows, in case a tap lands before the
		// row is ready.
		waitFor("the event was not played", () -> {
			row.itemView.performClick();
			return toPlayback.getVisibility() == View.VISIBLE;
		});
		// Playing the event goes to the RTSP server; the PLAY request must start 2 seconds before
		// it, at now - 62.
		waitFor("no playback asked for", () -> rtsp.lastRequest("PLAY rtsp://127.0.0.1:" + rtsp.port() + "/playback") != null);
		assertTrue(rtsp.lastRequest("PLAY").contains("&Pb_start_time=" + (now - 62) + "&"));
		// The playback button passes the event's own time, not the request's earlier start, along
		// with its channel.
		toPlayback.performClick();
		Intent play = started(PlaybackActivity.class);
		assertEquals(2, play.getIntExtra("chId", 0));
		assertEquals((now - 60) * 1000, play.getLongExtra("selTime", 0));
	}

	@Test
	public void leavingAPlayingAiEventForPlaybackEndsItsDrawersTimer() throws Exception {
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(2, now - 60, "Detection", "person", ""));
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.1");
		EventViewHolder row = search(ai, 1);
		View toPlayback = ai.findViewById(R.id.aieventlist_button_playback);
		// Zeroed so that a positive value can only come from a frame of this event.
		ITX.lastVideoTimestamp = 0;
		waitFor("the event was not played", () -> {
			// Clicks only while the playback button is hidden, so a row already playing is not
			// clicked again.
			if (toPlayback.getVisibility() != View.VISIBLE) row.itemView.performClick();
			return ITX.lastVideoTimestamp > 0;
		});
		toPlayback.performClick();
		// Checked right after the click, with no idling, so the timer has to be ended within the
		// click itself.
		assertFalse("the timer still waits for frames", ai.mVideoView.getDrawer().timer.isAlive());
	}

	@Test
	public void scrollingOnAtTheEndOfTheAiEventsAddsTheNextPageOnce() throws Exception {
		// 21 events one second apart within the last 100 seconds; the first page holds 20, leaving
		// 1 for the next.
		for (int i = 0; i < 21; i++) recorder.aiEvents.add(new RecorderStandIn.AiEvent(2, now - 100 + i, "Detection", "person", ""));
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.1");
		search(ai, 20);
		RecyclerView rows = ai.findViewById(R.id.list_ai_search_result);
		List<String> told = new ArrayList<>();
		// Registered after the first page, so the observer records only what the next page
		// changes.
		rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) { told.add("inserted " + start + "+" + count); }
			@Override
			public void onItemRangeChanged(int start, int count) { told.add("changed " + start + "+" + count); }
		});
		// to the end, then on up and down there while the next page is on its way
		rows.scrollBy(0, 100_000);
		// Each small scroll at the end reaches the end again while the next page is still on its
		// way; it must still be fetched once.
		for (int i = 0; i < 3; i++) {
			rows.scrollBy(0, -1);
			rows.scrollBy(0, 1);
		}
		// ">= 21" would also pass for a duplicated page; the two exact assertions below catch that
		// instead.
		waitFor("the next page was not added", () -> rows.getAdapter().getItemCount() >= 21);
		// Cursors asked: 0 for the first search, then 20, the number of rows already listed.
		assertEquals(List.of("0", "20"), aiPagesAsked);
		// The one new row must arrive as a single insertion at position 20, with no change notices
		// for the rows already shown.
		assertEquals(List.of("inserted 20+1"), told);
	}

	@Test
	public void anEmptyNextAiPageKeepsTheEventsFound() throws Exception {
		for (int i = 0; i < 21; i++) recorder.aiEvents.add(new RecorderStandIn.AiEvent(2, now - 100 + i, "Detection", "person", ""));
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.1");
		search(ai, 20);
		// the recorder has overwritten its last event meanwhile
		recorder.aiEvents.set(20, new RecorderStandIn.AiEvent(2, now - 7200, "Detection", "person", ""));
		// Event 20 now lies two hours back, outside the range, so the next page comes back empty.
		RecyclerView rows = ai.findViewById(R.id.list_ai_search_result);
		rows.scrollBy(0, 100_000);
		// The empty page is reported with the same toast as a search finding nothing, while the 20
		// rows found stay listed.
		waitFor("the empty page was not told", () -> ai.getString(R.string.msg_log_not_available_log).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, rows.getAdapter().getItemCount());
	}

	@Test
	public void theAiBoxSearchLoadsItsGroupsAndListsTheDetectorsChosenObjects() throws Exception {
		// One face group and one plate group on the recorder; the face filter is expected to list
		// Unregistered and Unassigned ahead of Staff.
		recorder.faceGroups.add("Staff");
		recorder.plateGroups.add("Fleet");
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(1, now - 60, "RuleEngine/LoiteringDetector/ObjectIsLoitering", "person", ""));
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(1, now - 50, "RuleEngine/LoiteringDetector/ObjectIsLoitering", "car", ""));
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.3");
		TextView faceGroups = ai.findViewById(R.id.label_ai_box_face_recognition_group_filter);
		waitFor("no groups", () -> faceGroups.getText().toString().equals("Unregistered,Unassigned,Staff"));
		// The recorder's plate group lands on the second plate group button.
		assertEquals("Fleet", ((Button) ai.findViewById(R.id.button_ai_box_license_plate_recognition_group_2)).getText().toString());
		// Turning car off leaves the loitering person, labelled with the rule in brackets, a line
		// break, then object and channel.
		ai.findViewById(R.id.button_ai_box_detector_option_object_car).performClick();
		assertEquals("[LOITERING]\nperson CH1", text(search(ai, 1)));
	}

	@Test
	public void theDetectorSearchWithACustomFilterLogsInToASessionAndSearchesWithItsCookie() throws Exception {
		// The car event is dropped by turning car off, so the dog event can only be found through
		// the custom filter.
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(4, now - 60, "RuleEngine/LoiteringDetector/ObjectIsStopped", "car", ""));
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(4, now - 50, "RuleEngine/FieldDetector/ObjectsInside", "dog", ""));
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.2");
		ai.findViewById(R.id.button_ai_box_detector_option_object_car).performClick();
		((TextView) ai.findViewById(R.id.edit_ai_box_detector_custom_filter)).setText("dog");
		// Adds "dog" as a custom filter; the check box then switches the search to use it.
		ai.findViewById(R.id.button_add_ai_box_detector_custom_filter).performClick();
		ai.findViewById(R.id.check_using_ai_box_detector_custom_filter).performClick();
		// With the custom filter the row shows the event's full name in place of an object label.
		assertEquals("RuleEngine/FieldDetector/ObjectsInside CH4", text(search(ai, 1)));
		assertFalse(recorder.sessions.isEmpty());
	}

	@Test
	public void theGenericEventSearchOffersTheRecordersEventsAndFindsTheChosenOnes() throws Exception {
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(2, now - 60, "Loitering", "person", ""));
		recorder.aiEvents.add(new RecorderStandIn.AiEvent(2, now - 50, "Fall", "person", ""));
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.5.1");
		ViewGroup events = ai.findViewById(R.id.list_ai_search_generic_event_option_buttons);
		// The offered event buttons arrive from the recorder after the screen opens; in the first
		// group, the second button is Fall.
		waitFor("no events offered", () -> events.getChildCount() > 0);
		Button fall = (Button) ((ViewGroup) events.getChildAt(0)).getChildAt(1);
		assertEquals("Fall", fall.getText().toString());
		fall.performClick();
		ai.findViewById(R.id.button_ai_engine_ai_box).performClick();
		// After clicking Fall and the AI box engine, one row is expected: the Loitering event,
		// labelled camera, event and object.
		assertEquals("CAM2/Loitering/person CH2", text(search(ai, 1)));

		// A new search finding nothing empties the list.
		RecyclerView rows = ai.findViewById(R.id.list_ai_search_result);
		// A one-element array counts onChanged calls from inside the observer.
		int[] told = new int[1];
		rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() { told[0]++; }
		});
		((TextView) ai.findViewById(R.id.edit_ai_box_generic_keyword)).setText("nobody");
		// The keyword "nobody" matches no event; the search must clear the old row and notify the
		// adapter with exactly one onChanged.
		ai.findViewById(R.id.button_ai_search).performClick();
		waitFor("nothing found was not told", () -> ai.getString(R.string.msg_log_not_available_log).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows.getAdapter().getItemCount());
		assertEquals("the list was not told it was emptied", 1, told[0]);
	}

	@Test
	public void anAiSearchTheRecorderRefusesSaysSoAndGoesBackToLiveView() throws Exception {
		SearchByAiEventActivity ai = aiSearch("20.1.0160.1.1");
		// Changing the password after live view connected makes the recorder refuse the next
		// search.
		recorder.users.put("admin", new RecorderStandIn.User("changed", "ADMIN"));
		ai.findViewById(R.id.button_ai_search).performClick();
		waitFor("no refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "No permission".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog finishes the search and starts live view again.
		waitFor("the AI search stayed open", ai::isFinishing);
		assertNotNull(started(LiveViewActivity.class));
	}
}
