/*
 * Binds each track of a Playlist to a row and forwards taps and context-menu requests to the two
 * listeners with the row's adapter position. The playlist is read on every bind, so a change to
 * its current index shows only after the rows are rebound, as setPlaylist does for all of them.
 */
package com.taldenix.darshanravalsongs;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title, and its description when it has one. The current track's row is
 * highlighted. A tap selects the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * May be null; getItemCount then reports no rows.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuCreator menuCreator;
    private final int currentColor;

    public PlaylistAdapter(Context context, TrackSelectionListener selectionListener, ContextMenuCreator menuCreator, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        // Resolved once here, so the color is not looked up on every bind.
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        // The text is set even when hidden. Visibility and background are set on every bind
        // because holders are recycled; otherwise a row left highlighted, or with its description
        // shown, would keep that state for another track.
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentColor : Color.TRANSPARENT);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION, -1, while the row's position is
            // pending an update; it is passed on as is.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
