/*
 * Displays a Playlist in a RecyclerView, one row per track, and marks the current track. Rows look
 * up their index when an event happens and report taps and context-menu requests to the two
 * listeners by that index, so callers can index the playlist directly. setPlaylist swaps the list
 * shown and redraws every row; the current-track mark moves only when a bind runs.
 */
package com.mivorio.dev663676.app705449;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen, one per track, from the row layout the screen gives: title,
 * description and, on the current track, a mark (the row is activated). A tap selects the track
 * through the item listener; a row's context menu is filled by the menu listener, and the window
 * hands its items to the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onItemSelected(int itemIndex);
    }

    public interface PlaylistMenuListener {
        void populateContextMenu(ContextMenu menu, int itemIndex);
    }

    /**
     * Any of the three views may be missing from the layout; its field is then null and binding
     * skips it.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistMenuListener menuListener;
    private final int layoutRes;
    private Playlist playlist;

    /**
     * Either listener may be null, and its event is then ignored; a null playlist shows no rows.
     */
    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistMenuListener menuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new lists are not compared item by item.
        notifyDataSetChanged();
    }

    /**
     * The track at the index, or null without a playlist or such a track.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than captured at creation, because a holder is reused
                // for different positions; the index is NO_POSITION while the adapter is updating,
                // and the tap is then ignored.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && itemListener != null) {
                    itemListener.onItemSelected(index);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The same lookup as for taps, so the menu is built for the index the row shows
                // now.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.populateContextMenu(menu, index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Compared on each bind, so rows must be rebound, e.g. through setPlaylist, before the
        // mark follows a changed current index.
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty or missing description collapses its view, so no blank line follows the
            // title.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.nowPlaying != null) {
            // INVISIBLE keeps the mark's space, so rows line up whether or not they are current.
            holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
        // Activated lets the layout's state-list drawables highlight the current row.
        holder.itemView.setActivated(current);
    }
}
