package com.melsalix.videoview;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface shown instead of VideoPlayView in fisheye dewarping mode. The dewarped picture was
 * drawn by the maker's native codec, which cannot be had: this view only clears to black. It keeps
 * the camera mounting chosen by the user (0 wall, 1 ceiling, 2 ground) and renders continuously
 * only while drawing is enabled.
 */
public class DewarpGlSurfaceView extends GLSurfaceView {
	private int cameraOrientation = 0;

	public DewarpGlSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				GLES20.glClearColor(0f, 0f, 0f, 1f);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GLES20.glViewport(0, 0, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
		});
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void SetDraw(boolean enable) {
		setRenderMode(enable ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
	}

	public int GetCameraOrientation() {
		return cameraOrientation;
	}

	public void SetCameraOrientation(int orientation) {
		cameraOrientation = orientation;
	}
}
