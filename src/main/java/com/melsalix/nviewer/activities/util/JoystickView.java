/*
 * Draws a translucent base circle across the view's shorter side and a blue knob one third of its
 * radius, then turns touches into angle, power and direction. onTouchEvent stores these values in
 * fields. The repeat runnable, posted at touch down, reports the fields and posts itself again
 * every repeatInterval until touch up or cancel removes it.
 */
package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round stick for continuous PTZ. While it is held the listener is told every repeat interval,
 * and once more when it is let go (power 0, direction 0).
 */
public class JoystickView extends View {
	/**
	 * angle in degrees counter-clockwise from right (0-359); power 0-100 from the centre to the
	 * rim; direction 1 right, 2 right-up, 3 up, 4 left-up, 5 left, 6 left-down, 7 down,
	 * 8 right-down, 0 centre.
	 */
	public interface OnJoystickMoveListener {
		void onValueChanged(int angle, int power, int direction);
	}

	private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnJoystickMoveListener listener;
	private long repeatInterval = 100;
	private float knobX, knobY;
	private int angle, power, direction;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			if (listener != null) listener.onValueChanged(angle, power, direction);
			postDelayed(this, repeatInterval);
		}
	};

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		basePaint.setColor(Color.argb(96, 255, 255, 255));
		knobPaint.setColor(Color.rgb(17, 145, 226));
	}

	public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
		this.listener = listener;
		this.repeatInterval = repeatInterval;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = radius();
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, basePaint);
		canvas.drawCircle(getWidth() / 2f + knobX, getHeight() / 2f + knobY, r / 3f, knobPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float r = radius();
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		double dist = Math.sqrt(dx * dx + dy * dy);
		// A touch beyond the rim is pulled back onto the rim along the same line, so power tops
		// out at 100.
		if (dist > r && dist > 0) {
			dx = (float) (dx * r / dist);
			dy = (float) (dy * r / dist);
			dist = r;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			knobX = dx;
			knobY = dy;
			// Screen y grows downward, so dy is negated to make up positive. Adding 360 and taking
			// mod 360 turns atan2's range of -180 to 180 into 0 to 359. For example, a touch
			// straight down gives -90 + 360 = 270.
			angle = ((int) Math.round(Math.toDegrees(Math.atan2(-dy, dx))) + 360) % 360;
			power = r > 0 ? (int) (dist * 100 / r) : 0;
			// Adding 22 centres each 45° sector on its direction. Angle 350 gives (372 % 360) / 45
			// + 1 = 1 (right), and angle 100 gives 122 / 45 + 1 = 3 (up).
			direction = power == 0 ? 0 : ((angle + 22) % 360) / 45 + 1;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Removing first keeps a second ACTION_DOWN from starting a second repeat loop.
				// post makes the first report come on the next pass of the UI thread instead of
				// after a full interval.
				removeCallbacks(repeat);
				post(repeat);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(repeat);
			knobX = knobY = 0;
			angle = power = direction = 0;
			// The release is reported directly because the repeat loop was just removed.
			if (listener != null) listener.onValueChanged(0, 0, 0);
			break;
		}
		invalidate();
		return true;
	}
}
