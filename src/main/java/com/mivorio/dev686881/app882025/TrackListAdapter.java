/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist, and a null
 * playlist shows no rows. setPlaylist swaps the playlist and redraws every row. Each holder gets
 * its listeners once, in onCreateViewHolder, and reads its adapter position when the event
 * happens, so a recycled row reports its current track.
 */
package com.mivorio.dev686881.app882025;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist (title and description, the current track marked). A tap on a row goes to
 * onTrackClick; a long press opens the row's context menu, filled by onTrackContextMenu, whose
 * choice reaches the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onTrackClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Null means no rows. onBindViewHolder uses it without a check, which holds because
	 * getItemCount is 0 when it is null.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnItemClickListener clickListener,
							OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// No diff is computed, so every visible row is rebound.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null)
					clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		// Setting a context-menu listener makes the row long-clickable, so a long press opens its
		// menu.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				if (menuListener != null)
					menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		// Setting activation on every bind also clears it on a recycled row that showed the old
		// current track.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
