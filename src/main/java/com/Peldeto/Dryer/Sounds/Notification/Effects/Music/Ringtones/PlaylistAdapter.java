/*
 * Feeds a RecyclerView from a Playlist that it holds by reference. getItemCount and
 * onBindViewHolder ask the playlist for its size, items and current index on every call, so a
 * change inside the same playlist only shows after the owner calls a notify method. setPlaylist
 * swaps the playlist and redraws everything. Each ViewHolder is an inner class that reads the
 * adapter's two listener fields and turns taps and long presses into positions read at event time.
 * A null playlist is allowed throughout and shows as an empty list.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a {@link Playlist} one row per track (R.layout.audio_list_row): the track's title, with the
 * current track activated and in bold. A click calls {@link OnItemClickListener#onItemClick(int)}
 * and a long press opens the activity's context menu through
 * {@link OnContextMenuListener#onCreateContextMenu(ContextMenu, int)}, both with the row's position,
 * which is the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener onItemClickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * May be null; every reader checks for that, and the adapter then reports zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener onItemClickListener, OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or none, with null) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null off the list */
    public AudioItem getItem(int position) {
        // Passes position straight to Playlist.getItem; only the null playlist is handled here.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; inflating against parent
        // still applies the row layout's size attributes.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows an empty title instead of keeping the recycled row's old text.
        holder.title.setText(item != null ? item.title : "");
        // Both the activated state and the typeface are set on every bind, so a recycled row that
        // was current loses its highlight.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A null family keeps the TextView's font and changes only its style.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * The row view gets a click listener and a context-menu listener; the latter makes it
     * long-clickable, so a long press shows the context menu through the window and the chosen
     * item reaches the activity's onContextItemSelected.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View v) {
            // Read at event time rather than bind time, so a row that moved after binding still
            // reports its current index. It is NO_POSITION while the row is being removed or the
            // data awaits a relayout, and such events are dropped.
            int position = getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick: without a valid position or without a listener, the
            // menu is left empty.
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
