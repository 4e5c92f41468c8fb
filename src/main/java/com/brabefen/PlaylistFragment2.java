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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

/**
 * Shows one playlist's songs, fetched page by page with nextPageToken.
 */
public class PlaylistFragment2 extends Fragment {

    private View errorView;
    private Button retryButton;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private String nextPageToken;
    private boolean isFavorite = false;
    private int orientation;
    private YoutubePlaylist playlist;
    private SongListAdapter2 adapter;
    private ImageView parallaxImage;

    /**
     * One column in portrait, two in landscape, plus one on tablets, so a tablet in landscape gets
     * 3.
     */
    private int getColumnCount() {
        int columnCount = 1;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            columnCount = 2;
        if (PlayerLauncher.isTablet(z().getConfiguration()))
            columnCount++;
        return columnCount;
    }

    private void loadSongs() {
        YoutubeApi.fetchPlaylist(playlist.getPlaylistId(), nextPageToken, new YoutubeApi.ResultCallback() {
            @Override
            public void onResult(final Object result, final String nextToken, int itemCount) {
                // The result can arrive after the fragment has lost its activity; it is then
                // dropped.
                if (g() == null)
                    return;

                g().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result means the fetch failed. The error view appears only when
                        // nothing is loaded yet, so a failed later page keeps the list.
                        if (result != null) {
                            nextPageToken = nextToken;
                            adapter.addSongs((List<YoutubeSong>) result);
                            if (adapter.a() > 0) {
                                String url = adapter.getSongs().get(0).getUrl();
                                // The video id is whatever follows the last "=" in the first
                                // song's URL, for example "watch?v=abc123" gives "abc123". This
                                // runs after every page, always for the first song.
                                String videoId = url.substring(url.lastIndexOf("=") + 1);
                                b.a.a.c_2.a(g()).a(String.format("https://i.ytimg.com/vi/%s/sddefault.jpg", videoId)).a(parallaxImage.getDrawable()).b().a(parallaxImage);
                            }
                            recyclerView.setVisibility(View.VISIBLE);
                        } else if (adapter.a() == 0) {
                            errorView.setVisibility(View.VISIBLE);
                        }
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }, 0, false);
    }

    @Override
    public void U() {
        super.U();
        FloatingActionButton fab = (FloatingActionButton) g().findViewById(R.id.fab);
        fab.b();
        fab.setOnClickListener(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        // Scrolling is stopped before the column count changes on rotation.
        recyclerView.stopScroll();
        layoutManager.l(getColumnCount());
        layoutManager.z();
    }

    @Override
    public boolean b(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.favorite:
                if (isFavorite) {
                    isFavorite = false;
                    item.setIcon(R.drawable.ic_action_favorite_border);
                    // Removes the first favorite with the same playlistId. The loop breaks right
                    // after removing, so the list is not iterated again after the change.
                    for (YoutubePlaylist channel : PlaylistManager.getFavoritePlaylists()) {
                        if (channel.getPlaylistId().equals(playlist.getPlaylistId())) {
                            PlaylistManager.getFavoritePlaylists().remove(channel);
                            PlaylistManager.saveFavoritePlaylists(n());
                            break;
                        }
                    }
                } else {
                    isFavorite = true;
                    item.setIcon(R.drawable.ic_action_favorite);
                    // New favorites go to the front of the list.
                    PlaylistManager.getFavoritePlaylists().add(0, playlist);
                    PlaylistManager.saveFavoritePlaylists(n());
                }
                return true;
            default:
                return super.b(item);
        }
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_playlist_channel, menu);
        // Only ever sets isFavorite to true here; a later match cannot clear it.
        for (YoutubePlaylist channel : PlaylistManager.getFavoritePlaylists()) {
            if (channel.getPlaylistId().equals(playlist.getPlaylistId()))
                isFavorite = true;
        }
        if (isFavorite)
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite);
        else
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite_border);
        super.a(menu, inflater);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g(true);

        Bundle bundle = l();
        playlist = (YoutubePlaylist) bundle.get("playlist");
        bundle.getBoolean("lookup_cache");
        bundle.getBoolean("cache");

        g().findViewById(R.id.search_view).setVisibility(View.GONE);
        g().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        g().findViewById(R.id.toolbar_background).setVisibility(View.VISIBLE);
        g().findViewById(R.id.collapsing_toolbar).setVisibility(View.VISIBLE);

        AppBarLayout.d_2 params = (AppBarLayout.d_2)
                ((CollapsingToolbarLayout) g().findViewById(R.id.collapsing_toolbar)).getLayoutParams();
        params.a(13); // scroll | enterAlways | enterAlwaysCollapsed
        ((AppBarLayout) g().findViewById(R.id.appbar)).a(true, false);

        ((androidx.appcompat.app.d_2) g()).l().a(playlist.getTitle());
        ((androidx.appcompat.app.d_2) g()).l().d(true);

        parallaxImage = (ImageView) g().findViewById(R.id.parallax_image);
        // Cleared first so the previous screen's image does not show while this one loads. The
        // high-resolution thumbnail is used when it is non-empty.
        parallaxImage.setImageDrawable(null);
        parallaxImage.setVisibility(View.VISIBLE);
        b.a.a.c_2.a(this).a(playlist.getThumbnailHigh().isEmpty() ? playlist.getThumbnail() : playlist.getThumbnailHigh()).b().a(parallaxImage);

        FloatingActionButton fab = (FloatingActionButton) g().findViewById(R.id.fab);
        fab.e();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the loaded songs as a queue; does nothing while the list is empty.
                if (adapter.a() > 0) {
                    PlayerLauncher.launchPlayer(n(), "play_now_playlist", adapter.getSongs());
                }
            }
        });

        orientation = z().getConfiguration().orientation;

        View rootView = inflater.inflate(R.layout.content, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        errorView = rootView.findViewById(R.id.connection_error);
        retryButton = (Button) rootView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry hides the error and shows the spinner until the callback hides it.
                loadSongs();
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(true);
            }
        });
        // The adapter survives view recreation, so returning here keeps the loaded songs instead
        // of refetching. Further pages are fetched only while a non-empty token exists.
        if (adapter == null) {
            adapter = new SongListAdapter2(g()) {
                @Override
                protected void loadMore() {
                    if (nextPageToken != null && !nextPageToken.isEmpty())
                        loadSongs();
                }
            };
        }
        layoutManager = new GridLayoutManager(g(), getColumnCount());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        if (adapter.a() == 0) {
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
