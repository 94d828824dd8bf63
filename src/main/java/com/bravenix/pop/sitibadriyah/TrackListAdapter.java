/*
 * Adapts a Playlist to a RecyclerView, with one TextView row per item. The adapter holds the
 * playlist by reference and reads its size and items at bind time. setPlaylist swaps in a new list
 * and redraws every row. Taps and context-menu requests are forwarded, with the row's adapter
 * position, to the two listeners given at construction.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The track list: one row per playlist item with its title, the current item in bold. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {
  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  public interface TrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  /** A row; a tap reports its position, a long press opens its context menu. */
  final class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;

    RowHolder(View view) {
      super(view);
      title = view.findViewById(R.id.track_row_title);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is changing, so
      // listeners should check the index, for example with Playlist.isValidIndex.
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final TrackContextMenuListener menuListener;
  /**
   * May be null; the count is then 0, so no row is ever bound.
   */
  private Playlist playlist;

  TrackListAdapter(Context context, TrackClickListener clickListener,
                   TrackContextMenuListener menuListener, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Every row is redrawn because the old and new lists are not compared.
    notifyDataSetChanged();
  }

  Object getItem(int position) {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(R.layout.track_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    // Binding assumes the position is inside the playlist, which holds because getItemCount reads
    // the same list.
    holder.title.setText(playlist.getItem(position).title);
    // Bold marks the current track; a change of currentIndex restyles rows only after the adapter
    // is notified.
    holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
  }
}
