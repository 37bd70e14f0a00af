/*
 * Builds its whole view in code: the fixed English help text sits in a padded TextView inside a
 * ScrollView, so long text can scroll on small screens. A tap on the text or outside the dialog
 * closes it.
 */
package com.melsalix.nviewer.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Explains the PTZ controls of live view; a tap anywhere closes it.
 */
public class PTZHelpDialog extends Dialog {
	private static final String HELP = "PTZ control\n\n"
			+ "Arrows: move the camera one step; the step (1-10) sets how far.\n"
			+ "Zoom +/-, Iris open/close, Focus near/far: one step each.\n"
			+ "Auto focus / Default focus: one-push focus or back to the home focus (IPX cameras).\n"
			+ "Fine control: switches to the joystick and the hold-down buttons, which move the "
			+ "camera while held; the further the stick is pushed, the faster.\n"
			+ "Preset: pick a number, then Set stores the current position and Go returns to it.";

	public PTZHelpDialog(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to run before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView text = new TextView(getContext());
		// Converts 16 dp to pixels for this screen's density; at density 2 that is 32 px.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
		text.setPadding(pad, pad, pad, pad);
		text.setText(HELP);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(text);
		setContentView(scroll);
		setCanceledOnTouchOutside(true);
	}
}
