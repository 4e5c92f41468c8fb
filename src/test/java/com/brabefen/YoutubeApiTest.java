/*
 * Runs YoutubeApi's fetch calls against the backend that TestSupport.backend() prepares before
 * every test, and checks the titles, urls and tokens each callback delivers. Each paged test wraps
 * its call in a Paged lambda for pages(). pages() asks for page 1 with a null token, then feeds
 * the returned token back to get page 2. YoutubeAdapterTest.result turns a callback into an array
 * of items, next-page token and request id.
 */
package com.brabefen;

import com.brabefen.info.StreamInfoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import static com.brabefen.YoutubeAdapterTest.GSON;
import static com.brabefen.YoutubeAdapterTest.result;
import static com.brabefen.YoutubeAdapterTest.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J14: YoutubeApi's search, playlist, channel and item lists through their token handlers, paged, with the 401 retry. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeApiTest {
    static final String KETTLE = "https://www.youtube.com/channel/UCm5Yd2kQ9rT6wB1nH8vL3xZ";

    @Before
    public void setUp() throws IOException {
        TestSupport.backend();
    }

    /** Checks page 1 (with a next-page token and the request id echoed) and page 2, got with that token. */
    interface Paged {
        void start(String pageToken, YoutubeApi.ResultCallback callback);
    }

    /**
     * Returns page 1's array so the caller can check its items further; more says whether page 2
     * must itself hand back a token, and false marks page 2 as the last page.
     */
    static Object[] pages(Paged call, List<String> first, List<String> second, boolean more) {
        // Index 0 holds the converted items, 1 the next-page token and 2 the request id; every
        // caller passes 42, so the check below proves the id reaches the callback unchanged.
        Object[] one = result(cb -> call.start(null, cb::onResult));
        assertEquals(first, titles(one[0]));
        assertEquals(42, one[2]);
        assertNotNull(one[1]);
        Object[] two = result(cb -> call.start((String) one[1], cb::onResult));
        assertEquals(second, titles(two[0]));
        assertEquals(more, two[1] != null);
        return one;
    }

    /** Tracks and playlists searches page by their own tokens; "- Topic" uploads are dropped from both. */
    @Test
    public void searchTracksAndPlaylists() {
        Object[] tracks = pages((t, cb) -> YoutubeApi.search("Light", "videos", t, cb, 42, false),
                asList("Harbour Lights", "Whisk It (Harbour Lights Remix)"), asList("Lantern Light (Live)"), false);
        assertEquals("https://www.youtube.com/watch?v=mR1harbour0", ((YoutubeSong) ((List<?>) tracks[0]).get(0)).getUrl());

        Object[] lists = pages((t, cb) -> YoutubeApi.search("s", "playlists", t, cb, 42, false),
                asList("Summer Drive", "Rainy Afternoon Acoustic", "Dance Floor Hits", "Deep Focus", "Workout Energy"),
                asList("Marlow Reed Essentials", "The Paper Lanterns: Live and Loud", "Fresh in the US", "Rising in the UK"), true);
        YoutubePlaylist summer = (YoutubePlaylist) ((List<?>) lists[0]).get(0);
        assertEquals("https://www.youtube.com/playlist?list=PLsummerDrive2024", summer.getPlaylistId());
        // itemCount is read from Gson's JSON tree of the object, which goes by the serialized
        // field name, not by a getter.
        assertEquals(7, GSON.toJsonTree(summer).getAsJsonObject().get("itemCount").getAsInt());
    }

    @Test
    public void fetchPlaylistPages() {
        pages((t, cb) -> YoutubeApi.fetchPlaylist("https://www.youtube.com/playlist?list=PLsummerDrive2024", t, cb, 42, false),
                asList("Cassette Summer", "Kitchen Beat", "Harbour Lights", "Neon Rain", "Toaster Rave"), asList("The Last Ferry Home"), false);
    }

    /** The channel comes with its newest or its most viewed videos, each paged. */
    @Test
    public void fetchChannelNewestAndTop() {
        // fetchChannel hands back a YoutubeChannelV2, so this callback unwraps its video list for
        // pages(); a null result is passed on as null instead of being dereferenced, so a failed
        // call fails the title check rather than throwing inside the callback.
        pages((t, cb) -> YoutubeApi.fetchChannel(KETTLE, "newest", t,
                        (r, token, id) -> cb.onResult(r == null ? null : ((YoutubeChannelV2) r).getVideos(), token, id), 42, false),
                asList("Whisk It (Harbour Lights Remix)", "Spoon Funk", "Toaster Rave", "Saucepan Groove", "Teapot Bounce"), asList("Kitchen Beat"), false);
        // Only page 1 of the top chart is checked; Kitchen Beat, which comes last on the newest
        // chart, leads here, so the two charts differ in order as well as in paging.
        YoutubeChannelV2 top = (YoutubeChannelV2) result(cb -> YoutubeApi.fetchChannel(KETTLE, "top", null, cb::onResult, 42, false))[0];
        assertEquals("Kettle Drum Club", top.getTitle());
        assertEquals(KETTLE, top.getUrl());
        assertEquals(asList("Kitchen Beat", "Teapot Bounce", "Saucepan Groove", "Toaster Rave", "Spoon Funk"), titles(top.getVideos()));
    }

    @Test
    public void fetchItemsPages() {
        pages((t, cb) -> YoutubeApi.fetchItems("trending", cb, t, 42, false),
                asList("Kitchen Beat", "Neon Rain", "Teapot Bounce", "Cassette Summer", "Midnight Arcade"),
                asList("Saucepan Groove", "Glow Fade", "Toaster Rave", "The Last Ferry Home"), true);
    }

    /** Rule: items without url and items whose uploader ends in "- Topic" are dropped, the rest keep their order. */
    @Test
    public void toSongsAndToPlaylistsDropItems() {
        // The first item has no url and the second has a Topic uploader, so both are dropped; the
        // fourth has a null uploader and is kept, so a missing uploader does not count as a Topic
        // one.
        List<StreamInfoItem> items = asList(item(null, "Band"), item("u1", "Nova - Topic"), item("u2", "Band"), item("u3", null));
        assertEquals(asList("u2", "u3"), titles(YoutubeApi.toSongs(items)));
        assertEquals(asList("u2", "u3"), titles(YoutubeApi.toPlaylists(items)));
    }

    /**
     * name copies url, so the expected lists name the surviving items by the urls given here.
     */
    static StreamInfoItem item(String url, String uploader) {
        StreamInfoItem item = new StreamInfoItem();
        item.url = url;
        item.name = url;
        item.uploaderName = uploader;
        item.streamCount = 1L;
        return item;
    }

    /** Rule: one retry on 401 with a fresh token, no second one. */
    @Test
    public void retryOnceOn401() throws Exception {
        // Every call passes id 1; the playlist call gives a bare id, where fetchPlaylistPages
        // gives a full url.
        YoutubeAdapterTest.retriesOnceOn401(cb -> YoutubeApi.search("Light", "videos", null, cb::onResult, 1, false));
        YoutubeAdapterTest.retriesOnceOn401(cb -> YoutubeApi.fetchPlaylist("PLdeepFocus000001", null, cb::onResult, 1, false));
        YoutubeAdapterTest.retriesOnceOn401(cb -> YoutubeApi.fetchChannel(KETTLE, "top", null, cb::onResult, 1, false));
        YoutubeAdapterTest.retriesOnceOn401(cb -> YoutubeApi.fetchItems("latest", cb::onResult, null, 1, false));
    }
}
