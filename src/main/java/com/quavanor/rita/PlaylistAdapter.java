/*
 * Shows a Playlist in a RecyclerView, one inflated row per item. Row count and items come straight
 * from the playlist the adapter holds, and setPlaylist swaps it and rebinds every row. Each view
 * holder passes taps and context-menu requests, with its current adapter position, to the two
 * callbacks given at construction.
 */
package com.quavanor.rita;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a now-playing mark on the current track. A tap
 * reports the row; a long press opens the context menu the ContextMenuCreator fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClicked(int position);
    }

    public interface ContextMenuCreator
    {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    /**
     * May be null, in which case no rows are shown.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh. It is also what moves the now-playing mark after the current index
        // changes, since the playlist itself never notifies the adapter.
        notifyDataSetChanged();
    }

    /** The item of a row, or null when there is none. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        // Called only for positions below getItemCount, so playlist is non-null here and the
        // position is valid.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE lets the title take the whole row when the description is null or empty.
        holder.description.setVisibility(
                TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the mark's space on every row, so titles line up whether or not a row is
        // playing.
        holder.nowPlaying.setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        TrackViewHolder(View row)
        {
            super(row);
            // The row layout must contain row_title and row_description as TextViews and a view
            // with id row_now_playing.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition follows moves made since binding. It is RecyclerView.NO_POSITION
            // (-1) while a row is pending removal, and the listener receives that value as is.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo)
        {
            // Receives the same adapter position as a tap, including -1 for a row pending removal.
            menuCreator.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
