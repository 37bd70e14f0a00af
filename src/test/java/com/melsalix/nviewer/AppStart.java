package com.melsalix.nviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.CloudStandIn;
import standin.RecorderStandIn;
import standin.RtspStandIn;

/**
 * The start (README): the stand-ins on 127.0.0.1, then the app from the launcher activity that the
 * manifest declares, on to the screen it opens next (the connection list), drawn into
 * target/connection-list.png. Run by its name only: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		RecorderStandIn recorder = new RecorderStandIn(0).start();
		RtspStandIn rtsp = new RtspStandIn(recorder, 0).start();
		CloudStandIn cloud = new CloudStandIn(0).start();
		System.setProperty("nviewer.ipex.url", cloud.baseUrl());
		System.setProperty("nviewer.ima.url", cloud.baseUrl());
		try {
			Activity list = launch();
			View screen = list.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/connection-list.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Reached " + list.getClass().getName() + "; recorder stand-in on port "
					+ recorder.port() + " (RTSP " + rtsp.port() + "), cloud and log stand-in at " + cloud.baseUrl() + "; drew target/connection-list.png");
		} finally {
			System.clearProperty("nviewer.ipex.url");
			System.clearProperty("nviewer.ima.url");
			rtsp.stop();
			recorder.stop();
			cloud.stop();
		}
	}

	/** Starts the launcher activity and returns the activity it moves on to, resumed. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup();
		Intent[] next = new Intent[1];
		waitUntil("the launcher moved on to no screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
				.setup().get();
	}

	/** Runs the main looper until the condition holds, for a minute at most (the machines are shared), then asserts it; the condition is asked once a turn. */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		boolean holds;
		for (long end = System.currentTimeMillis() + 60_000; !(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(what, holds);
	}
}
