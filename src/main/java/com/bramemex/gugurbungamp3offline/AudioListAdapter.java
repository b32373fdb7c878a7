/*
 * Shows a Playlist as RecyclerView rows. getItemCount and getItem read the playlist the adapter
 * holds, and a null playlist gives an empty list. onCreateViewHolder inflates the given row layout
 * and wires tap and long-press to the two listeners. onBindViewHolder fills the title, the
 * description, the bold and selected state and the status icon. The current row and its icon come
 * from the playlist's own isCurrentIndex and playerState, so a change there shows only after the
 * rows are bound again, for example through setPlaylist's notifyDataSetChanged.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list, one per playlist position. The row layout needs a
 * TextView audio_row_title, a TextView audio_row_description and an ImageView audio_row_status.
 * The current row has a bold title, and its status image shows play while the player prepares or
 * plays and pause while it is paused.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /** The adapter position of the tapped row; -1 for a row no longer bound. */
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        /** Fills the long-pressed row's context menu. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayoutResId;
    /**
     * Not final, so setPlaylist can swap it; null is allowed and means no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(final Context context, final OnItemClickListener clickListener,
            final OnItemContextListener contextListener, final Playlist playlist, final int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // No diff is computed, so every row is rebound, which also refreshes the current row and
        // its status icon.
        notifyDataSetChanged();
    }

    /** The item of that row, or null. */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        // Listeners are set once per holder, not per bind, and read the position at tap time, so a
        // recycled or moved row reports the position it has now.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v,
                    final ContextMenu.ContextMenuInfo menuInfo) {
                if (contextListener != null) {
                    contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Null when there is no playlist; the branches below then show an empty title, no
        // description and no icon.
        final AudioItem item = getItem(position);
        final String title = item != null ? item.title : null;
        final String description = item != null ? item.description : null;

        // An empty or null title falls back to the uri, for example title "" and uri "a.mp3" shows
        // "a.mp3"; with no item at all the title is "".
        holder.title.setText(title != null && title.length() > 0 ? title : (item != null ? item.uri : ""));
        if (description != null && description.length() > 0) {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the text is cleared as well as hidden; GONE also frees the
            // line's space.
            holder.description.setText("");
            holder.description.setVisibility(View.GONE);
        }

        final boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(current);

        // Only the current row reads the playlist's state; every other row gets null and so takes
        // the hidden branch, as does a Stopped current row.
        final AudioService.PlayerState state = current ? playlist.playerState : null;
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            holder.status.setImageResource(android.R.drawable.ic_media_play);
            holder.status.setContentDescription(context.getString(R.string.audio_row_playing));
            holder.status.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.status.setImageResource(android.R.drawable.ic_media_pause);
            holder.status.setContentDescription(context.getString(R.string.audio_row_paused));
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // The image and its content description are cleared because a recycled holder may
            // still carry the last row's icon.
            holder.status.setImageDrawable(null);
            holder.status.setContentDescription(null);
            // INVISIBLE rather than GONE, so the empty status slot keeps its space in the layout.
            holder.status.setVisibility(View.INVISIBLE);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView status;

        ViewHolder(final View itemView) {
            super(itemView);
            // findViewById returns null when the layout lacks an id, and onBindViewHolder would
            // then throw on that view.
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            status = (ImageView) itemView.findViewById(R.id.audio_row_status);
        }
    }
}
