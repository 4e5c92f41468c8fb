/*
 * Lists the player's queue of YoutubeSong items, highlighting the row at playingIndex and sending
 * taps and popup-menu actions to the host player, a PlayerActivity when
 * PlayerLauncher.isPipSupported() and a PlayerService otherwise. allSongs keeps the original order
 * and shuffledSongs a shuffled copy; currentSongs points at whichever one is shown, and every
 * position taken or returned by the adapter indexes into it. Adds, inserts, removals and clears
 * made while shuffled are mirrored into allSongs so they survive turning shuffle off. A drag
 * handle starts reordering through the supplied ItemTouchHelper, and swapItems applies a move
 * while keeping playingIndex on the same song.
 */
package com.brabefen;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {
    private ArrayList<YoutubeSong> allSongs = new ArrayList<YoutubeSong>();
    private ArrayList<YoutubeSong> shuffledSongs = new ArrayList<YoutubeSong>();
    /**
     * Only ever refers to allSongs or shuffledSongs, so writes through it change whichever list is
     * active.
     */
    private ArrayList<YoutubeSong> currentSongs;
    private Context context;
    /**
     * Set only by the two-argument constructor and used by the drag handle to start a drag.
     */
    private ItemTouchHelper dragListener;
    private boolean shuffled = false;
    /**
     * Theme attributes resolved once in the constructor; their resourceId values become row
     * backgrounds in onBindViewHolder.
     */
    private TypedValue selectableBackground = new TypedValue();
    private TypedValue highlightBackground = new TypedValue();
    /**
     * Position in currentSongs of the playing song; starts at 0.
     */
    private int playingIndex;

    SongListAdapter(Context context, ItemTouchHelper dragListener) {
        this(context);
        this.dragListener = dragListener;
    }

    SongListAdapter(Context context) {
        this.context = context;

        // Passing true resolves references, so resourceId names the drawable itself rather than
        // the attribute.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        context.getTheme().resolveAttribute(R.attr.colorControlHighlight, highlightBackground, true);
        // Starts unshuffled, showing allSongs.
        currentSongs = allSongs;
    }

    /**
     * Swaps the two entries instead of shifting the rows between them, and follows the playing
     * song: swapping 2 and 5 while playing 5 moves playingIndex to 2. Only the active list
     * changes, so while shuffled allSongs keeps its order.
     */
    public void swapItems(int fromIndex, int toIndex) {
        Collections.swap(currentSongs, fromIndex, toIndex);
        if (fromIndex == playingIndex) {
            playingIndex = toIndex;
        } else if (toIndex == playingIndex) {
            playingIndex = fromIndex;
        }
        notifyItemMoved(fromIndex, toIndex);
    }

    public void clearSongs() {
        // clearing only shuffled will not destroy base
        if (shuffled) {
            allSongs.clear();
        }
        // When unshuffled, currentSongs is allSongs, so this single clear covers it.
        currentSongs.clear();
        notifyDataSetChanged();
    }

    public void addSong(YoutubeSong song) {
        // adding goes always to both
        if (shuffled) {
            // Unshuffled, currentSongs is allSongs, so adding to both would put the song in twice.
            allSongs.add(song);
        }
        currentSongs.add(song);
        notifyItemInserted(currentSongs.size() - 1);
    }

    public void insertSong(int position, YoutubeSong song) {
        // adding goes always to both
        if (shuffled) {
            // position indexes currentSongs; while shuffled the same index is also used for
            // allSongs.
            allSongs.add(position, song);
        }
        currentSongs.add(position, song);
        notifyItemInserted(position);
    }

    public void removeSong(int position) {
        // removing goes always from both
        if (shuffled) {
            // Removal from allSongs goes by equality with the song at this position, so it must
            // happen before the index-based removal below.
            allSongs.remove(currentSongs.get(position));
        }
        currentSongs.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Refreshes both the old and the new row so the highlight moves; if they are equal that row is
     * simply redrawn.
     */
    public void setPlayingIndex(int playingIndex) {
        int oldIndex = this.playingIndex;
        this.playingIndex = playingIndex;
        notifyItemChanged(oldIndex);
        notifyItemChanged(this.playingIndex);
    }

    /**
     * Empty hook that onBindViewHolder calls when the third-from-last row is bound.
     */
    void loadMore() {

    }

    /**
     * New songs always go into allSongs. While shuffled, setShuffled(true) reshuffles the whole
     * queue so they appear, keeping the playing song at playingIndex. Unshuffled, 8 songs plus 4
     * new ones announces positions 8 to 11 as inserted.
     */
    public void addSongs(List<YoutubeSong> songs) {
        int oldSize = allSongs.size();
        allSongs.addAll(songs);
        if (shuffled) {
            setShuffled(true);
        } else {
            notifyItemRangeInserted(oldSize, songs.size());
        }
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, final int position) {
        holder.trackTitle.setText(currentSongs.get(position).getTitle());
        holder.artistTitle.setText(currentSongs.get(position).getChannelTitle());
        holder.trackDuration.setText(currentSongs.get(position).getDuration());

        // Visibility is set both ways because recycled holders may carry a previous row's state.
        if (currentSongs.get(position).getDuration().isEmpty()) {
            holder.trackDuration.setVisibility(View.GONE);
        } else {
            holder.trackDuration.setVisibility(View.VISIBLE);
        }

        // Both branches set a background so a recycled holder does not keep an old highlight.
        if (position == playingIndex) {
            holder.itemView.setBackgroundResource(highlightBackground.resourceId);
        } else {
            holder.itemView.setBackgroundResource(selectableBackground.resourceId);
        }

        Glide.with(context).load(currentSongs.get(position).getThumbnail()).into(holder.coverArt);
        // With 20 songs, binding position 17 calls loadMore.
        if (position == getItemCount() - 3)
            loadMore();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.player_song_list_item, viewGroup, false);
        return new SongViewHolder(view);
    }

    public ArrayList<YoutubeSong> getSongs() {
        return currentSongs;
    }

    /**
     * Turning shuffle on copies allSongs, shuffles the copy, then swaps the playing song back to
     * playingIndex: if it was at 3 and landed at 7, positions 3 and 7 swap, so playback position
     * is unchanged. Turning it off finds that song in allSongs by equals, taking the first match,
     * and returns its index for the caller. Both branches read the list at playingIndex, so the
     * queue must be non-empty and playingIndex valid.
     */
    public int setShuffled(boolean shuffled) {
        if (shuffled) {
            this.shuffled = true;
            shuffledSongs.clear();
            shuffledSongs.addAll(allSongs);
            YoutubeSong shuffledPlayingSong = shuffledSongs.get(playingIndex);
            Collections.shuffle(shuffledSongs);
            Collections.swap(shuffledSongs, playingIndex, shuffledSongs.indexOf(shuffledPlayingSong));
            currentSongs = shuffledSongs;
            notifyItemRangeChanged(0, currentSongs.size());
        } else {
            this.shuffled = false;
            YoutubeSong playingSong = shuffledSongs.get(playingIndex);
            playingIndex = allSongs.indexOf(playingSong);
            currentSongs = allSongs;
            notifyItemRangeChanged(0, currentSongs.size());
        }
        return playingIndex;
    }

    @Override
    public int getItemCount() {
        return currentSongs.size();
    }

    /**
     * Binds one queue row and handles its tap, drag handle and popup menu against the row's
     * current adapter position.
     */
    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        ImageView coverArt;
        TextView artistTitle;
        TextView trackTitle;
        TextView trackDuration;
        ImageView menuButton;
        ImageView dragHandle;

        public SongViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            coverArt = itemView.findViewById(R.id.cover_art);
            artistTitle = itemView.findViewById(R.id.artist_title);
            trackTitle = itemView.findViewById(R.id.track_title);
            TextView viewCount = itemView.findViewById(R.id.view_count);
            trackDuration = itemView.findViewById(R.id.track_duration);
            menuButton = itemView.findViewById(R.id.song_menu);
            dragHandle = itemView.findViewById(R.id.drag_handle);

            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press and release on the handle are both consumed, and only the press
                    // starts a drag through dragListener; other actions fall through.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                            dragListener.startDrag(SongViewHolder.this);
                        return true;
                    }
                    return false;
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the menu button, and this holder handles its item
                    // clicks.
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.setOnMenuItemClickListener(SongViewHolder.this);
                    popupMenu.inflate(R.menu.player_song_menu);
                    popupMenu.show();
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) //check if item still exists
                return;

            // The context must be the host type chosen by isPipSupported; the tapped position is
            // passed straight to playIndex.
            if (PlayerLauncher.isPipSupported())
                ((PlayerActivity) context).playIndex(getAdapterPosition(), true);
            else
                ((PlayerService) context).playIndex(getAdapterPosition(), true);
        }

        @Override
        public boolean onLongClick(View v) {
            // Long presses are consumed without any action.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) //check if item still exists
                return false;

            switch (item.getItemId()) {
                case R.id.song_menu_add_to_playlist:
                    PlaylistManager.showAddToPlaylistDialog(context, currentSongs.get(getAdapterPosition()));
                    return true;
                case R.id.song_menu_share:
                    if (PlayerLauncher.isPipSupported())
                        ((PlayerActivity) context).shareLink(currentSongs.get(getAdapterPosition()).getUrl());
                    else
                        ((PlayerService) context).showShareDialog(currentSongs.get(getAdapterPosition()).getUrl());
                    return true;
                case R.id.song_menu_artist:
                    // Relaunches the app's own launch activity with the song's channel url and
                    // title as extras, then collapses the player.
                    Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    restartIntent.putExtra("channel_id", currentSongs.get(getAdapterPosition()).getChannelUrl());
                    restartIntent.putExtra("channel_title", currentSongs.get(getAdapterPosition()).getChannelTitle());
                    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending
                    // intent, so the new extras are used.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A canceled intent is only logged; the player still collapses afterwards.
                        e.printStackTrace();
                    }
                    if (PlayerLauncher.isPipSupported())
                        ((PlayerActivity) context).collapse();
                    else
                        ((PlayerService) context).collapse();
                    return true;
                case R.id.song_menu_start_radio:
                    if (PlayerLauncher.isPipSupported())
                        ((PlayerActivity) context).startRadio(currentSongs.get(getAdapterPosition()));
                    else
                        ((PlayerService) context).startRadio(currentSongs.get(getAdapterPosition()));
                    return true;
                default:
                    return false;
            }
        }
    }
}
