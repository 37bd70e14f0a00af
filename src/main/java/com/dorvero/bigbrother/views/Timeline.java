package com.dorvero.bigbrother.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The hour scale laid over a channel's recording strip: a tick for every hour of the day across
 * the width, full height every six hours, a third of it otherwise.
 */
public class Timeline extends Drawable {
	private final int width;
	private final int height;
	private final Paint paint = new Paint();

	public Timeline(int w, int h) {
		width = w;
		height = h;
		paint.setColor(0xff303030);
		paint.setStrokeWidth(1);
	}

	@Override
	public void draw(Canvas canvas) {
		float w = getBounds().width() - 1;
		float h = getBounds().height();
		for (int hour = 0; hour <= 24; hour++) {
			float x = getBounds().left + w * hour / 24;
			float tick = hour % 6 == 0 ? h : h / 3;
			canvas.drawLine(x, getBounds().top, x, getBounds().top + tick, paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
