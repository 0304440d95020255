/*
 * Binds a Playlist's episodes to RecyclerView rows, pairing each title with the cache status that
 * the CacheController reports for the episode's uri. The playlist and the controller can be
 * swapped at any time through the setters, and each swap redraws every row. A null playlist shows
 * an empty list. Taps and context-menu requests on a row go to the two listeners with the row's
 * position at the moment of the event, not the position it was bound at.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The episode rows: each shows the title and the cache status. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Keeps the row's two text views so that rebinding a recycled row skips the view lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            status = (TextView) view.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    private CacheController cacheController;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           CacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    /**
     * Replaces the whole list, so every row is rebound because no per-item difference is worked
     * out.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever Playlist.getItem gives for that index.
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
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // With no controller, every row shows the NONE status text.
        CacheItem.CacheItemStatus status = cacheController != null
                ? cacheController.getStatus(item.uri) : CacheItem.CacheItemStatus.NONE;
        holder.status.setText(status.getDisplayText(context));
        // The row's selected state follows the playlist's current index, so only the current
        // episode's row is marked.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that moved after binding still
                // reports its current index; it can be RecyclerView.NO_POSITION (-1) while an
                // update is pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same click-time position rule as the click listener above.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
