/*
 * Shows each group as a check box labelled with its key. The box's state is read from the group
 * and written back into it, so the group objects themselves carry the selection.
 */
package com.melsalix.nviewer.activities.util;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melsalix.nviewer.Model.FaceGroupData;

import java.util.ArrayList;

/**
 * Lists the face recognition groups as check boxes; checking one marks its group for the search.
 */
public class FaceRecognitionGroupListAdapter extends RecyclerView.Adapter<FaceRecognitionGroupListAdapter.GroupViewHolder> {
	private final ArrayList<FaceGroupData> groups;

	public FaceRecognitionGroupListAdapter(ArrayList<FaceGroupData> groups) {
		this.groups = groups;
	}

	@NonNull
	@Override
	public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		CheckBox checkBox = new CheckBox(parent.getContext());
		checkBox.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new GroupViewHolder(checkBox);
	}

	@Override
	public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
		final FaceGroupData group = groups.get(position);
		// A recycled holder still has the listener of the group it showed before. Clearing it
		// first stops setChecked below from writing this group's state into that old group.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setText(group.getKey());
		holder.checkBox.setChecked(group.getChecked());
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The selection lives only in the group object, so it survives the row being
				// scrolled away and bound again.
				group.setChecked(isChecked);
			}
		});
	}

	@Override
	public int getItemCount() {
		return groups.size();
	}

	static class GroupViewHolder extends RecyclerView.ViewHolder {
		final CheckBox checkBox;

		GroupViewHolder(CheckBox checkBox) {
			super(checkBox);
			this.checkBox = checkBox;
		}
	}
}
