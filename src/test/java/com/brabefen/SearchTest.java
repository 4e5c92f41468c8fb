/*
 * Tests the search results screen opened from MainActivity's SearchView against the backend. It
 * covers the tracks and playlists chips, each paging with its own token, the connection error view
 * with retry, and the grid span chosen by screen configuration. search() submits a query and waits
 * until frame_container holds a SearchResultsFragment. The titles helper reads whichever adapter
 * the selected chip installed, and scrolling to the end drives load-more. An unreachable backend
 * is made by pointing backend.url at a closed port.
 */
package com.brabefen;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J4: SearchResultsFragment opened by a query submitted in MainActivity's search view. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        // Uses the shared launch, so images also go through the redirecting Glide loader.
        activity = PlaylistScreensTest.launch();
    }

    /** Submits the query in the search view, as the user does; MainActivity opens the results. */
    static Fragment search(MainActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(query, true);
        // setQuery(query, true) submits the query, and the fragment transaction completes
        // asynchronously, hence the wait.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SearchResultsFragment);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void search(String query) {
        // root is kept for list() and the chip lookups in the tests.
        root = search(activity, query).getView();
    }

    /** An address on which nothing listens: the backend unreachable. */
    static String closedPort() throws java.io.IOException {
        // Port 0 picks a free port; the socket closes when the try block ends, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private RecyclerView list() {
        return root.findViewById(R.id.recyclerview);
    }

    /** The titles the selected chip lists; scrolling to the end takes the app's load-more path. */
    private List<String> titles(boolean scrollToEnd) {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        if (scrollToEnd && adapter.getItemCount() > 0) list().scrollToPosition(adapter.getItemCount() - 1);
        List<String> titles = new ArrayList<>();
        // The tracks chip installs a SongListAdapter2 and the playlists chip a PlaylistAdapter2.
        if (adapter instanceof SongListAdapter2) {
            for (YoutubeSong song : ((SongListAdapter2) adapter).getSongs()) titles.add(song.getTitle());
        } else {
            for (YoutubePlaylist playlist : ((PlaylistAdapter2) adapter).getPlaylists()) titles.add(playlist.getTitle());
        }
        return titles;
    }

    private int span() {
        // One column for track rows and two for playlists in the default configuration.
        return ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
    }

    @Test
    public void tracksAndPlaylistsPageWithTheirOwnTokens() {
        search("r");
        // First page of tracks: the five most viewed matches, shown in rows.
        TestSupport.waitFor(() -> titles(false).size() >= 5 && list().getVisibility() == View.VISIBLE && list().getChildCount() > 0);
        assertEquals(Arrays.asList("Kitchen Beat", "Neon Rain", "Teapot Bounce", "Cassette Summer", "Midnight Arcade"),
                titles(false).subList(0, 5));
        assertEquals("Kitchen Beat", ((TextView) list().getChildAt(0).findViewById(R.id.track_title)).getText().toString());
        assertEquals(1, span());

        // Playlists chip: its own first page, then its second page through load-more.
        root.findViewById(R.id.chip_playlists).performClick();
        // Nine playlists means both of the playlists' pages loaded.
        TestSupport.waitFor(() -> titles(true).size() == 9);
        assertEquals(Arrays.asList("Summer Drive", "Rainy Afternoon Acoustic", "Dance Floor Hits", "Workout Energy",
                "Marlow Reed Essentials", "The Paper Lanterns: Live and Loud", "Fresh in the US", "Rising in the UK",
                "Neu in Deutschland"), titles(false));
        assertEquals(2, span());

        // Back on tracks, paging goes on from the tracks token to the end: 24 matches less 2 "- Topic".
        root.findViewById(R.id.chip_tracks).performClick();
        // Each poll scrolls to the end, so paging continues until all 22 tracks are listed.
        TestSupport.waitFor(() -> titles(true).size() == 22);
        List<String> tracks = titles(false);
        // The set has as many entries as the list, so no track was added twice across pages.
        assertEquals(22, new HashSet<>(tracks).size());
        assertTrue(tracks.contains("Paper Boats"));
    }

    @Test
    public void errorViewRetryLoadsResults() throws Exception {
        // The current backend is kept so the finally block can restore it.
        String backend = System.getProperty("backend.url");
        System.setProperty("backend.url", closedPort());
        try {
            search("salt");
            View error = root.findViewById(R.id.connection_error);
            TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
            // The list is made invisible, not gone, while the error shows.
            assertEquals(View.INVISIBLE, list().getVisibility());

            System.setProperty("backend.url", backend);
            root.findViewById(R.id.retry_button).performClick();
            // The click hides the error at once, before the reload has answered.
            assertEquals(View.GONE, error.getVisibility());
            TestSupport.waitFor(() -> list().getVisibility() == View.VISIBLE);
            assertEquals(Arrays.asList("Salt and Wind"), titles(false));
            assertEquals(View.GONE, error.getVisibility());
        } finally {
            System.setProperty("backend.url", backend);
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void landscapeTabletSpans() {
        search("salt");
        // Under xlarge-land the span is already set once results open: 3 columns for tracks, and 4
        // for playlists after the chip switch.
        assertEquals(3, span());
        root.findViewById(R.id.chip_playlists).performClick();
        assertEquals(4, span());
    }
}
