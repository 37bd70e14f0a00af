package com.dorvero.bigbrother.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;

/**
 * The timeline search's strips: one row per channel, its number then the status cell
 * (mStatus[ch]) that the search screen paints with the recorded slots and the hour scale.
 */
public class TimelineLayout extends LinearLayout {
	public static ImageView[] mStatus;

	public TimelineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int labelWidth = dp(40);
		int rowHeight = dp(24);
		mStatus = new ImageView[ITX.infoDVRChannel];
		for (int ch = 0; ch < mStatus.length; ch++) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView label = new TextView(context);
			label.setText(String.valueOf(ch + 1));
			label.setGravity(Gravity.CENTER);
			row.addView(label, new LayoutParams(labelWidth, rowHeight));
			mStatus[ch] = new ImageView(context);
			mStatus[ch].setScaleType(ImageView.ScaleType.FIT_XY);
			row.addView(mStatus[ch], new LayoutParams(0, rowHeight, 1f));
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
