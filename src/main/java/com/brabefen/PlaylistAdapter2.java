/*
 * Feeds a RecyclerView with YoutubePlaylist items, inflating a vertical or horizontal row layout
 * according to the adapter-wide Orientation and loading each thumbnail with Glide. The view holder
 * is also Glide's listener: when an image arrives it extracts a dominant color with Palette and
 * stores it in thumbnailColors, a list kept parallel to playlists, so later binds can paint the
 * color without recomputing it. Tapping an item opens a PlaylistFragment2 for that playlist in the
 * activity's frame container, on the back stack, passing along the two cache flags.
 */
package com.brabefen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;


import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<YoutubePlaylist> playlists = new ArrayList<YoutubePlaylist>();
    /**
     * One entry per playlist at the same index, null until that thumbnail's color has been
     * computed; addPlaylists keeps both lists the same length.
     */
    private ArrayList<Integer> thumbnailColors = new ArrayList<>();
    private Context context;
    private Orientation layoutType;
    private boolean lookupCache;
    private boolean cacheEnabled;

    PlaylistAdapter2(Context context, Orientation layoutType, boolean lookupCache, boolean cacheEnabled) {
        this.context = context;
        this.layoutType = layoutType;
        this.lookupCache = lookupCache;
        this.cacheEnabled = cacheEnabled;
    }


    /**
     * Empty hook that onBindViewHolder calls when the third-from-last row is bound.
     */
    void loadMore() {

    }

    public void addPlaylists(List<YoutubePlaylist> newPlaylists) {
        int oldSize = playlists.size();
        playlists.addAll(newPlaylists);
        // New rows start at the old size: with 10 existing and 5 new playlists, positions 10
        // through 14 are announced as inserted.
        notifyItemRangeInserted(oldSize, newPlaylists.size());
        // A null slot for each new playlist keeps thumbnailColors index-aligned with playlists, so
        // get and set by adapter position stay in range.
        for (int i = 0; i < newPlaylists.size(); i++) {
            thumbnailColors.add(null);
        }
    }

    /**
     * A single object handles both row taps and Glide load callbacks for its row.
     */
    private class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable> {
        TextView title;
        ImageView thumbnail;
        FrameLayout thumbnailHolder;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbnailHolder = itemView.findViewById(R.id.thumbnail_holder);
            title = itemView.findViewById(R.id.title);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) //check if item still exists
                return;
            Bundle bundle = new Bundle();
            // putSerializable requires YoutubePlaylist to be Serializable; PlaylistFragment2 reads
            // it back under the same "playlist" key.
            bundle.putSerializable("playlist", playlists.get(getAdapterPosition()));
            bundle.putBoolean("lookup_cache", lookupCache);
            bundle.putBoolean("cache", cacheEnabled);
            PlaylistFragment2 playlistFragment2 = new PlaylistFragment2();
            playlistFragment2.setArguments(bundle);
            // The context must be an AppCompatActivity, and addToBackStack lets the back button
            // return to this list.
            FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, playlistFragment2);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) //check if item still exists
                return false;

            // The color is computed only on the first load for a position; after that
            // onBindViewHolder paints the cached value.
            if (thumbnailColors.get(getAdapterPosition()) == null) {
                // Palette needs a Bitmap, so the drawable is cast to BitmapDrawable; white is the
                // fallback when no dominant swatch is found.
                int dominantColor = Palette.from(((BitmapDrawable) resource).getBitmap()).generate().getDominantColor(Color.WHITE);
                thumbnailHolder.setBackgroundColor(dominantColor);
                thumbnailColors.set(getAdapterPosition(), dominantColor);
            }
            // Returning false lets Glide go on and put the image into the ImageView itself.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Returning false leaves failure handling to Glide's default behavior.
            return false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // viewType is ignored, so every row uses the single layout chosen by layoutType.
        View view = null;
        if (layoutType == Orientation.VERTICAL)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.playlist_list_item_vertical, viewGroup, false);
        else if (layoutType == Orientation.HORIZONTAL)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.playlist_list_item_horizontal, viewGroup, false);
        return new PlaylistViewHolder(view);
    }

    public ArrayList<YoutubePlaylist> getPlaylists() {
        return playlists;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder myHolder = (PlaylistViewHolder) holder;
        myHolder.title.setText(playlists.get(position).getTitle());

        if (thumbnailColors.get(position) != null) // reuse the previously computed color
            myHolder.thumbnailHolder.setBackgroundColor(thumbnailColors.get(position));

        // Attaching the holder as listener on each bind is what lets onResourceReady capture the
        // color for this position.
        RequestBuilder<Drawable> request = Glide.with(context).load(playlists.get(position).getThumbnail());
        request.listener(myHolder);
        request.into(myHolder.thumbnail);

        // With 20 items, binding position 17 calls loadMore, so more data can be requested before
        // the user reaches the end.
        if (position == getItemCount() - 3)
            loadMore();
    }

    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }
}
