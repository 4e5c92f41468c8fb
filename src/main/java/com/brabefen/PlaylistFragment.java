/*
 * Shows one local playlist's videos in a grid whose column count follows orientation and device
 * size. Videos can be removed by a left or right swipe and reordered by dragging up or down, and
 * each change is written to both the adapter and the playlist and then saved through
 * PlaylistManager. onCreateView shows the activity's toolbar, header image and play button, and
 * onDestroyView hides the button again. If the playlist has been emptied by the time the view is
 * destroyed, it is deleted.
 */
package com.brabefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;


public class PlaylistFragment extends Fragment {

	/**
	 * Kept across view recreation, such as a return from the back stack, because onCreateView
	 * builds it only when it is null.
	 */
	private SongListAdapter2 adapter;
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefresh;
	private ImageView parallaxImage;
	/**
	 * Set in onCreateView and onConfigurationChanged; getSpanCount reads it to choose the column
	 * count.
	 */
	private int orientation;
	/**
	 * Stays null for a playlist with no videos, so no header image is loaded.
	 */
	private String imageUrl;
	private LocalPlaylistV2 playlist;

				/**
				 * Refills the adapter from playlist.getVideos() on each "action_ui_update" local
				 * broadcast. It is registered at the end of onCreateView and unregistered in onDestroyView().
				 */
				BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_ui_update".equals(intent.getAction())) {
				adapter.clearSongs();
				adapter.addSongs(playlist.getVideos());
			}
		}
	};

	/**
	 * A portrait phone gets 1 column and a landscape phone 2. When PlayerLauncher.isTablet returns
	 * true, one column is added, giving 2 in portrait and 3 in landscape.
	 */
	private int getSpanCount() {
		int numColumns = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
		return PlayerLauncher.isTablet(getResources().getConfiguration()) ? numColumns + 1 : numColumns;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A playlist emptied by swipes is removed and the list is saved, so no empty playlist
		// remains after leaving.
		if (playlist.getVideos().isEmpty()) {
			PlaylistManager.removeLocalPlaylist(playlist);
			PlaylistManager.saveLocalPlaylists(getContext());
		}
		// The play button belongs to the activity and is shared, so its listener is cleared to
		// drop this fragment's adapter reference.
		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		fab.hide();
		fab.setOnClickListener(null);

		LocalBroadcastManager.getInstance(getContext())
						.unregisterReceiver(updateReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		// Stops any scroll in progress before the new span count is applied and the grid is laid
		// out again.
		recyclerView.stopScroll();
		layoutManager.setSpanCount(getSpanCount());
		layoutManager.requestLayout();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The history playlist gets no rename or delete actions.
		if (!playlist.equals(PlaylistManager.getHistoryPlaylist())) {
			inflater.inflate(R.menu.actionbar_local_playlist, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.rename) {
			PlaylistManager.showRenameDialog(
							getContext(), playlist, new PlaylistManager.CompletionListener() {
								@Override
								public void onComplete() {
									((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(playlist.getTitle());
								}
							});
			return true;
		}

		if (item.getItemId() == R.id.delete) {
			PlaylistManager.showDeleteDialog(
							getContext(), playlist, new PlaylistManager.CompletionListener() {
								@Override
								public void onComplete() {
									// After a delete, the fragment leaves the screen by popping
									// the back stack, but only when there is an entry to pop.
									if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
										getActivity().getSupportFragmentManager().popBackStack();
									}
								}
							});
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// Set by PlaylistAdapter when a row is tapped; the edits below change this object and are
		// then saved through PlaylistManager.
		playlist = (LocalPlaylistV2) getArguments().getSerializable("playlist");
		if (!playlist.getVideos().isEmpty()) {
			String url = playlist.getVideos().get(0).getUrl();
			url = url.substring(url.lastIndexOf("=") + 1);
			// Uses the larger hqdefault thumbnail for the header; the video id is extracted the
			// same way as in PlaylistAdapter.
			imageUrl = String.format("https://i.ytimg.com/vi/%s/hqdefault.jpg", url);
		}

		getActivity().findViewById(R.id.search_view).setVisibility(View.GONE);
		getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.toolbar_background).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.collapsing_toolbar).setVisibility(View.VISIBLE);
		AppBarLayout.LayoutParams params =
						(AppBarLayout.LayoutParams) getActivity().findViewById(R.id.collapsing_toolbar).getLayoutParams();
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
		((AppBarLayout) getActivity().findViewById(R.id.appbar)).setExpanded(true, false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(playlist.getTitle());
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		parallaxImage = getActivity().findViewById(R.id.parallax_image);
		// Clears the image left by a previous screen, so an empty playlist shows no stale header.
		parallaxImage.setImageDrawable(null);
		parallaxImage.setVisibility(View.VISIBLE);
		if (imageUrl != null) {
			Glide
							.with(this)
							.load(imageUrl)
							.centerCrop()
							.into(parallaxImage);
		}

		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		fab.show();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Launches the player only when there is at least one song.
				if (adapter.getItemCount() > 0) {
					PlayerLauncher.launchPlayer(getContext(), "play_now_playlist", adapter.getSongs());
				}
			}
		});

		orientation = getResources().getConfiguration().orientation;

		View rootView = inflater.inflate(R.layout.content, container, false);
		recyclerView = rootView.findViewById(R.id.recyclerview);
		swipeRefresh = rootView.findViewById(R.id.swiperefresh);
				// Disabled, since this list has nothing to refresh.
				swipeRefresh.setEnabled(false);
		swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

		// Drag directions are up and down, for reordering, and swipe directions are left and
		// right, for removal.
		ItemTouchHelper.SimpleCallback callback =
						new ItemTouchHelper.SimpleCallback(
										ItemTouchHelper.UP | ItemTouchHelper.DOWN,
										ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

							// A long press starts no drag; the helper is passed to
							// SongListAdapter2 when it is built.
							@Override
							public boolean isLongPressDragEnabled() {
								return false;
							}

							@Override
							public boolean onMove(
											RecyclerView recyclerView,
											RecyclerView.ViewHolder holder,
											RecyclerView.ViewHolder target) {
								// adapter.moveItem and the playlist move get the same two values,
								// keeping both lists in the same order.
								adapter.moveItem(
												holder.getAdapterPosition(),
												target.getAdapterPosition());
								// Removing the item and inserting it at the target index moves it.
								// For example, moving index 0 to index 2 in [a, b, c] gives [b, c,
								// a].
								playlist.getVideos().add(
												target.getLayoutPosition(),
												playlist.getVideos().remove(holder.getLayoutPosition()));
								// Saved after every single move, so each step of a drag is stored.
								PlaylistManager.saveLocalPlaylists(getContext());
								return true;
							}

							@Override
							public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
								// The same position is removed from the adapter and from the
								// playlist, so the two lists stay aligned.
								int position = viewHolder.getAdapterPosition();
								adapter.removeSong(position);
								playlist.getVideos().remove(position);
								PlaylistManager.saveLocalPlaylists(getContext());
							}
						};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);

		// The history playlist gets a null helper instead of the drag helper.
		if (adapter == null) {
			adapter = new SongListAdapter2(
							getActivity(),
							playlist.equals(PlaylistManager.getHistoryPlaylist())
											? null
											: itemTouchHelper);
		}


		layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setVisibility(View.VISIBLE);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		// Fills the adapter only when it is empty, so a reused adapter is not filled with the same
		// songs twice.
		if (adapter.getItemCount() == 0 && playlist.getVideos().size() != 0) {
			adapter.addSongs(playlist.getVideos());
		}

		IntentFilter filter = new IntentFilter();
				filter
														.addAction("action_ui_update");
		// Registered on every onCreateView; onDestroyView unregisters it, so there is at most one
		// registration at a time.
		LocalBroadcastManager.getInstance(getContext())
						.registerReceiver(updateReceiver, filter);

		return rootView;
	}


}
