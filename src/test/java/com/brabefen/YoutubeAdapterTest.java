/*
 * Exercises YoutubeAdapter's cached calls against the local backend and the Firestore cache. Each
 * Row pairs a way to seed or remove a cache entry with a call and the titles the backend gives.
 * The tests seed, call, then repeat the call against a server that refuses everything, which shows
 * the answer came from the cache. Redirection works by swapping the backend.url system property
 * around a step and restoring it in finally blocks. A MockWebServer forwards to the real backend
 * and edits or refuses answers for the thumbnail and 401 cases.
 */
package com.brabefen;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J13: YoutubeAdapter's backend calls with the cloud cache, their cache windows, cleanup, country mapping and 401 retry. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeAdapterTest {
    /**
     * These ids serve as request parameters and as cache document keys alike.
     */
    static final String MARLOW = "UCqA7mX2fLk9pR4tV8wZ1bNc", SOFIA = "UCz8Lr1vG4mJ7aP0oE3iS6hD", FOCUS = "PLdeepFocus000001";
    static final List<String> FOCUS_SONGS = asList("Nocturne for a Quiet City", "Glass Garden", "Rain Waltz", "Letters Never Sent");
    /**
     * Featured categories are sections without titles, so titles() reports their ids, and these
     * are the ids every country's result shares.
     */
    static final List<String> MUSIC_SECTIONS = asList("UC2pmfLm7iq6Ov1UwYrWYkZA.aqsRo9JYx5M", "UC2pmfLm7iq6Ov1UwYrWYkZA.ebKlgRwnpFY",
            "UC2pmfLm7iq6Ov1UwYrWYkZA.XgM4c0oGu94", "UC2pmfLm7iq6Ov1UwYrWYkZA.Zx4DA4xg9IM");
    static final Gson GSON = new Gson();
    /**
     * One client serves all forwarding, whichever test's mock server is calling it.
     */
    static final OkHttpClient FORWARD = new OkHttpClient();

    /**
     * Wraps one YoutubeAdapter call with its arguments fixed, so the same call can be repeated
     * against different backends.
     */
    interface Call {
        void start(YoutubeAdapter.ResultCallback callback);
    }

    /** One cached call: how to seed its cache entry (null time: remove it), its window, and the backend's answer. */
    static class Row {
        /**
         * field is a Calendar field and amount how far back the cache window reaches from now. For
         * example, DATE with -30 is thirty days and HOUR_OF_DAY with -12 is twelve hours.
         */
        final int field, amount;
        final Consumer<Date> seed;
        final Call call;
        /**
         * The titles, or section ids, the backend answers with, in order.
         */
        final List<String> fetched;

        Row(int field, int amount, Consumer<Date> seed, Call call, String... fetched) {
            this.field = field;
            this.amount = amount;
            this.seed = seed;
            this.call = call;
            this.fetched = asList(fetched);
        }
    }

    /**
     * Has no queued responses and serves every request an immediate failure. Its request count is
     * never reset within a test, so any request that ever reached it fails every later
     * viaDeadBackend check.
     */
    final MockWebServer dead = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        TestSupport.backend();
        QueueDispatcher failFast = new QueueDispatcher();
        // With fail-fast on, an empty queue answers at once instead of blocking the caller until a
        // response is enqueued.
        failFast.setFailFast(true);
        dead.setDispatcher(failFast);
        dead.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws IOException {
        dead.shutdown();
        // Restores the backend address after any test that left the property pointing at a mock
        // server.
        TestSupport.backend();
    }

    /**
     * Seeded search keys are lowercase while the calls use mixed case, so the rows also check that
     * queries are lowercased before the cache lookup. Only first-page entries, with a null
     * pageToken, are seeded.
     */
    static List<Row> rows() {
        return asList(
                new Row(Calendar.DATE, -30, t -> seedDoc("artist_info/" + MARLOW, t), cb -> YoutubeAdapter.getChannelInfo(MARLOW, cb), "Marlow Reed"),
                new Row(Calendar.DATE, -30, t -> seedDoc("artist_top_videos/" + SOFIA, t), cb -> YoutubeAdapter.getChannelPopularVideos(SOFIA, cb, 7),
                        "Nocturne for a Quiet City", "Blue Hour", "Rain Waltz", "Glass Garden", "Letters Never Sent"),
                new Row(Calendar.DATE, -30, t -> seedAdd("search_videos_data", t, "query", "our ligh", "pageToken", null),
                        cb -> YoutubeAdapter.searchVideos("our Ligh", null, cb, 3), "Harbour Lights", "Whisk It (Harbour Lights Remix)"),
                new Row(Calendar.DATE, -30, t -> seedAdd("search_playlists_data", t, "query", "rainy"),
                        cb -> YoutubeAdapter.searchPlaylists("Rainy", cb, 4), "Rainy Afternoon Acoustic"),
                new Row(Calendar.HOUR_OF_DAY, -24, t -> seedAdd("top_playlists", t, "playlistId", FOCUS, "pageToken", null),
                        cb -> YoutubeAdapter.getPlaylistItems(FOCUS, cb, null, true, true, 5), FOCUS_SONGS.toArray(new String[0])),
                new Row(Calendar.HOUR_OF_DAY, -24, t -> seedDoc("playlist_categories/IT", t),
                        cb -> YoutubeAdapter.getFeaturedPlaylistCategories(cb, "IT"), MUSIC_SECTIONS.toArray(new String[0])),
                new Row(Calendar.HOUR_OF_DAY, -12, t -> seedAdd("latest_music_chart", t, "regionCode", "FR", "pageToken", null),
                        cb -> YoutubeAdapter.getLatestMusicChart("FR", cb, null, 9),
                        "Kitchen Beat", "Neon Rain", "Midnight Arcade", "Saucepan Groove", "The Last Ferry Home"));
    }

    /** J13: with no cache entry each call answers from the backend and writes it back; the next call reads it, backend unreachable. */
    @Test
    public void callsFetchWriteBackAndServeTheCache() {
        for (Row row : rows()) {
            // A null time removes the entry, so the first call must go to the backend.
            row.seed.accept(null);
            Object[] first = result(row.call);
            assertEquals(row.fetched, titles(first[0]));
            Object[] second = viaDeadBackend(row.call);
            assertEquals(row.fetched, titles(second[0]));
            // Element 1 is the page token handed to the callback, and it must survive the round
            // trip through the cache.
            assertEquals(first[1], second[1]);
        }
    }

    /** Rule: entries just inside the 30-day / 24-hour / 12-hour window are served, just outside the backend is asked. */
    @Test
    public void cacheWindows() {
        for (Row row : rows()) {
            for (int side : new int[]{1, -1}) {
                Calendar at = Calendar.getInstance();
                at.add(row.field, row.amount);
                // One minute either side of the window edge. For DATE -30, side 1 gives an entry
                // 30 days less a minute old, which is served as "cached", and side -1 gives 30
                // days plus a minute, which makes the call fetch from the backend.
                at.add(Calendar.MINUTE, side);
                row.seed.accept(at.getTime());
                assertEquals(side > 0 ? asList("cached") : row.fetched, titles(result(row.call)[0]));
            }
            // The stale entry gave way to the fresh answer (searches delete it, the rest replace or clean it up).
            assertEquals(row.fetched, titles(viaDeadBackend(row.call)[0]));
        }
    }

    /** Rule: a missed first chart page deletes every entry of that region (any age, any page); a missed later page deletes nothing. */
    @Test
    public void latestChartStaleCleanup() {
        Calendar old = Calendar.getInstance();
        // Thirteen hours is past the chart's twelve-hour window, so this first-page entry is
        // stale.
        old.add(Calendar.HOUR_OF_DAY, -13);
        seedAdd("latest_music_chart", old.getTime(), "regionCode", "DE", "pageToken", null);
        // A fresh later-page entry, written with add so that seedAdd's first-field delete does not
        // remove the other entries for this region.
        add("latest_music_chart", new Date(), "regionCode", "DE", "pageToken", "cGFnZTo1");
        seedAdd("latest_music_chart", old.getTime(), "regionCode", "IT", "pageToken", null);

        assertEquals(asList("Kitchen Beat", "Neon Rain", "Cassette Summer", "Midnight Arcade", "Saucepan Groove"),
                titles(result(cb -> YoutubeAdapter.getLatestMusicChart("DE", cb, null, 0))[0]));
        List<DocumentSnapshot> de = docs("latest_music_chart", "regionCode", "DE");
        // Both DE entries, the stale first page and the fresh later page, were deleted, and only
        // the newly written first page remains.
        assertEquals(1, de.size());
        assertEquals("Kitchen Beat", titles(de.get(0).toObject(com.brabefen.cache.RegionSongsCache.class).getResponse()).get(0));

        assertEquals(asList("Rain Waltz", "Letters Never Sent"),
                titles(result(cb -> YoutubeAdapter.getLatestMusicChart("IT", cb, "cGFnZTo1", 0))[0]));
        // Fetching a later page leaves the stale first-page entry in place and adds the new page's
        // entry, so two remain.
        assertEquals(2, docs("latest_music_chart", "regionCode", "IT").size());
    }

    /** Rule: a failed cleanup query deletes nothing and throws nothing. */
    @Test
    public void cleanupsSkipAFailedQuery() {
        // Tasks.forException gives a task that is already complete and failed.
        Task<com.google.firebase.firestore.QuerySnapshot> failed = Tasks.forException(new IllegalStateException("UNAVAILABLE"));
        // null is passed to the constructors, so the test passes only if onComplete returns on
        // failure without touching it or throwing.
        new PlaylistItemsCleanup(null).onComplete(failed);
        new LatestMusicChartCleanup(null).onComplete(failed);
    }

    /** Rule: a later search page is asked for with its token and cached apart from the first page. */
    @Test
    public void searchPagesAreAskedAndCachedByToken() {
        // With a null time this only deletes. Because it matches on the query alone, it clears
        // every cached page for that query.
        seedAdd("search_videos_data", null, "query", "kettle");
        assertEquals(asList("Kitchen Beat", "Teapot Bounce", "Saucepan Groove", "Toaster Rave", "Spoon Funk"),
                titles(result(cb -> YoutubeAdapter.searchVideos("Kettle", null, cb, 3))[0]));
        Call second = cb -> YoutubeAdapter.searchVideos("Kettle", "cGFnZTo1", cb, 3);
        // The second page's answer differs from the first page's, which shows the token reached
        // the backend.
        assertEquals(asList("Whisk It (Harbour Lights Remix)"), titles(result(second)[0]));
        // The cached first page does not answer for the token, and the second page was stored
        // under its own entry.
        assertEquals(asList("Whisk It (Harbour Lights Remix)"), titles(viaDeadBackend(second)[0]));
    }

    /** Playlists that come without pictures are kept, in featured categories and playlist searches alike. */
    @Test
    public void playlistsWithoutThumbnails() throws Exception {
        String real = System.getProperty("backend.url");
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The pattern replaces each thumbnails object, including objects nested one level
                // deep, with null before the app sees the body.
                return forward(real, request, body -> body.replaceAll("\"thumbnails\":\\{([^{}]|\\{[^{}]*\\})*\\}", "\"thumbnails\":null"));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getPort());
        try {
            assertEquals(MUSIC_SECTIONS, titles(result(cb -> YoutubeAdapter.getFeaturedPlaylistCategoriesYoutube(cb, "MX", false))[0]));
            assertEquals(asList("Rainy Afternoon Acoustic"), titles(result(cb -> YoutubeAdapter.searchPlaylistsYoutube("Rainy", cb, 4, false))[0]));
        } finally {
            server.shutdown();
            System.setProperty("backend.url", real);
        }
    }

    /** getPlaylistItems with cache off asks the backend despite a fresh entry; shouldCache off writes nothing. */
    @Test
    public void playlistItemsCacheOff() {
        seedAdd("top_playlists", new Date(), "playlistId", FOCUS, "pageToken", null);
        assertEquals(FOCUS_SONGS, titles(result(cb -> YoutubeAdapter.getPlaylistItems(FOCUS, cb, null, false, false, 0))[0]));
        // The seeded entry is still the only one, so the backend answer was not written back.
        assertEquals(1, docs("top_playlists", "playlistId", FOCUS).size());
    }

    /** Related videos (same channel first) and video items come straight from the backend; "- Topic" items are dropped. */
    @Test
    public void relatedVideosAndVideoItems() {
        assertEquals(asList("The Last Ferry Home", "Salt and Wind", "Oak Road (Acoustic)", "Paper Boats", "Kitchen Beat"),
                titles(result(cb -> YoutubeAdapter.searchRelatedVideosYoutube("mR1harbour0", cb, false))[0]));
        assertEquals(asList("Lantern Light (Live)"),
                titles(result(cb -> YoutubeAdapter.getVideoItemsYoutube("nL1auroratp,pL6lanternl", cb, false))[0]));
    }

    /** Rule: listed countries get their own document and country section first; others share global1 without one. */
    @Test
    public void featuredCategoriesCountryMapping() {
        // Clears every document the country mapping might touch, so the exists checks below see
        // only what these calls wrote.
        for (String c : new String[]{"DE", "ES", "MX", "global1"}) seedDoc("playlist_categories/" + c, null);

        Object de = result(cb -> YoutubeAdapter.getFeaturedPlaylistCategories(cb, "DE"))[0];
        // A listed country gets its own section in front of the shared ones.
        List<String> ids = new ArrayList<>(asList("UCPVhZsC2od1xjGhgEc2NEPQ.iJLXf_7B368"));
        ids.addAll(MUSIC_SECTIONS);
        assertEquals(ids, titles(de));
        // The first section is read back through Gson to check its playlist list.
        assertEquals(asList("Neu in Deutschland"), titles(GSON.toJsonTree(de).getAsJsonArray().get(0).getAsJsonObject().get("playlists")));
        assertTrue(exists("playlist_categories/DE"));

        // MX maps to ES internally, but only a listed country's own section names the document.
        assertEquals(MUSIC_SECTIONS, titles(result(cb -> YoutubeAdapter.getFeaturedPlaylistCategories(cb, "MX"))[0]));
        assertTrue(exists("playlist_categories/global1"));
        assertFalse(exists("playlist_categories/ES") || exists("playlist_categories/MX"));
        // AR has no seeded entry, yet it is answered from the shared document written for MX
        // without a request, so unlisted countries share it.
        assertEquals(MUSIC_SECTIONS, titles(viaDeadBackend(cb -> YoutubeAdapter.getFeaturedPlaylistCategories(cb, "AR"))[0]));
    }

    /** Rule: each backend call retries once on 401 with a fresh token, and reports failure after a second 401. */
    @Test
    public void backendCallsRetryOnceOn401() throws Exception {
        for (Call call : Arrays.<Call>asList(
                cb -> YoutubeAdapter.getChannelsInfoYoutube(MARLOW, cb, 1, false),
                cb -> YoutubeAdapter.getChannelPopularVideosYoutube(SOFIA, cb, 1, false),
                cb -> YoutubeAdapter.searchVideosYoutube("our Ligh", null, cb, 1, false),
                cb -> YoutubeAdapter.searchPlaylistsYoutube("Rainy", cb, 1, false),
                cb -> YoutubeAdapter.getPlaylistItemsYoutube(FOCUS, cb, null, false, 1, false),
                cb -> YoutubeAdapter.getFeaturedPlaylistCategoriesYoutube(cb, "MX", false),
                cb -> YoutubeAdapter.getLatestMusicChartYoutube("FR", cb, null, 1, false),
                cb -> YoutubeAdapter.searchRelatedVideosYoutube("mR1harbour0", cb, false),
                cb -> YoutubeAdapter.getVideoItemsYoutube("mR1harbour0", cb, false))) {
            retriesOnceOn401(call);
        }
    }

    // ---- shared with YoutubeApiTest

    static Object[] result(Call call) {
        // The callback may fire on another thread, so the result is handed over through an atomic
        // reference.
        AtomicReference<Object[]> got = new AtomicReference<>();
        // The callback's three arguments are kept in order: results at index 0, page token at 1,
        // id at 2.
        call.start((results, token, id) -> got.set(new Object[]{results, token, id}));
        TestSupport.waitFor(() -> got.get() != null);
        return got.get();
    }

    /** Titles (or ids, for sections) of a result list, in order. */
    static List<String> titles(Object results) {
        List<String> out = new ArrayList<>();
        // The results are serialized to JSON, so any list of objects works whatever its element
        // class, as long as each element has a title or an id.
        for (JsonElement e : GSON.toJsonTree(results).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            out.add((o.has("title") ? o.get("title") : o.get("id")).getAsString());
        }
        return out;
    }

    /**
     * 401 then the real backend: a result, asked twice with two tokens; 401 twice: null, asked exactly twice. The
     * refused answer is closed, so the second request goes over the same connection.
     */
    static void retriesOnceOn401(Call call) throws Exception {
        String real = System.getProperty("backend.url");
        for (int rejections = 1; rejections <= 2; rejections++) {
            AtomicInteger count = new AtomicInteger();
            // A copy of the loop variable is needed because the dispatcher is an anonymous class
            // and can capture only effectively final values.
            int reject = rejections;
            MockWebServer server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // The first reject requests get 401; any later request is forwarded. With
                    // rejections 1 that is 401 then a real answer, and with 2 it is two 401s.
                    if (count.getAndIncrement() < reject) return new MockResponse().setResponseCode(401).setBody("token expired");
                    return forward(real, request, body -> body);
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty("backend.url", "http://127.0.0.1:" + server.getPort());
            try {
                Object[] r = result(call);
                // One rejection must still yield a result; two rejections must yield null.
                assertEquals(rejections == 1, r[0] != null);
                RecordedRequest first = server.takeRequest(), second = server.takeRequest();
                assertNotEquals(first.getRequestUrl().queryParameter("token"), second.getRequestUrl().queryParameter("token"));
                // Sequence numbers count requests per connection, so 1 means the retry reused the
                // first request's connection.
                assertEquals(1, second.getSequenceNumber());
                // After two refusals there must be no third attempt.
                if (rejections == 2) assertEquals(2, server.getRequestCount());
            } finally {
                server.shutdown();
                System.setProperty("backend.url", real);
            }
        }
    }

    /** The request answered by the real backend, its body changed by edit. */
    static MockResponse forward(String real, RecordedRequest request, UnaryOperator<String> edit) {
        // Only the path and query are forwarded, as a GET, and the response headers are not copied
        // back.
        try (Response r = FORWARD.newCall(new Request.Builder().url(real + request.getPath()).build()).execute()) {
            return new MockResponse().setResponseCode(r.code()).setBody(edit.apply(r.body().string()));
        } catch (IOException e) {
            // When the real backend cannot be reached, the mock answers with status 599, an error
            // the call under test has to handle.
            return new MockResponse().setResponseCode(599);
        }
    }

    /** The call answered with the backend unreachable: from the cache, nothing asked. */
    Object[] viaDeadBackend(Call call) {
        String real = System.getProperty("backend.url");
        System.setProperty("backend.url", "http://127.0.0.1:" + dead.getPort());
        try {
            Object[] r = result(call);
            // Zero requests proves the answer came from the cache, and the non-null result shows
            // the cache had one.
            assertEquals(0, dead.getRequestCount());
            assertNotNull(r[0]);
            return r;
        } finally {
            System.setProperty("backend.url", real);
        }
    }

    // ---- the Firestore stand-in

    static Map<String, Object> entry(Date time, Object... fields) {
        // fields are alternating name and value pairs. For example, "query", "kettle" becomes one
        // entry field.
        Map<String, Object> data = new LinkedHashMap<>();
        for (int k = 0; k < fields.length; k += 2) data.put((String) fields[k], fields[k + 1]);
        data.put("createTimestamp", time);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("title", "cached");
        item.put("id", "cached");
        // The single cached item has both title and id set to "cached", so titles() reads "cached"
        // for video, playlist and section results alike.
        data.put("response", asList(item));
        return data;
    }

    static void seedDoc(String path, Date time) {
        if (time == null) FirebaseFirestore.getInstance().document(path).delete();
        else FirebaseFirestore.getInstance().document(path).set(entry(time));
    }

    /** Removes the entries whose first field matches, then adds one (unless time is null). */
    static void seedAdd(String collection, Date time, Object... fields) {
        // Only the first name and value pair is matched, so seeding a first page also removes
        // every other page cached for the same key.
        for (DocumentSnapshot doc : docs(collection, (String) fields[0], fields[1])) doc.getReference().delete();
        if (time != null) add(collection, time, fields);
    }

    static void add(String collection, Date time, Object... fields) {
        FirebaseFirestore.getInstance().collection(collection).add(entry(time, fields));
    }

    static List<DocumentSnapshot> docs(String collection, String field, Object value) {
        // getResult needs the query task to be complete already and throws if it is not, so this
        // relies on the query finishing before get() returns.
        return FirebaseFirestore.getInstance().collection(collection).whereEqualTo(field, value).get().getResult().getDocuments();
    }

    static boolean exists(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult().exists();
    }
}
