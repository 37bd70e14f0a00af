package com.melsalix.nviewer.activities;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsalix.nviewer.R;

/**
 * One row of the AI search results (list_item_ai_search); the whole row is highlighted when
 * selected.
 */
public class EventViewHolder extends RecyclerView.ViewHolder {
	TextView textDate;
	TextView textDetectedObject;
	TextView textChannel;
	View contentLayout;

	public EventViewHolder(View itemView) {
		super(itemView);
		textDate = (TextView) itemView.findViewById(R.id.text_ai_search_date);
		textDetectedObject = (TextView) itemView.findViewById(R.id.text_ai_search_detected_object);
		textChannel = (TextView) itemView.findViewById(R.id.text_ai_search_channel);
		contentLayout = itemView;
	}
}
