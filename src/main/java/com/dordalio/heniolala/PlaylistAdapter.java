/*
 * Shows a Playlist in a RecyclerView: one row per item, inflated from the layout given at
 * construction, with the title and description filled in. The row of the current track is
 * activated. Rows read the list when they are bound, so a change shows only after a notify call,
 * such as the one in setPlaylist.
 */
package com.dordalio.heniolala;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen's list: one row per track, made from the screen's row layout, with the
 * track's title and description; the current track's row is activated. A tap goes to the
 * TrackClickListener, a long press builds the row's context menu through the TrackMenuListener (its
 * items then reach the activity's onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  /** Told when a row is tapped; position is -1 when the row is no longer in the list. */
  public interface TrackClickListener
  {
    void onItemClick(int position);
  }

  /** Fills a row's context menu; position is -1 when the row is no longer in the list. */
  public interface TrackMenuListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  static class RowHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;

    RowHolder(View row)
    {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
    }
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final TrackMenuListener menuListener;
  private final int rowLayout;
  /**
   * May be null. getItemCount then gives 0, so onBindViewHolder never runs without a list.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
      Playlist playlist, int rowLayout)
  {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Rebinds every row, which also moves the activated row when the current index has changed.
    notifyDataSetChanged();
  }

  /** The track at position, or null when there is none. */
  public AudioItem getItem(int position)
  {
    return playlist == null ? null : playlist.getItem(position);
  }

  @Override
  public int getItemCount()
  {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed so
    // the row layout's layout params apply.
    final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The position is read at tap time, not bind time, so it stays right after rows shift. It
        // is -1 while the row is being removed.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    final AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Set on every bind, because row views are reused: a row that once held the current track is
    // cleared when it is bound to another position.
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }
}
