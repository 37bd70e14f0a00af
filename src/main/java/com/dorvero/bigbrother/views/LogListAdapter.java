package com.dorvero.bigbrother.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists event log rows as "<no>. <time> <text>"; the row layout's root is a TextView. The time is
 * shown in the recorder's zone and date format.
 */
public class LogListAdapter extends ArrayAdapter<LogItem> {

	public LogListAdapter(Context context, int layout, ArrayList<LogItem> items) {
		super(context, layout, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		LogItem item = getItem(position);
		Calendar cal = ITX.timeZoneManager.getCalendar(item.getMilliseconds());
		ITX.simpleDateFormat.setTimeZone(cal.getTimeZone());
		view.setText(item.getRowNo() + ". " + ITX.simpleDateFormat.format(cal.getTime()) + "  " + item.getLogData());
		return view;
	}
}
