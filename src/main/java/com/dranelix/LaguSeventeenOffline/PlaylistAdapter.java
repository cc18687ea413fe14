/*
 * Shows a playlist in a RecyclerView, one row per track, binding its title and description and
 * highlighting the row at the playlist's current index. On each bind the row asks the audio cache
 * service's map whether its track is cached and, if so, labels it for offline play. Taps and long
 * presses pass the row's adapter position to the listeners the owner supplies.
 */
package com.dranelix.LaguSeventeenOffline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per track with its title and description, the current track marked and
 * tracks saved for offline play labelled. A tap plays the row's track, a long press opens its
 * context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                    Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, so the highlight and the offline labels are
     * recomputed too.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 while the playlist is null, so
        // the playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        String description = item.description;
        // The cache map is looked up by file name on every bind and may be null, in which case no
        // track is labelled.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            description = context.getString(R.string.track_offline, description);
        }
        holder.description.setText(description);
        // Rows are recycled, so the 0 (transparent) background has to be set explicitly to clear a
        // highlight a recycled row still carries.
        holder.itemView.setBackgroundColor(position == playlist.getCurrentIndex()
                ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 (NO_POSITION) while the adapter is updating, and it reaches
            // the listener unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
