/*
 * Checks how PlaylistManager.loadPlaylists fills its static library state from the app's
 * SharedPreferences. It reads the four v2 JSON keys, migrates and deletes the v1 keys, and
 * rebuilds old local playlists in the background through the backend named by the backend.url
 * system property. Each test writes preferences with commit(), calls loadPlaylists, then reads the
 * static getters. Tests that rebuild local playlists first zero the static loadedCount field by
 * reflection, because that counter decides when the rebuild reports it is done. The last test
 * checks that addToHistory caps the history at fifty and saves it.
 */
package com.brabefen;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.brabefen.PlaylistScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J12 Library storage and migration: PlaylistManager.loadPlaylists as MainActivity calls it at start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Robolectric's application context; prefs below is the same settings file loadPlaylists
     * reads, so values written here are what it sees.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE);

    @Test
    public void v2KeysLoad() {
        Gson gson = new Gson();
        // The history is built with the same helper as a local playlist but stored as a single
        // object under history_playlist_v2, not as a list.
        LocalPlaylistV2 history = LibraryFragmentTest.local("Watch history", LibraryFragmentTest.song("pL1neonrain", "Neon Rain"));
        // commit() writes synchronously, so every key is in place before loadPlaylists reads them.
        prefs.edit()
                .putString("local_playlists_v2", gson.toJson(Collections.singletonList(LibraryFragmentTest.local("Road trip", LibraryFragmentTest.song("mR1harbour0", "Harbour Lights")))))
                .putString("favorite_playlists_v2", gson.toJson(Collections.singletonList(LibraryFragmentTest.favoritePlaylist())))
                .putString("favorite_artists_v2", gson.toJson(Collections.singletonList(LibraryFragmentTest.artist())))
                .putString("history_playlist_v2", gson.toJson(history)).commit();
        // With only v2 keys stored, nothing goes to the backend, so loading has already finished
        // when the call returns (isLoading is false below).
        PlaylistManager.loadPlaylists(context);
        assertEquals("Road trip", PlaylistManager.getLocalPlaylists().get(0).getTitle());
        assertEquals("Harbour Lights", PlaylistManager.getLocalPlaylists().get(0).getVideos().get(0).getTitle());
        assertEquals("Marlow Reed Essentials", PlaylistManager.getFavoritePlaylists().get(0).getTitle());
        assertEquals("https://www.youtube.com/channel/UCqA7mX2fLk9pR4tV8wZ1bNc", PlaylistManager.getFavoriteChannels().get(0).getUrl());
        // titles is the shared helper from PlaylistScreensTest that maps songs to their titles in
        // order.
        assertEquals(Arrays.asList("Neon Rain"), titles(PlaylistManager.getHistoryPlaylist().getVideos()));
        assertFalse(PlaylistManager.isLoading());

        // Nothing stored: empty lists and an empty history under its shown title.
        prefs.edit().clear().commit();
        // The getters are static, so this second load must replace the lists from the first load
        // rather than keep them.
        PlaylistManager.loadPlaylists(context);
        assertTrue(PlaylistManager.getLocalPlaylists().isEmpty() && PlaylistManager.getFavoritePlaylists().isEmpty() && PlaylistManager.getFavoriteChannels().isEmpty());
        // Even with no stored history, the history playlist exists and carries its title.
        assertEquals("Watch history", PlaylistManager.getHistoryPlaylist().getTitle());
        assertTrue(PlaylistManager.getHistoryPlaylist().getVideos().isEmpty());
    }

    @Test
    public void v1FavoritesMigrateToV2() {
        // The v1 records use the old field names (thumbnail, thumbnailHigh, uploadsPlaylist for
        // channels; playlistId, itemCount for playlists), which the migration maps onto the v2
        // types.
        prefs.edit()
                .putString("favorite_artists", "[{\"id\":\"UCqA7mX2fLk9pR4tV8wZ1bNc\",\"title\":\"Marlow Reed\",\"thumbnail\":\"http://img/avatar.png\","
                        + "\"thumbnailHigh\":\"http://img/banner.png\",\"uploadsPlaylist\":\"UUqA7mX2fLk9pR4tV8wZ1bNc\"}]")
                // The old key wins over a v2 one.
                .putString("favorite_artists_v2", "[{\"id\":\"UCz8Lr1vG4mJ7aP0oE3iS6hD\",\"title\":\"Sofia Arden\"}]")
                .putString("favorite_playlists", "[{\"playlistId\":\"https://www.youtube.com/playlist?list=PLmarlowEssential\","
                        + "\"title\":\"Marlow Reed Essentials\",\"itemCount\":5,\"thumbnail\":\"http://img/pl.png\"}]")
                .putString("local_playlists", "[]").commit();
        // The v1 local list is "[]", so no backend request is needed and this migration also
        // finishes synchronously.
        PlaylistManager.loadPlaylists(context);

        // Index 0 is the v1 channel, not the v2 Sofia Arden entry, because the v1 list replaces
        // what the v2 key held.
        YoutubeChannelV2 artist = PlaylistManager.getFavoriteChannels().get(0);
        assertEquals("UCqA7mX2fLk9pR4tV8wZ1bNc", artist.getId());
        // The v1 record has no url; the url is built from the id, so id UCqA7mX2fLk9pR4tV8wZ1bNc
        // gives the channel url with that id at its end.
        assertEquals("https://www.youtube.com/channel/UCqA7mX2fLk9pR4tV8wZ1bNc", artist.getUrl());
        assertEquals("Marlow Reed", artist.getTitle());
        // v1 thumbnail becomes the avatar url and thumbnailHigh becomes the banner url.
        assertEquals("http://img/avatar.png", artist.getAvatarUrl());
        assertEquals("http://img/banner.png", artist.getBannerUrl());
        assertEquals("Marlow Reed Essentials", PlaylistManager.getFavoritePlaylists().get(0).getTitle());
        assertEquals("http://img/pl.png", PlaylistManager.getFavoritePlaylists().get(0).getThumbnail());
        assertTrue(PlaylistManager.getLocalPlaylists().isEmpty());
        assertFalse(PlaylistManager.isLoading());

        // The v1 keys are gone, and the next start reads the same library from the v2 keys.
        assertFalse(prefs.contains("favorite_artists") || prefs.contains("favorite_playlists") || prefs.contains("local_playlists"));
        // Now only the v2 keys the migration wrote remain, so the banner url here proves the
        // migrated fields were saved and read back.
        PlaylistManager.loadPlaylists(context);
        assertEquals("http://img/banner.png", PlaylistManager.getFavoriteChannels().get(0).getBannerUrl());
    }

    @Test
    public void v1LocalPlaylistsAreRebuiltFromTheBackend() throws Exception {
        // Points backend.url at the backend that the rebuild requests go to.
        TestSupport.backend();
        // Completions are counted in a static field that only this migration uses; start it at zero.
        java.lang.reflect.Field count = PlaylistManager.class.getDeclaredField("loadedCount");
        // setInt(null, ...) works because loadedCount is static; a count left over from an earlier
        // test would throw off when the rebuild is seen as done.
        count.setAccessible(true);
        count.setInt(null, 0);
        // Seven ids (two pages of the playlist), then one without ids; the order must survive.
        prefs.edit().putString("local_playlists", "[{\"title\":\"Long drive\",\"youtubeIds\":[\"kD1kitchenb\",\"mR1harbour0\",\"pL1neonrain\","
                + "\"sA2bluehour\",\"mR3lastferr\",\"pL4cassette\",\"kD5spoonfnk\"]},{\"title\":\"Empty one\",\"youtubeIds\":[]}]").commit();
        // The v1 local playlists hold only ids, so their songs are fetched in the background and
        // loadPlaylists returns before they arrive.
        PlaylistManager.loadPlaylists(context);
        assertTrue(PlaylistManager.isLoading());
        // Polls until the background rebuild ends.
        TestSupport.waitFor(() -> !PlaylistManager.isLoading());

        List<LocalPlaylistV2> locals = PlaylistManager.getLocalPlaylists();
        assertEquals(2, locals.size());
        assertEquals("Long drive", locals.get(0).getTitle());
        // Seven ids that come back over two backend pages still yield the titles in the stored id
        // order.
        assertEquals(Arrays.asList("Kitchen Beat", "Harbour Lights", "Neon Rain", "Blue Hour", "The Last Ferry Home", "Cassette Summer", "Spoon Funk"),
                titles(locals.get(0).getVideos()));
        assertEquals("Empty one", locals.get(1).getTitle());
        // A playlist with no ids is kept, by title, with an empty song list.
        assertTrue(locals.get(1).getVideos().isEmpty());

        assertFalse(prefs.contains("local_playlists"));
        // After the v1 key is removed, this load reads the rebuilt songs from the v2 key with no
        // further backend work.
        PlaylistManager.loadPlaylists(context);
        assertEquals(7, PlaylistManager.getLocalPlaylists().get(0).getVideos().size());
    }

    /** Rule: an old playlist refused, unreached or losing its page keeps its title, and the migration still ends. */
    @Test
    public void v1LocalPlaylistsMigrateWhenTheBackendFails() throws Exception {
        MockWebServer server = new MockWebServer();
        // The dispatcher answers by request path, so one server can serve both failing playlists.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the request for the "Page lost" ids is redirected; the playlist path
                // answers 200 with an empty body, so the redirect is followed but yields no songs.
                // Every other request, including the one for "Refused", gets 500.
                if (request.getPath().startsWith("/watch_videos?video_ids=pL1neonrain"))
                    return new MockResponse().setResponseCode(302).setHeader("Location", "/playlist?list=TLneon");
                // The redirect ends; the playlist's page and the other playlist are refused.
                return new MockResponse().setResponseCode(request.getPath().startsWith("/playlist") ? 200 : 500);
            }
        });
        // Port 0 lets the system choose a free port, which is read back with getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            List<LocalPlaylistV2> locals = migrate("http://127.0.0.1:" + server.getPort(),
                    "[{\"title\":\"Refused\",\"youtubeIds\":[\"kD1kitchenb\"]},{\"title\":\"Page lost\",\"youtubeIds\":[\"pL1neonrain\"]}]");
            assertEquals(Arrays.asList("Refused", "Page lost"), Arrays.asList(locals.get(0).getTitle(), locals.get(1).getTitle()));
            assertTrue(locals.get(0).getVideos().isEmpty() && locals.get(1).getVideos().isEmpty());
            // closedPort gives an address where nothing listens, so the connection itself fails
            // rather than getting an error status.
            locals = migrate(SearchTest.closedPort(), "[{\"title\":\"Unreached\",\"youtubeIds\":[\"mR1harbour0\"]}]");
            assertEquals("Unreached", locals.get(0).getTitle());
            assertTrue(locals.get(0).getVideos().isEmpty());
        } finally {
            server.shutdown();
            // Restores the shared backend so later tests do not point at the stopped server.
            TestSupport.backend();
        }
    }

    /** Migrates the old local playlists against that backend, counting completions from zero. */
    private List<LocalPlaylistV2> migrate(String backend, String v1) throws Exception {
        // migrate runs twice in one test, so the counter is zeroed each time; otherwise
        // completions from the first run would carry into the second.
        java.lang.reflect.Field count = PlaylistManager.class.getDeclaredField("loadedCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        // The app builds its request urls from this property, so each run goes to the chosen
        // server.
        System.setProperty("backend.url", backend);
        prefs.edit().putString("local_playlists", v1).commit();
        PlaylistManager.loadPlaylists(context);
        // Returns only once the migration has ended, whether its requests succeeded or failed.
        TestSupport.waitFor(() -> !PlaylistManager.isLoading());
        return PlaylistManager.getLocalPlaylists();
    }

    @Test
    public void historyKeepsTheNewestFifty() {
        // Loads first so a history playlist exists before songs are added.
        PlaylistManager.loadPlaylists(context);
        // Fifty-one adds, one more than the history keeps.
        for (int i = 1; i <= 51; i++)
            PlaylistManager.addToHistory(context, LibraryFragmentTest.song("id" + i, "Song " + i));
        List<YoutubeSong> history = PlaylistManager.getHistoryPlaylist().getVideos();
        assertEquals(50, history.size());
        // Newest first: Song 51 is at index 0 and Song 2 at index 49, so Song 1, the oldest, was
        // dropped.
        assertEquals("Song 51", history.get(0).getTitle());
        assertEquals("Song 2", history.get(49).getTitle());

        // Saved: the next start reads the same fifty.
        PlaylistManager.loadPlaylists(context);
        assertEquals(50, PlaylistManager.getHistoryPlaylist().getVideos().size());
        assertEquals("Song 51", PlaylistManager.getHistoryPlaylist().getVideos().get(0).getTitle());
    }
}
