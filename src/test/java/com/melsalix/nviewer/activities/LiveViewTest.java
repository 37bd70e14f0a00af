/*
 * Exercises live view and playback end to end under Robolectric. RecorderStandIn answers the app's
 * HTTP calls and logs PTZ commands and relay states. RtspStandIn serves video, and lastRequest
 * looks up the latest RTSP request matching a given text. Each test saves one device, opens the
 * list through AppStart.launch, taps the row and waits for LiveViewActivity. opened hooks each
 * video screen's drawer to a bitmap so its pixels can be checked. Decoding and network run off the
 * main thread, so checks go through waitFor, which idles the main looper until its condition
 * holds.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.AppStart;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.connection_list.ServerInfo;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.PTZHelpDialog;
import com.melsalix.stream.SendRequestMsg;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.RecorderStandIn;
import standin.RtspStandIn;

/** Live view and playback streaming from the recorder's RTSP stand-in, with their buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	private RecorderStandIn recorder;
	private RtspStandIn rtsp;
	/**
	 * Collects every screen built by opened, so stopRecorder can tear each one down. Its first
	 * entry is the live view that connect opens.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * The bitmap of the most recently opened video screen; earlier screens keep drawing into their
	 * own.
	 */
	private Bitmap screen;
	/** Of the device connect() saves: 0 a recorder, 4 a camera. */
	private int deviceType;

	@Before
	public void startRecorder() throws Exception {
		recorder = new RecorderStandIn(0);
		// The user is added before the recorder starts, with the same credentials that connect
		// saves for the device.
		recorder.users.put("admin", new RecorderStandIn.User("1234", "ADMIN"));
		rtsp = new RtspStandIn(recorder, 0).start();
		recorder.start();
		// ITX and SendRequestMsg hold these values in static fields that outlive a test, so each
		// test sets the same starting values.
		ITX.current_view_cnt = 1;
		ITX.currentViewChannel = 1;
		ITX.isIframeOnly = false;
		SendRequestMsg.HD = "2";
		// The disk image cache sits in a static field. Clearing it by reflection keeps an earlier
		// test's cache from being reused.
		Field cache = DiskLruImageCache.class.getDeclaredField("mDiskLruImageCache");
		cache.setAccessible(true);
		cache.set(null, null);
	}

	@After
	public void stopRecorder() {
		// Screens a test has already destroyed, such as the live view in the disconnect test, are
		// skipped.
		for (ActivityController<? extends Activity> c : screens) if (!c.get().isDestroyed()) c.pause().stop().destroy();
		rtsp.stop();
		recorder.stop();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws Exception {
		AppStart.waitUntil(what, condition);
	}

	/** The next screen of that class started (others started meanwhile are passed over), resumed. */
	private <T extends Activity> T opened(Class<T> type) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(type.getSimpleName() + " was not opened", () -> {
			// Each poll drains every started intent and keeps the last one of the wanted class, so
			// screens started in between do not block the match.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (next.getComponent().getClassName().equals(type.getName())) intent[0] = next;
			return intent[0] != null;
		});
		ActivityController<T> c = Robolectric.buildActivity(type, intent[0]).setup();
		screens.add(c);
		// The phone's surface gives the drawer a canvas; Robolectric's gives none. Each screen draws on its own.
		Bitmap own = screen = Bitmap.createBitmap(ITX.newWidth, ITX.newHeight, Bitmap.Config.ARGB_8888);
		// Only video screens have a drawer. Every lockCanvas returns a new Canvas over the same
		// bitmap, so each drawn frame lands in own.
		if (c.get() instanceof VideoPlayBaseActivity) ((VideoPlayBaseActivity) c.get()).mVideoView.getDrawer().setDisplay(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(own);
			}
		});
		return c.get();
	}

	/** The list, a tap on the saved recorder, and live view as the tap opens it. */
	private LiveViewActivity connect() throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// The device's ports point at the local servers. deviceType stays 0 unless a test sets it
		// before connecting.
		db.addLocalDevice("Shop", "127.0.0.1", recorder.port(), recorder.rtspPort, "admin", "1234", 1, deviceType, null, null, -1);
		db.close();
		ListView rows = AppStart.launch().findViewById(android.R.id.list);
		// The row may appear only after work on the main looper has run, so the tap waits until
		// the adapter has one.
		waitFor("no row", () -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
		return opened(LiveViewActivity.class);
	}

	private LiveViewActivity openLiveView() throws Exception {
		LiveViewActivity live = connect();
		// The progress bar disappearing is taken as the sign that a picture has arrived.
		waitFor("no picture", () -> live.progressbar.getVisibility() == View.GONE);
		return live;
	}

	private static void touch(Activity screen, int id) {
		long t = SystemClock.uptimeMillis();
		// Dispatches a lone ACTION_UP at (0, 0) with no ACTION_DOWN before it, so the view's touch
		// handling sees only a release.
		screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void liveViewPlaysTheFirstChannelThenFourAndTheHdStream() throws Exception {
		LiveViewActivity live = openLiveView();
		// The regex keeps only the first query parameter of the last PLAY: everything up to the
		// question mark, and everything from the first ampersand on, is dropped.
		assertEquals("Live_video_channel_mask=0x00000001", rtsp.lastRequest("PLAY").replaceAll(".*\\?([^&]*).*", "$1"));
		// The RGB bits are compared as one number after masking off alpha. A pixel of 0x020000
		// passes this way, while pure black does not.
		waitFor("nothing drawn", () -> (screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) & 0xffffff) > 0x010101);
		int first = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);

		live.findViewById(R.id.live_view_4ch).performClick();
		// The drawer keeps one bitmap per tile, so four non-null entries mean each of the four
		// channels has a decoded frame.
		waitFor("four channels not shown", () -> Arrays.stream(live.mVideoView.getDrawer().getBmdataBuf()).limit(4).allMatch(Objects::nonNull));
		assertTrue(rtsp.lastRequest("PLAY").contains("Live_video_channel_mask=0x0000000F"));
		// w and h are quarters of the screen, so (w, h), (3w, h), (w, 3h) and (3w, 3h) are the
		// centres of a 2x2 grid of tiles.
		int w = screen.getWidth() / 4, h = screen.getHeight() / 4;
		// The top-left tile keeps channel 1's earlier centre colour, the top-right tile must
		// differ from it, and the two bottom tiles must differ from each other.
		waitFor("four pictures not drawn", () -> screen.getPixel(w, h) == first && screen.getPixel(3 * w, h) != first
				&& screen.getPixel(w, 3 * h) != screen.getPixel(3 * w, 3 * h));

		live.findViewById(R.id.live_view_1ch).performClick();
		waitFor("HD not offered", () -> live.findViewById(R.id.btn_hd_on_off).isShown());
		touch(live, R.id.btn_hd_on_off);
		// A first-tile frame 320 pixels wide marks the HD stream. The PLAY must then ask for
		// Stream_index=1, and HD is saved in the PrefName preferences.
		waitFor("no HD picture", () -> live.mVideoView.getDrawer().getBmdataBuf()[0].getBitmap().getWidth() == 320);
		assertTrue(rtsp.lastRequest("PLAY").contains("Live_video_channel_mask=0x00000001&Live_audio_channel_mask=0x00000000&Stream_index=1"));
		assertEquals("HD", live.getSharedPreferences("PrefName", 0).getString("HD", null));
	}

	@Test
	public void theFpsOverlayLeavesThePictureDrawn() throws Exception {
		LiveViewActivity live = connect();
		live.mVideoView.getDrawer().setbFpsDraw(true);
		waitFor("nothing drawn", () -> (screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) & 0xffffff) > 0x010101);
	}

	@Test
	public void turningTheMicOffEndsItsRecordingThread() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// as a microphone does, a read gives its block once the 100 ms of 8000 Hz samples are heard
		AtomicBoolean heard = new AtomicBoolean();
		// Every read reports the whole buffer filled after 100 ms and sets heard. An interrupt
		// during the wait makes the read return 0 instead.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				heard.set(true);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		LiveViewActivity live = openLiveView();
		live.findViewById(R.id.micbtn).performClick();
		waitFor("the microphone was not read", heard::get);
		live.findViewById(R.id.micbtn).performClick();
		// Checked straight after the second click with no wait, so the thread named AudioRecorder
		// Thread must already be gone when the click returns.
		assertTrue("the recording thread outlived the mic", Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AudioRecorder Thread")));
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void ptzRelayAndAudioRequestsReachTheRecorder() throws Exception {
		LiveViewActivity live = openLiveView();
		live.findViewById(R.id.live_view_ptz).performClick();
		assertTrue(live.findViewById(R.id.live_view_ptz_controller).isShown());
		touch(live, R.id.controller_up);
		waitFor("no PTZ command", () -> !recorder.controls.isEmpty());
		// The recorder logs each control as a parameter map in arrival order; the first one must
		// be the up button's command.
		assertEquals("{api=set_ptz.ptz.command, channel=0, command=2, param1=1,0,0, param2=0}", recorder.controls.get(0).toString());
		touch(live, R.id.title_btn_help_ptz);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PTZHelpDialog);
		live.findViewById(R.id.preset_list).performClick();
		// The preset entry is found by view id 5, and the command that preset_go sends below
		// carries param1=5.
		live.findViewById(5).performClick();
		waitFor("the PTZ gate stayed shut", () -> live.ptzResponseFlag);
		live.findViewById(R.id.preset_go).performClick();
		waitFor("no preset command", () -> recorder.controls.size() == 2);
		assertEquals("{api=set_ptz.ptz.command, channel=0, command=17, param1=5, param2=0}", recorder.controls.get(1).toString());

		// After back, the alarm button must show again before it is pressed.
		live.findViewById(R.id.title_btn_back).performClick();
		waitFor("no alarm out button", () -> live.findViewById(R.id.alarmbtn).isShown());
		live.findViewById(R.id.alarmbtn).performClick();
		live.findViewById(R.id.alarmch1).performClick();
		waitFor("the relay was not switched", () -> recorder.relays.equals("1"));

		live.findViewById(R.id.audiobtn).performClick();
		live.findViewById(R.id.audioch2).performClick();
		waitFor("no audio asked for", () -> rtsp.lastRequest("PLAY").contains("Live_audio_channel_mask=0x00000002"));
		// Asking for audio channel 2 sets bit 1 of the audio mask, 0x00000002, and the player must
		// then be playing.
		assertTrue(live.audio.getAudioPlaying());
	}

	@Test
	public void releasingAContinuousPtzButtonStopsTheMoveWhileItsAnswerIsAwaited() throws Exception {
		LiveViewActivity live = openLiveView();
		live.findViewById(R.id.live_view_ptz).performClick();
		View zoomIn = live.findViewById(R.id.zoom_in_con);
		// All events share time t, since only their order and action matter here.
		long t = SystemClock.uptimeMillis();
		waitFor("the PTZ gate stayed shut", () -> live.ptzResponseFlag);
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The first move stops what went before; once that is answered, the next one zooms.
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 0, 0));
		waitFor("the PTZ gate stayed shut", () -> live.ptzResponseFlag);
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 0, 0));
		// released before the zoom is answered
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		// The release, sent while the zoom was still unanswered, must still reach the recorder:
		// three controls in all, two of them command 14 and one command 29.
		waitFor("the zoom was not stopped", () -> recorder.controls.size() == 3
				&& recorder.controls.stream().filter(c -> "14".equals(c.get("command"))).count() == 2);
		assertTrue(recorder.controls.stream().anyMatch(c -> "29".equals(c.get("command"))));
	}

	@Test
	public void aSnapshotAndARecordingAreSavedToStorage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is reported mounted with a million blocks, so the checks made before saving a
		// file find it available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
		LiveViewActivity live = openLiveView();
		live.findViewById(R.id.title_btn_capture_live).performClick();
		waitFor("no snapshot", () -> ShadowToast.getTextOfLatestToast() != null);
		// The toast carries the saved path after a fixed prefix, which is stripped so the file can
		// be read.
		String saved = ShadowToast.getTextOfLatestToast().replace("Snapshot Save Success as ", "");
		byte[] jpeg = Files.readAllBytes(new File(saved).toPath());
		Bitmap snapshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(ShadowToast.getTextOfLatestToast(), snapshot);
		assertEquals("smartview", new File(saved).getParentFile().getName());
		int decoded = live.mVideoView.getDrawer().getBmdataBuf()[0].getBitmap().getPixel(80, 48);
		int pixel = snapshot.getPixel(snapshot.getWidth() / 2, snapshot.getHeight() / 2);
		// Compares the blue, green and red bytes in turn, each within 8, because JPEG encoding
		// shifts colours slightly.
		for (int shift = 0; shift < 24; shift += 8) assertEquals(decoded >> shift & 0xff, pixel >> shift & 0xff, 8);

		live.findViewById(R.id.title_btn_recording_live).performClick();
		assertEquals("Recording is started. Recording will continue up to 5 minutes", ShadowToast.getTextOfLatestToast());
		long recording = ITX.lastVideoTimestamp;
		// Waits until frames two seconds past the start of recording have arrived, so the file has
		// content to write.
		waitFor("no frames while recording", () -> ITX.lastVideoTimestamp >= recording + 2000);
		live.findViewById(R.id.title_btn_recording_live_on).performClick();
		waitFor("recording not ended", () -> "Recording is completed.".equals(ShadowToast.getTextOfLatestToast()));
		File[] mp4 = new File(Environment.getExternalStorageDirectory(), "smartview").listFiles((dir, name) -> name.endsWith(".mp4"));
		assertEquals(1, mp4.length);
		assertTrue(mp4[0].length() > 1000);
	}

	@Test
	public void disconnectEndsTheSessionAndTheListShowsTheThumbnail() throws Exception {
		LiveViewActivity live = openLiveView();
		touch(live, R.id.live_view_disconnect);
		assertTrue(live.isFinishing());
		// The live view is finishing but not yet destroyed, so it is torn down by hand before the
		// list opens again. stopRecorder then skips it.
		screens.get(0).pause().stop().destroy();

		ListView rows = AppStart.launch().findViewById(android.R.id.list);
		waitFor("no thumbnail", () -> rows.getAdapter().getCount() > 0 && ((ServerInfo) rows.getAdapter().getItem(0)).previewImage != null);
		assertEquals(320, ((ServerInfo) rows.getAdapter().getItem(0)).previewImage.getWidth());
	}

	@Test
	public void playbackFromTheTimelinePlaysTheRecordingUntilItEnds() throws Exception {
		touch(openLiveView(), R.id.live_view_search);
		SearchByTimelineActivity timeline = opened(SearchByTimelineActivity.class);
		// The recording is made to end five seconds from now, in epoch seconds, so playback runs
		// out within the test.
		rtsp.recordedUntil = System.currentTimeMillis() / 1000 + 5;
		timeline.findViewById(R.id.title_btn_play).performClick();
		PlaybackActivity playback = opened(PlaybackActivity.class);
		long start = playback.getIntent().getLongExtra("selTime", 0);
		waitFor("no PLAY", () -> rtsp.lastRequest("PLAY rtsp://127.0.0.1:" + rtsp.port() + "/playback") != null);
		// selTime is in milliseconds, while the PLAY carries it in seconds: forward at speed 1,
		// with an end time of 0.
		assertTrue(rtsp.lastRequest("PLAY").contains("&Pb_start_time=" + start / 1000 + "&Pb_end_time=0&Pb_direction=Forward&Pb_speed=1"));
		waitFor("no recorded picture", () -> ITX.lastVideoTimestamp >= start && !playback.progressbar.isShown());
		playback.findViewById(R.id.playback_pause).performClick();
		waitFor("no PAUSE", () -> rtsp.lastRequest("PAUSE") != null);
		playback.findViewById(R.id.playback_faster_forward).performClick();
		waitFor("no fast forward", () -> rtsp.lastRequest("PLAY").endsWith("&Pb_end_time=0&Pb_direction=Forward&Pb_speed=2/"));

		waitFor("the recording did not end", () -> rtsp.byeSent);
		// the decoder keeps the last few frames of a buffered stream
		waitFor("it stopped before the recording's end", () -> ITX.lastVideoTimestamp >= (rtsp.recordedUntil - 2) * 1000);
		assertTrue("it played past the recording's end", ITX.lastVideoTimestamp <= rtsp.recordedUntil * 1000);
		assertNotNull("the end was taken for a lost connection", playback.mRtspTask);
		assertFalse(playback.isFinishing());
	}

	@Test
	public void aRecorderWithoutRtspIsToldAsLostAndOkClosesLiveView() throws Exception {
		// The RTSP server is stopped while the recorder still answers, so connect reaches live
		// view and the stream fails there.
		rtsp.stop();
		LiveViewActivity live = connect();
		waitFor("no dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog lost = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection lost", shadowOf(lost).getTitle());
		lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("live view stayed open", live::isFinishing);
	}

	@Test
	public void aSwipeShowsTheNextChannelsWrappingWithinTheRecorders() throws Exception {
		// Eight titles make two pages of four tiles: the first swipe must ask for mask 0x000000F0,
		// and the second wraps back to 0x0000000F.
		recorder.cameraTitles = new String[] { "CAM1", "CAM2", "CAM3", "CAM4", "CAM5", "CAM6", "CAM7", "CAM8" };
		LiveViewActivity live = openLiveView();
		live.findViewById(R.id.live_view_4ch).performClick();
		View window = live.getWindow().getDecorView();
		// Each swipe starts at three quarters of the width and ends at one quarter, moving left
		// across the middle of the video.
		float x = window.getWidth() * 0.75f, y = window.getHeight() / 2f;
		for (String mask : new String[] { "0x000000F0", "0x0000000F" }) {
			// to the left, over the video
			long t = SystemClock.uptimeMillis();
			live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			live.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x * 2 / 3, y, 0));
			live.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x / 3, y, 0));
			waitFor("no PLAY of " + mask, () -> rtsp.lastRequest("PLAY").contains("Live_video_channel_mask=" + mask));
		}
	}

	@Test
	public void theThirdAlarmOutputSwitchesTheThirdRelay() throws Exception {
		// Three relays start off. Pressing the third output must change only the last character
		// and send index 2, so the index counts from zero.
		recorder.relays = "000";
		LiveViewActivity live = openLiveView();
		waitFor("no alarm out button", () -> live.findViewById(R.id.alarmbtn).isShown());
		live.findViewById(R.id.alarmbtn).performClick();
		live.findViewById(R.id.alarmch3).performClick();
		waitFor("the relay was not switched", () -> recorder.relays.equals("001"));
		assertEquals("2", recorder.controls.get(0).get("index"));
	}

	/** ITX instrumented too gives a sandbox of its own: ITX as on a fresh start, no info.js read. */
	@Test
	@Config(instrumentedPackages = "com.dorvero.bigbrother.common.ITX")
	public void aCameraConnectedFirstShowsLiveViewItsAiTileAndItsZoomControls() throws Exception {
		// Set before openLiveView so that connect saves the device as a camera.
		deviceType = 4;
		recorder.firmwareVersion = "20.1.0160.1.2";
		LiveViewActivity live = openLiveView();
		waitFor("no AI tile", () -> live.findViewById(R.id.live_view_aievent).getVisibility() == View.VISIBLE);
		assertFalse(live.isFinishing());
		// a camera zooms with its own controls: the zoom button gives way to them
		touch(live, R.id.btn_zoom_on);
		assertEquals(View.GONE, live.findViewById(R.id.btn_zoom_on).getVisibility());
		assertEquals(View.VISIBLE, live.findViewById(R.id.zoom_controller).getVisibility());
	}
}
