/*
 * Shows a list of songs in a RecyclerView and turns actions on a row into player requests. A tap
 * plays the song now, a long press queues it, and the popup menu offers share, add to playlist,
 * queue, play next, open the channel and start a radio. The adapter owns the songs list, and the
 * holders read it by adapter position when an event happens. Rows can be dragged by a handle only
 * when an ItemTouchHelper was given, and binding a row near the end calls loadMore.
 */
package com.brabefen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SongListAdapter2 extends RecyclerView.Adapter<SongListAdapter2.SongViewHolder> {

    /**
     * Used for inflating, strings, Glide and player launches. The share, channel and radio menu
     * actions cast it to AppCompatActivity, so for any other context they throw
     * ClassCastException.
     */
    private Context context;
    /**
     * Starts empty and is never reassigned, so it is never null. Every holder callback indexes
     * into it with getAdapterPosition().
     */
    private ArrayList<YoutubeSong> songs = new ArrayList<>();
    /**
     * Null when the adapter is built with the one-argument constructor. Each holder reads it when
     * created to decide whether the drag handle works.
     */
    private ItemTouchHelper itemTouchHelper;

    SongListAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Moves the song to its new slot and shifts the rows between them, as notifyItemMoved tells
     * the list. For example, from 0 to 2 on [A,B,C] gives [B,C,A]. Both indices must be in range,
     * or ArrayList throws IndexOutOfBoundsException.
     */
    public void moveItem(int from, int to) {
        songs.add(to, songs.remove(from));
        notifyItemMoved(from, to);
    }

    public void clearSongs() {
        songs.clear();
        // Reports a whole-list change, since every row is gone.
        notifyDataSetChanged();
    }

    public ArrayList<YoutubeSong> getSongs() {
        return songs;
    }

    public void addSongs(List<YoutubeSong> newSongs) {
        int curSize = songs.size();
        // Notifies only the appended range, starting at the old size: adding 5 songs to 10 inserts
        // positions 10 to 14.
        songs.addAll(newSongs);
        notifyItemRangeInserted(curSize, newSongs.size());
    }

    public void removeSong(int index) {
        // index must be a current position; an out-of-range value throws from ArrayList before
        // anything is notified.
        songs.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Binds one row's views and handles its click, long click and menu. Every handler looks up the
     * song by getAdapterPosition at event time, so it follows moves and removals of rows.
     */
    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        ImageView coverArt;
        TextView trackTitle;
        TextView artistTitle;
        TextView viewCount;
        TextView trackDuration;
        ImageView menuButton;
        ImageView dragHandle;

        SongViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            coverArt = itemView.findViewById(R.id.cover_art);
            artistTitle = itemView.findViewById(R.id.artist_title);
            trackTitle = itemView.findViewById(R.id.track_title);
            viewCount = itemView.findViewById(R.id.view_count);
            trackDuration = itemView.findViewById(R.id.track_duration);
            menuButton = itemView.findViewById(R.id.song_menu);
            dragHandle = itemView.findViewById(R.id.drag_handle);

            // The handle gets its touch listener only when dragging is set up; otherwise its
            // visibility is left as the layout sets it.
            if (itemTouchHelper != null) {
                dragHandle.setVisibility(View.VISIBLE);
                dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Both down and up are consumed, and only down starts the drag. Every other
                        // action returns false and goes on to other handlers.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                                itemTouchHelper.startDrag(SongViewHolder.this);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    // The holder itself handles the chosen menu item, in onMenuItemClick.
                    popup.setOnMenuItemClickListener(SongViewHolder.this);
                    popup.inflate(R.menu.song_menu);
                    popup.show();
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) { // No valid item position for this holder
                return;
            }
            // Plays just this song now.
            PlayerLauncher.launchPlayer(context, "play_now", songs.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) { // No valid item position for this holder
                return false;
            }
            PlayerLauncher.launchPlayer(context, "add_to_queue", songs.get(getAdapterPosition()));
            // Returning true consumes the long press, so the normal click does not also fire.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) { // No valid item position for this holder
                return false;
            }
            // Each case reads songs.get(getAdapterPosition()) again. It relies on the position checked above still
            // being valid.
            switch (menuItem.getItemId()) {
                case R.id.song_menu_share:
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setTitle(R.string.dialog_creating_link_title);
                    builder.setNegativeButton(R.string.dialog_cancel, null);
                    final AlertDialog dialog = builder.create();
                    // The waiting dialog appears before the link request. Its Cancel button
                    // dismisses it, and the callback later treats a dismissed dialog as the signal
                    // to drop the result.
                    dialog.show();

                    DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
                    // The video id, everything after the last '=' of the song's url, is placed as
                    // the v query parameter. For example, "abc" or "watch?v=abc" gives watch?v=abc.
                    String url = songs.get(getAdapterPosition()).getUrl();
                    linkBuilder.setLink(Uri.parse(String.format("https://www.youtube.com/watch?v=%s", url.substring(url.lastIndexOf("=") + 1))));
                    linkBuilder.setDomainUriPrefix("https://links.example");

                    DynamicLink.AndroidParameters.Builder options = new DynamicLink.AndroidParameters.Builder();
                    options.setMinimumVersion(25);
                    linkBuilder.setAndroidParameters(options.build());
                    linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(Task<ShortDynamicLink> task) {
                            // The result is used only while the activity is alive and the waiting
                            // dialog is still open, so a cancelled or closing screen ignores the
                            // link. A failed task just closes the dialog.
                            if (!((AppCompatActivity)context).isDestroyed() && !((AppCompatActivity)context).isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                                if (task.isSuccessful()) {
                                    Uri shortLink = task.getResult().getShortLink();
                                    if (!((AppCompatActivity)context).isFinishing() && !((AppCompatActivity)context).isDestroyed()) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_TEXT, shortLink.toString());
                                        intent.setType("text/plain");
                                        // Hands the short link as plain text to an app that
                                        // accepts ACTION_SEND, without building a chooser.
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                    return true;
                case R.id.song_menu_add_to_playlist:
                    PlaylistManager.showAddToPlaylistDialog(context, songs.get(getAdapterPosition()));
                    return true;
                case R.id.song_menu_add_to_queue:
                    PlayerLauncher.launchPlayer(context, "add_to_queue", songs.get(getAdapterPosition()));
                    return true;
                case R.id.song_menu_play_next:
                    PlayerLauncher.launchPlayer(context, "play_next", songs.get(getAdapterPosition()));
                    return true;
                case R.id.song_menu_artist:
                    Bundle args = new Bundle();
                    // The channel url is passed under the channel_id key.
                    args.putString("channel_id", songs.get(getAdapterPosition()).getChannelUrl());
                    args.putString("channel_title", songs.get(getAdapterPosition()).getChannelTitle());
                    Fragment fragment = new ChannelFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    // Pressing back returns from the channel screen to this list.
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;
                case R.id.song_menu_start_radio:
                    MaterialAlertDialogBuilder radioDialogBuilder = new MaterialAlertDialogBuilder(context);
                    radioDialogBuilder.setTitle(R.string.dialog_starting_radio_title);
                    radioDialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
                    // show() builds and displays the dialog; its Cancel button also lets the
                    // callback drop the result.
                    final AlertDialog radioDialog = radioDialogBuilder.show();

                    // The song is read now, while the position is known to be valid, because the
                    // callback runs later when the row may have moved.
                    final YoutubeSong song = songs.get(getAdapterPosition());
                    YoutubeAdapter.searchRelatedVideosYoutube(songs.get(getAdapterPosition()).getUrl(), new YoutubeAdapter.ResultCallback() {
                        @Override
                        public void onResult(final Object results, String continuation, int type) {
                            if (!((AppCompatActivity)context).isDestroyed() && !((AppCompatActivity)context).isFinishing()) {
                                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (radioDialog.isShowing()) {
                                            radioDialog.dismiss();
                                            // Null or empty results only close the dialog.
                                            // Otherwise the chosen song is put first and the whole
                                            // list goes to the player as one playlist.
                                            if (results != null && ((ArrayList<YoutubeSong>) results).size() > 0) {
                                                ((ArrayList<YoutubeSong>) results).add(0, song);
                                                PlayerLauncher.launchPlayer(context, "play_now_playlist", (Serializable) results);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }, false);
                    return true;
            }
            // Menu ids not handled here return false, so the popup can pass them on.
            return false;
        }
    }

    /**
     * Enables drag reordering: holders created by this adapter start drags through this helper
     * from their handle.
     */
    SongListAdapter2(Context context, final ItemTouchHelper itemTouchHelper) {
        this.context = context;
        this.itemTouchHelper = itemTouchHelper;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false);

        return new SongViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, final int position) {
        holder.trackTitle.setText(songs.get(position).getTitle());
        holder.artistTitle.setText(songs.get(position).getChannelTitle());
        holder.viewCount.setText(String.format(context.getString(R.string.video_views), songs.get(position).getViewCount()));
        holder.trackDuration.setText(songs.get(position).getDuration());

        // A view count of -1 hides the count, and an empty duration hides the duration. Both
        // branches set visibility, because holders are reused across rows.
        if (songs.get(position).getViewCount().equals("-1")) {
            holder.viewCount.setVisibility(View.GONE);
        } else {
            holder.viewCount.setVisibility(View.VISIBLE);
        }
        if (songs.get(position).getDuration().isEmpty()) {
            holder.trackDuration.setVisibility(View.GONE);
        } else {
            holder.trackDuration.setVisibility(View.VISIBLE);
        }

        // Glide ties the load to the context and replaces any earlier request on this reused
        // ImageView.
        Glide.with(context).load(songs.get(position).getThumbnail()).into(holder.coverArt);

        // Request more items shortly before the end of the list is reached
        if (position == getItemCount() - 3) {
            // getItemCount() is songs.size(). With 20 songs this fires on binding position 17, and again
            // whenever that row is rebound. Lists of 2 or fewer songs never reach it.
            loadMore();
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Empty here, so the near-end call in onBindViewHolder does nothing unless a subclass
     * overrides it.
     */
    void loadMore() { }
}
