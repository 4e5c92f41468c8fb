/*
 * Shows the songs of one YoutubePlaylist, passed in the fragment arguments, as a grid, paging them
 * in from YoutubeApi.fetchPlaylist with nextPageToken. onCreateView reshapes the host activity's
 * shared views (search view, toolbars, parallax header image, floating action button) for this
 * screen, creates the adapter once, and starts the first fetch when the adapter is empty. The
 * adapter's loadMore override fetches further pages while a token remains. Fetch results are
 * applied on the UI thread, updating the list, the header image and the spinner or error view. The
 * menu toggles the playlist in PlaylistManager's favorites, and the floating button hands the
 * loaded songs to the player.
 */
package com.brabefen;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class PlaylistFragment2 extends Fragment {

    private View errorView;
    private Button retryButton;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Token for the next page; it stays null before the first fetch and is replaced only after a
     * successful one. A null or empty value stops paging.
     */
    private String nextPageToken;
    /**
     * Mirrors the favorite icon; onCreateOptionsMenu sets it from the saved favorites and
     * onOptionsItemSelected flips it.
     */
    private boolean isFavorite = false;
    /**
     * Last known orientation, read only by getColumnCount.
     */
    private int orientation;
    private YoutubePlaylist playlist;
    /**
     * Kept across onDestroyView, so coming back from the back stack reuses the loaded songs
     * instead of fetching again.
     */
    private SongListAdapter2 adapter;
    private ImageView parallaxImage;

    /**
     * One column in portrait, two in landscape, plus one on tablets: a landscape tablet gets 3
     * columns, a portrait phone 1.
     */
    private int getColumnCount() {
        int columnCount = 1;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            columnCount = 2;
        if (PlayerLauncher.isTablet(getResources().getConfiguration()))
            columnCount++;
        return columnCount;
    }

    /**
     * Requests the page named by nextPageToken (null for the first page). The callback may arrive
     * after the fragment has detached, hence the getActivity check, and UI changes are posted to
     * the main thread.
     */
    private void loadSongs() {
        YoutubeApi.fetchPlaylist(playlist.getPlaylistId(), nextPageToken, new YoutubeApi.ResultCallback() {
            @Override
            public void onResult(final Object result, final String nextToken, int requestId) {
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            // A failed fetch leaves the token untouched, so a retry asks for the
                            // same page.
                            nextPageToken = nextToken;
                            // The result is cast to a list of YoutubeSong without a check.
                            adapter.addSongs((List<YoutubeSong>) result);
                            if (adapter.getItemCount() > 0) {
                                String url = adapter.getSongs().get(0).getUrl();
                                // The video id is everything after the last "=" in the first
                                // song's URL: a URL ending in "v=abc123" gives "abc123", which is
                                // used to load that video's thumbnail as the header.
                                String videoId = url.substring(url.lastIndexOf("=") + 1);
                                // The current header drawable serves as placeholder so the old
                                // image stays visible until the new one arrives.
                                Glide.with(getActivity()).load(String.format("https://i.ytimg.com/vi/%s/sddefault.jpg", videoId)).placeholder(parallaxImage.getDrawable()).centerCrop().into(parallaxImage);
                            }
                            recyclerView.setVisibility(View.VISIBLE);
                        } else if (adapter.getItemCount() == 0) {
                            errorView.setVisibility(View.VISIBLE);
                        }
                        // The spinner stops on every outcome, success or failure.
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }, 0, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The floating button belongs to the activity, so it is hidden and its listener removed
        // here; the listener refers to this fragment's adapter.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        // Scrolling is stopped before the span count changes, and requestLayout makes the grid
        // reflow to the new column count.
        recyclerView.stopScroll();
        layoutManager.setSpanCount(getColumnCount());
        layoutManager.requestLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.favorite:
                if (isFavorite) {
                    isFavorite = false;
                    item.setIcon(R.drawable.ic_action_favorite_border);
                    for (YoutubePlaylist favorite : PlaylistManager.getFavoritePlaylists()) {
                        // Favorites are matched by playlist id, not by object identity.
                        if (favorite.getPlaylistId().equals(playlist.getPlaylistId())) {
                            // The loop breaks right after removing, so iteration does not continue
                            // over the changed list; only the first match is removed and saved.
                            PlaylistManager.getFavoritePlaylists().remove(favorite);
                            PlaylistManager.saveFavoritePlaylists(getContext());
                            break;
                        }
                    }
                } else {
                    isFavorite = true;
                    item.setIcon(R.drawable.ic_action_favorite);
                    // New favorites go to the front of the list and are saved immediately.
                    PlaylistManager.getFavoritePlaylists().add(0, playlist);
                    PlaylistManager.saveFavoritePlaylists(getContext());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_playlist_channel, menu);
        // A match sets isFavorite to true; the loop has no break and the flag is not cleared here.
        for (YoutubePlaylist favorite : PlaylistManager.getFavoritePlaylists()) {
            if (favorite.getPlaylistId().equals(playlist.getPlaylistId()))
                isFavorite = true;
        }
        if (isFavorite)
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite);
        else
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite_border);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // Expects the "playlist" argument that PlaylistAdapter2 puts in the bundle.
        playlist = (YoutubePlaylist) bundle.get("playlist");

        // The activity's shared views are switched for this screen: search hidden, toolbar and
        // collapsing header shown.
        getActivity().findViewById(R.id.search_view).setVisibility(View.GONE);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.toolbar_background).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.collapsing_toolbar).setVisibility(View.VISIBLE);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)
                getActivity().findViewById(R.id.collapsing_toolbar).getLayoutParams();
        // These flags make the header scroll away with the list and, on scrolling back up,
        // reappear at its collapsed height first; the app bar is then expanded without animation.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
        ((AppBarLayout) getActivity().findViewById(R.id.appbar)).setExpanded(true, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(playlist.getTitle());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        parallaxImage = getActivity().findViewById(R.id.parallax_image);
        // Clearing first keeps the previous screen's header image from showing while this
        // playlist's thumbnail loads.
        parallaxImage.setImageDrawable(null);
        parallaxImage.setVisibility(View.VISIBLE);
        // The high-resolution thumbnail is used when it is non-empty, otherwise the regular one.
        Glide.with(this).load(playlist.getThumbnailHigh().isEmpty() ? playlist.getThumbnail() : playlist.getThumbnailHigh()).centerCrop().into(parallaxImage);

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.show();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before any songs have loaded do nothing.
                if (adapter.getItemCount() > 0) {
                    PlayerLauncher.launchPlayer(getContext(), "play_now_playlist", adapter.getSongs());
                }
            }
        });

        // Captured before getColumnCount is first used a few lines below.
        orientation = getResources().getConfiguration().orientation;

        View rootView = inflater.inflate(R.layout.content, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        // The pull gesture is disabled; the widget serves only as a loading spinner.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        errorView = rootView.findViewById(R.id.connection_error);
        retryButton = rootView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the same page, since a failure left nextPageToken unchanged, and shows
                // the spinner in place of the error.
                loadSongs();
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(true);
            }
        });
        // Created only once per fragment instance; the anonymous subclass ties paging to this
        // fragment's nextPageToken.
        if (adapter == null) {
            adapter = new SongListAdapter2(getActivity()) {
                @Override
                protected void loadMore() {
                    // Stops paging when the token is null or empty, which is how the last page is
                    // recognized.
                    if (nextPageToken != null && !nextPageToken.isEmpty())
                        loadSongs();
                }
            };
        }
        layoutManager = new GridLayoutManager(getActivity(), getColumnCount());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // An empty adapter means a first visit: fetch and show the spinner with the list hidden.
        // Otherwise the kept songs are shown at once.
        if (adapter.getItemCount() == 0) {
            loadSongs();
            recyclerView.setVisibility(View.INVISIBLE);
            swipeRefresh.setRefreshing(true);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        }
        return rootView;
    }

}
