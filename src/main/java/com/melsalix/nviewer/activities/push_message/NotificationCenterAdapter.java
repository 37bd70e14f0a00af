/*
 * Binds a JSON array of push notifications to list rows. In each item, the "message" and "alert"
 * fields are themselves JSON strings. getView parses both to choose an event icon, show the
 * channel and time, and build the event text from a string resource filled with the message's
 * params. Rows are recycled through a ViewHolder kept in each view's tag. JSON parsing failures
 * are printed rather than thrown.
 */
package com.melsalix.nviewer.activities.push_message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalix.nviewer.R;
import com.melsalix.nviewer.view.ConvertLogChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenterAdapter extends BaseAdapter {

	private Context context;
	private JSONArray messageList;
	private LayoutInflater layout_inflater;

	public NotificationCenterAdapter(Context context, JSONArray messageList) {
		
		this.messageList = messageList;
		this.layout_inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return messageList.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when position is outside the array, since the JSONException from get is
		// swallowed.
		Object JSONobject = null;
		try {
			JSONobject = messageList.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return JSONobject;
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
		try {
			// The id is the item's msgIdx read as an int; a missing or non-numeric msgIdx leaves
			// it 0.
			id = ((JSONObject)messageList.get(position)).getInt("msgIdx");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;
		// Child views are inflated and looked up only for a new row; a recycled row reuses the
		// holder stored in its tag.
		if (view == null) {
			view = layout_inflater.inflate(R.layout.notilistviewitem, parent, false);
			holder = new ViewHolder();

			holder.serverName = view.findViewById(R.id.noticenter_servername);
			holder.eventIcon = view.findViewById(R.id.eventicon);
			holder.eventMessage = view.findViewById(R.id.eventmsg);
			holder.eventChannel = view.findViewById(R.id.eventch);
			holder.eventTime = view.findViewById(R.id.eventtime);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		try {
			JSONObject notiItem = (JSONObject)messageList.get(position);
			holder.serverName.setText(notiItem.getString("camName"));

			JSONObject notiMessage = new JSONObject(notiItem.getString("message"));

			// Matching is by substring in this order, so a type containing both log14 and log15
			// gets the alarm icon.
			if (notiMessage.getString("type").contains("log14")){
				holder.eventIcon.setImageResource(R.drawable.push_noti_alarm);
			}else if (notiMessage.getString("type").contains("log15")){
				holder.eventIcon.setImageResource(R.drawable.push_noti_motion);
			}else if (notiMessage.getString("type").contains("log16")){
				holder.eventIcon.setImageResource(R.drawable.push_noti_video_loss);
			}else{
				holder.eventIcon.setImageResource(R.drawable.push_noti_system);
			}

			int logChannel = new ConvertLogChannel().getLogChannel(notiMessage);
			JSONArray params = notiMessage.getJSONArray("params");

			holder.eventChannel.setText("CH"+logChannel);
			// Each space becomes a line break, so the date and time parts of datestr show on
			// separate lines.
			holder.eventTime.setText(notiMessage.getString("datestr").replace(" ", "\n"));

			JSONObject alertMessage = new JSONObject (notiItem.getString("alert"));

			String locKey = alertMessage.getString("loc-key");
			String eventMessage;
			// Only keys of "log" plus four characters name a string resource, e.g. "log3105". Any
			// other key, or one the app has no string for, shows the alert body as sent.
			if (locKey.contains("log") && locKey.length() == 7){
				int logNumber = Integer.parseInt(locKey.split("log")[1]);
				int resId = context.getResources().getIdentifier(locKey, "string", context.getPackageName());
				eventMessage = resId != 0 ? context.getString(resId) : alertMessage.getString("body");
				// Keys numbered 3105 and above are passed to
				// PushMessageService.sequenceableFormatting with the whole params array. Lower
				// numbers use the manual one- or two-placeholder fill below.
				if (logNumber >= 3105 ){
					eventMessage = PushMessageService.sequenceableFormatting(eventMessage, params);
				}else{
					if ((eventMessage.contains("%s") || eventMessage.contains("%d")) && params.length() >= 1) {
						if (eventMessage.contains("%")){
							String sub;
							String secondChannel;
							Object param = params.get(0);
							// Splits the template at its first placeholder and skips two
							// characters for %s or %d. With two params and a second placeholder
							// the result is prev + params[0] + sub + params[1] + rest. For
							// example, "CH%s to CH%s" with params [1, 2] gives "CH1 to CH2".
							String prev = eventMessage.substring(0, eventMessage.indexOf("%"));
							String rest = eventMessage.substring(eventMessage.indexOf("%") + 2);
							if (params.length() >= 2 && rest.contains("%")){
								sub = rest.substring(0, rest.indexOf("%"));
								secondChannel = params.getString(1) ;
								rest = rest.substring(rest.indexOf("%") + 2);
								eventMessage = prev + param.toString() + sub + secondChannel + rest;
							}else{
								// With one placeholder, the decoded logChannel is inserted rather
								// than params[0]. For example, "Motion on CH%d" with logChannel 4
								// becomes "Motion on CH4".
								eventMessage = prev + logChannel + rest;
							}
						}
					}
				}
			}else{
				eventMessage = alertMessage.getString("body");
			}
			holder.eventMessage.setText(eventMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	static class ViewHolder {
		TextView serverName;
		ImageView eventIcon;
		TextView eventMessage;
		TextView eventChannel;
		TextView eventTime;
	}


}
