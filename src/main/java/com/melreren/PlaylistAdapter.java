/*
 * Feeds a RecyclerView one row per track of the held Playlist, inflating each row from the layout
 * resource passed to the constructor. When a row is bound, the adapter reads the playlist's player
 * state, so only the current track's row shows an icon, and only while playback is not stopped.
 * Each row holder sends taps and context-menu requests back to the two listeners, along with the
 * row's adapter position. setPlaylist swaps the data and asks for a full rebind, so a null
 * playlist is allowed and simply shows no rows.
 */
package com.melreren;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, and marks the current track as playing or paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  /**
   * Gets the position from getAdapterPosition, which RecyclerView reports as NO_POSITION (-1)
   * while the row's position is not yet settled.
   */
  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  /**
   * Not final, so setPlaylist can replace it; null means getItemCount reports zero rows.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener,
      ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // A full rebind is needed because the new playlist may differ in both size and current track.
    notifyDataSetChanged();
  }

  /** The AudioItem at the position, or null. */
  public Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    // Only reached when getItemCount is above zero, which needs a non-null playlist.
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    AudioService.PlaybackState state = playlist.playerState;
    // The current row shows ic_pause when paused and ic_play for any other non-stopped state, so a
    // Stopped player shows no icon anywhere.
    if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
      holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
      holder.state.setVisibility(View.VISIBLE);
    } else {
      // Holders are recycled, so a holder that last showed the current track would keep its icon
      // without this branch; INVISIBLE keeps the icon's space in the row.
      holder.state.setVisibility(View.INVISIBLE);
    }
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final ImageView state;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      state = (ImageView) row.findViewById(R.id.row_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
  }
}
