package com.melsalix.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvero.bigbrother.common.ITX;

/**
 * The surface the channels are drawn on. Its VideoDrawer draws into this surface's holder; the
 * canvas size (ITX.newWidth/newHeight) starts at the screen size and follows the surface.
 */
public class VideoPlayView extends SurfaceView implements SurfaceHolder.Callback {
	private final VideoDrawer drawer;

	public VideoPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ITX.newWidth = dm.widthPixels;
		ITX.newHeight = dm.heightPixels;
		drawer = new VideoDrawer(context);
		drawer.setDisplay(getHolder());
		getHolder().addCallback(this);
	}

	public VideoDrawer getDrawer() {
		return drawer;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		ITX.newWidth = width;
		ITX.newHeight = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
