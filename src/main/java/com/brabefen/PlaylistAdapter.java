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
import androidx.fragment.app.Fragment;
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

/**
 * Lists local playlists as rows that show a title and a thumbnail of the first video. Each
 * thumbnail frame is tinted with the dominant color of the loaded image, and that color is cached
 * by position in colors, which grows in step with playlists. Tapping a row opens PlaylistFragment
 * for that playlist, replacing the view in frame_container and adding the change to the back
 * stack.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private ArrayList<LocalPlaylistV2> playlists = new ArrayList<>();
	/**
	 * Holds one entry per playlist at the same index; null means no color has been extracted yet
	 * for that row.
	 */
	private ArrayList<Integer> colors = new ArrayList<>();

	PlaylistAdapter(Context context) {
		super();
		this.context = context;
	}

	public ArrayList<LocalPlaylistV2> getPlaylists() {
		return playlists;
	}

	/**
	 * Each added playlist gets a null color slot, so the colors and playlists lists stay the same
	 * length.
	 */
	public void addPlaylist(LocalPlaylistV2 playlist) {
		playlists.add(playlist);
		notifyItemInserted(playlists.size() - 1);
		colors.add(null);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.playlist_list_item_horizontal, parent, false);
		return new PlaylistViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		PlaylistViewHolder myHolder = (PlaylistViewHolder) holder;
		myHolder.titleView.setText(playlists.get(position).getTitle());
		// A cached color is applied at once; otherwise the placeholder shows until onResourceReady
		// sets it after the thumbnail loads.
		if (colors.get(position) != null) {
			myHolder.thumbnailHolder.setBackgroundColor(colors.get(position));
		} else {
			myHolder.thumbnailHolder.setBackgroundResource(R.color.placeholder);
		}
		if (playlists.get(position).getVideos().size() > 0) {
			String url = playlists.get(position).getVideos().get(0).getUrl();
			// Keeps the text after the last "=" as the video id, so ".../watch?v=abc123" gives
			// "abc123"; a URL with no "=" gives index -1 + 1 = 0 and is used whole.
			url = url.substring(url.lastIndexOf("=") + 1);
			String imageUrl = String.format("https://i.ytimg.com/vi/%s/mqdefault.jpg", url);
			RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(imageUrl);
			requestBuilder.listener(myHolder);
			requestBuilder.into(myHolder.thumbnail);
		} else {
			// A recycled row drops the thumbnail of the playlist it showed before.
			Glide.with(context).clear(myHolder.thumbnail);
		}
	}

	/**
	 * For example, with 3 playlists already shown and 2 added, the insert covers positions 3 to 4
	 * and two null colors are appended.
	 */
	public void addPlaylists(List<LocalPlaylistV2> playlists) {
		int originalSize = this.playlists.size();
		this.playlists.addAll(playlists);
		notifyItemRangeInserted(originalSize, playlists.size());

		for (int i = 0; i < playlists.size(); i++) {
			this.colors.add(null);
		}
	}

	@Override
	public int getItemCount() {
		return playlists.size();
	}

	/**
	 * Acts as the Glide listener for its own thumbnail load, so the dominant color can be applied
	 * to this row when the image arrives.
	 */
	private class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable> {
		FrameLayout thumbnailHolder;
		ImageView thumbnail;
		TextView titleView;

		PlaylistViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			thumbnail = view.findViewById(R.id.thumbnail);
			thumbnailHolder = view.findViewById(R.id.thumbnail_holder);
			titleView = view.findViewById(R.id.title);
		}

		@Override
		public void onClick(View view) {
			// A row that is being removed or is not yet bound has no position, so the click is
			// ignored.
			if (getAdapterPosition() == RecyclerView.NO_POSITION)
				return;

			Bundle bundle = new Bundle();
			bundle.putSerializable("playlist", playlists.get(getAdapterPosition()));
			Fragment fragment = new PlaylistFragment();
			fragment.setArguments(bundle);
			// The context given to the constructor must be an AppCompatActivity, or this cast
			// throws.
			FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frame_container, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			if (getAdapterPosition() == RecyclerView.NO_POSITION)
				return false;
			// Extracts the color only once per position; later loads of the same row reuse the
			// cached value applied in onBindViewHolder.
			if (colors.get(getAdapterPosition()) == null) {
				// The resource must be a BitmapDrawable for this cast. If Palette finds no
				// dominant swatch, white is used.
				int color = Palette.from(((BitmapDrawable) resource).getBitmap()).generate().getDominantColor(Color.WHITE);
				thumbnailHolder.setBackgroundColor(color);
				colors.set(getAdapterPosition(), color);
			}
			// Returning false lets Glide place the image into the ImageView as usual.
			return false;
		}

		@Override
		public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
			return false;
		}
	}
}
