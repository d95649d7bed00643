/*
 * Feeds playlist rows to a RecyclerView and reads the playlist and the optional cache control
 * afresh each time a row is bound, so both setters redraw every row with notifyDataSetChanged. The
 * row count and item lookup treat a null playlist or an out-of-range index as no row. Each
 * RowHolder finds its views once and is its own click and context-menu listener. At event time it
 * reads its adapter position, not the one it was bound at, and drops the event while that position
 * is NO_POSITION, as between notifyDataSetChanged and the next layout.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each row shows its track title and cache state, and the current track's
 * row is marked.
 * A click reports the row index to the {@link ItemClickListener}; a long press builds the row's
 * context menu through the {@link ContextMenuCreator}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int layoutResId;
    /**
     * May be null. It is read on every bind, so a change shows only after a notify call.
     */
    private Playlist playlist;
    /**
     * Stays null until setCacheControl; while it is null, every row hides its cache state.
     */
    private AudioCacheControl cacheControl;

    /**
     * @param layoutResId row layout holding TextViews {@code R.id.row_title} and
     *                    {@code R.id.row_cache_state} and a View {@code R.id.row_current_marker}
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    /** Shows {@code playlist} (null shows no rows). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Rows show each track's cache state while {@code cacheControl} is set (null shows none). */
    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    /** The track of row {@code position}, or null when there is no such row. */
    public AudioItem getItem(int position) {
        // A bind or click can ask for a position the playlist no longer has, so this returns null
        // instead of reaching into the playlist.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current mark comes from the playlist's index alone, so a row is marked even when its
        // item is null.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        String title = item == null ? null : item.title;
        // An item whose title is null or "" shows its uri instead; a null item leaves the title
        // null, which a TextView shows as empty text.
        if (((title == null) || title.isEmpty()) && (item != null)) {
            title = item.uri;
        }
        holder.title.setText(title);
        // Holders are recycled, so both styles are set; without the NORMAL branch a reused row
        // would stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        // The marker view is optional in the row layout, so findViewById may have returned null.
        if (holder.marker != null) {
            holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
        // 0 means no state to show, since string resource ids are never 0. Downloaded wins over
        // status: a downloaded item whose status is QUEUED shows as downloaded.
        int cacheState = 0;
        if ((cacheControl != null) && (item != null) && cacheControl.hasItem(item.uri)) {
            CacheItem cacheItem = cacheControl.getCacheItem(item.uri);
            if (cacheItem.downloaded) {
                cacheState = R.string.cache_state_downloaded;
            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                cacheState = R.string.cache_state_downloading;
            } else if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED) {
                cacheState = R.string.cache_state_queued;
            }
        }
        // GONE collapses the label's space and also clears a state left on a recycled row.
        if (cacheState == 0) {
            holder.cacheState.setVisibility(View.GONE);
        } else {
            holder.cacheState.setText(cacheState);
            holder.cacheState.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-static, so it can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final View marker;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            marker = row.findViewById(R.id.row_current_marker);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row bound at 3 whose earlier row was removed reports 2 here.
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (clickListener != null)) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (menuCreator != null)) {
                menuCreator.onCreateContextMenu(menu, position);
            }
        }
    }
}
