/*
 * Shows a list of strings in a RecyclerView and builds every row in code, with no layout file.
 * Each row is a horizontal LinearLayout holding a name that stretches across the row and a delete
 * button on the right. The adapter keeps the list reference it was given, so a delete changes the
 * caller's own list.
 */
package com.melsalix.nviewer.activities.util;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists the AI detector's custom filter names; each row's delete button takes the name out of the
 * list.
 */
public class CustomFilterListAdapter extends RecyclerView.Adapter<CustomFilterListAdapter.FilterViewHolder> {
	/**
	 * This is the caller's list itself, not a copy, so removals made here show up wherever else
	 * the list is read.
	 */
	private final ArrayList<String> filters;

	public CustomFilterListAdapter(ArrayList<String> filters) {
		this.filters = filters;
	}

	@NonNull
	@Override
	public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new FilterViewHolder(new LinearLayout(parent.getContext()));
	}

	@Override
	public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
		holder.name.setText(filters.get(position));
	}

	@Override
	public int getItemCount() {
		return filters.size();
	}

	class FilterViewHolder extends RecyclerView.ViewHolder {
		final TextView name;

		FilterViewHolder(LinearLayout row) {
			super(row);
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER_VERTICAL);
			name = new TextView(row.getContext());
			// A width of 0 with weight 1 lets the name take all the space the delete button
			// leaves.
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			ImageButton delete = new ImageButton(row.getContext());
			delete.setImageResource(android.R.drawable.ic_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read when the click happens, not when the row is bound,
					// because earlier removals shift the rows below them. NO_POSITION means the
					// row is being removed or is not laid out yet, so the click is ignored.
					int position = getBindingAdapterPosition();
					if (position == RecyclerView.NO_POSITION) return;
					filters.remove(position);
					// Notifying only the removed item lets the other rows keep their holders and
					// move up into place.
					notifyItemRemoved(position);
				}
			});
			row.addView(delete);
		}
	}
}
