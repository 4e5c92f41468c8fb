/*
 * Holds the entry points for every backend request and the shared HTTP client. Most requests come
 * in two forms. A cached form signs in and starts a cache task, whose listener falls back to the
 * network form. A network form obtains an auth token, sends the request and, for most requests,
 * writes results back to the cache. The network form takes a retried flag that is false on first
 * use and true only when a 401 reply restarts it, which limits each request to one retry. Results
 * reach the caller through ResultCallback, and null results signal any failure.
 */
package com.brabefen;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class YoutubeAdapter {

    /**
     * Scheme, host and path used by the two requests built in this class.
     */
    private static final String SCHEME = "https";
    private static final String HOST = "music-api.example";
    private static final String PATH = "ytapi";
    /**
     * Age limit, in days, for the channel info, artist top videos and search caches. Listeners
     * subtract it from now with Calendar.DATE, so an entry stays fresh for 30 days. Featured
     * categories, playlist pages and the chart use their own hour-based windows instead.
     */
    public static final int CACHE_SEARCH_RESULTS_DAYS = 30;

    /**
     * One client is shared by every request, so OkHttp pools connections across them. Every
     * request passes through the BackendAddress interceptor.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(new BackendAddress()).build();

    interface ResultCallback {
        /**
         * results is null on every failure path shown. nextPageToken is non-null only for the
         * paged playlist and chart results. id echoes the caller's value, or 0 for requests that
         * take none.
         */
        void onResult(Object results, String nextPageToken, int id);
    }

    static void getChannelsInfoYoutube(final String channelId, final ResultCallback callback,
                                       final int id, final boolean retried){
        // retried is handed to getToken as well as to the fetcher, which keeps it to decide
        // whether a 401 may be retried.
        FirebaseAuthHelper.getToken(retried, new ChannelsInfoFetcher(channelId, callback,
                id, retried));
    }

    /**
     * Cached form: the lookup runs after sign-in, and a miss or stale entry calls
     * getChannelsInfoYoutube with id 0.
     */
    static void getChannelInfo(final String channelId, final ResultCallback callback){
        FirebaseAuthHelper.signIn(new ChannelInfoCacheTask(channelId, callback));
    }


    /* CHANNEL INFO REQUEST END */

    static void searchVideosYoutube(final String query, final String pageToken,
                                    final ResultCallback callback, final int id,
                                    final boolean retried){
        // The fetcher keeps pageToken both for the request and for the cache write.
        FirebaseAuthHelper.getToken(retried, new SearchVideosFetcher(query, callback, id,
                retried, pageToken));

    }

    /**
     * The cache lookup matches on the lowercased query and the page token.
     */
    static void searchVideos(final String query, final String pageToken, final ResultCallback callback,
                             final int id){
        // The lookup starts only after sign-in. A miss, a failed query or an expired entry falls
        // back to searchVideosYoutube.
        FirebaseAuthHelper.signIn(new SearchVideosCacheTask(query, callback, id, pageToken));
    }

    /* SEARCH REQUEST END */

    static void getChannelPopularVideosYoutube(final String channelId, final ResultCallback callback,
                                               final int id, final boolean retried){
        // On success, the fetched songs are also written to artist_top_videos.
        FirebaseAuthHelper.getToken(retried, new PopularChannelVideosFetcher(channelId, callback,
                id, retried));
    }

    static void getChannelPopularVideos(final String channelId, final ResultCallback callback,
                                        final int id){
        // Cached form, answered from artist_top_videos when the entry is less than
        // CACHE_SEARCH_RESULTS_DAYS old.
        FirebaseAuthHelper.signIn(new ArtistTopVideosCacheTask(channelId, callback, id));
    }

    /* CHANNEL POPULAR VIDEOS REQUEST END */

    static List<YoutubeSong> parseVideosList (List<Video> items){
        // Builds songs in input order, skipping items with a null id, a null snippet or a channel
        // title ending in - Topic. For three items where one comes from a channel titled Artist -
        // Topic, two songs come back. items must not be null, since it is iterated directly.
        List<YoutubeSong> songs = new ArrayList<>();
        for (Video item : items){
            YoutubeSong song = new YoutubeSong();

            if (item.getId() != null){
                // The url is set before the skip check; a skipped song object is simply dropped.
                song.setUrl(item.getId());

                // Skip items without details and auto-generated "- Topic" channels
                if (item.getSnippet() == null || (item.getSnippet().getChannelTitle() != null && item.getSnippet().getChannelTitle().endsWith("- Topic")) ){
                    continue;
                }
                else {
                    // Channel id, channel title and title are copied as they are and may be null.
                    song.setChannelUrl(item.getSnippet().getChannelId());
                    song.setChannelTitle(item.getSnippet().getChannelTitle());
                    song.setTitle(item.getSnippet().getTitle());

                    // thumbnailHigh prefers getHigh() and falls back to getDefault(). Either thumbnail may stay
                    // unset.
                    if (item.getSnippet().getThumbnails() != null){
                        if (item.getSnippet().getThumbnails().getMedium() != null){
                            song.setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
                        }

                        if (item.getSnippet().getThumbnails().getHigh() != null){
                            song.setThumbnailHigh(item.getSnippet().getThumbnails().getHigh().getUrl());
                        }
                        else if (item.getSnippet().getThumbnails().getDefault() != null){
                            song.setThumbnailHigh(item.getSnippet().getThumbnails().getDefault().getUrl());
                        }
                    }

                    songs.add(song);
                }
            }
        }

        return songs;
    }

    /* PLAYLIST SEARCH REQUEST START */

    static void searchPlaylistsYoutube(final String query, final ResultCallback callback,
                                       final int id, final boolean retried){
        // This form always goes to the network; cached results are looked up only by
        // searchPlaylists.
        FirebaseAuthHelper.getToken(retried, new SearchPlaylistsFetcher(query, callback, id,
                retried));
    }

    static void searchPlaylists(final String query, final ResultCallback callback, final int id ){
        // Looks up the lowercased query after sign-in. A miss or an expired entry falls back to
        // searchPlaylistsYoutube.
        FirebaseAuthHelper.signIn(new SearchPlaylistsCacheTask(query, callback, id));
    }

    /* PLAYLIST SEARCH REQUEST END */

    static void getPlaylistItemsYoutube(final String playlistId, final ResultCallback callback,
                                        final String pageToken, final boolean shouldCache,
                                        final int id, final boolean retried){
        // shouldCache travels with the request so PlaylistItemsResponse can decide whether to
        // store the page.
        FirebaseAuthHelper.getToken(retried, new PlaylistItemsFetcher(playlistId, pageToken,
                callback, id, retried, shouldCache));
    }

    static void getPlaylistItems(final String playlistId, final ResultCallback callback,
                                 final String pageToken, final boolean cache,
                                 final boolean shouldCache, final int id){
        // cache chooses whether to try top_playlists first, while shouldCache only controls
        // whether a network result is stored. So cache false with shouldCache true fetches
        // directly and still writes the page.
        if (cache){
            FirebaseAuthHelper.signIn(new PlaylistItemsCacheTask(playlistId, pageToken,
                    callback, shouldCache, id));
        }
        else {
            getPlaylistItemsYoutube(playlistId, callback, pageToken, shouldCache, id,
                    false);
        }
    }

    /* PLAYLIST ITEMS REQUEST END */

    static void getFeaturedPlaylistCategoriesYoutube(final ResultCallback callback,
                                                     final String country, final boolean retried){
        // This request has no fetcher class: the token callback starts an AsyncTask that performs
        // all the blocking requests.
        FirebaseAuthHelper.getToken(retried, new FirebaseAuthHelper.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                // callback is passed twice, once as the result target and once as the target used
                // after a 401 restart.
                new FeaturedCategoriesFetchTask(callback, token, country, retried,
                        callback).execute();
            }

            @Override
            public void onFailure() {
                // A token failure reports null with id 0, the same id this request uses for its
                // results.
                callback.onResult(null,null,0);
            }
        });
    }

    static void getFeaturedPlaylistCategories(ResultCallback callback, String country){
        // Cached form: a document less than 24 hours old is served; otherwise
        // FeaturedCategoriesFetchTask runs.
        FirebaseAuthHelper.signIn(new FeaturedCategoriesCacheTask(country, callback));
    }

    /* PLAYLIST CATEGORIES REQUEST END */

    static void getLatestMusicChartYoutube(final String regionCode, final ResultCallback callback,
                                           final String pageToken, final int id,
                                           final boolean retried){
        // A null pageToken asks for the first chart page.
        FirebaseAuthHelper.getToken(retried, new LatestMusicChartFetcher(regionCode, pageToken,
                callback, id, retried));
    }

    static void getLatestMusicChart(final String regionCode, final ResultCallback callback,
                                    final String pageToken, final int id){
        // Cached form: a page cached in the last 12 hours with a matching region and page token is
        // served. A first-page miss also clears the region's cached pages.
        FirebaseAuthHelper.signIn(new LatestMusicChartCacheTask(regionCode, pageToken, callback,
                id));
    }

    /* LATEST MUSIC CHART REQUEST END */

    static void searchRelatedVideosYoutube(final String videoId, final ResultCallback callback,
                                           final boolean retried){

        // Network only, with no cache: the reply is parsed with parseVideosList and reported with
        // id 0 and no page token.
        FirebaseAuthHelper.getToken(retried, new FirebaseAuthHelper.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme(SCHEME);
                urlBuilder.host(HOST);
                urlBuilder.addPathSegment(PATH);
                urlBuilder.addQueryParameter("method", "searchRelatedVideos");
                urlBuilder.addQueryParameter("videoId", videoId);
                urlBuilder.addQueryParameter("token", token);

                HttpUrl url = urlBuilder.build();

                Request request = new Request.Builder().url(url).build();

                // OkHttp calls these methods on a worker thread, so ResultCallback is called off
                // the main thread.
                CLIENT.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        callback.onResult(null, null, 0);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {

                            ResponseBody body = response.body();

                            if (!response.isSuccessful() || body == null) {
                                // Closed before branching, so both the retry and the exception
                                // path leave nothing open.
                                response.close();
                                // Retry once with a fresh token when unauthorized
                                if (response.code() == 401 && !retried) {
                                    searchRelatedVideosYoutube(videoId, callback, true);
                                    // Returning leaves the reply to the restarted call, so the
                                    // caller is not sent a null result first.
                                    return;
                                }
                                throw new IOException("Unexpected code " + response.code());
                            }

                            VideoListResponse results = GsonFactory.getDefaultInstance()
                                    .createJsonParser(body.string())
                                    .parseAndClose(VideoListResponse.class);
                            response.close();

                            // Items with no id, no snippet or a - Topic channel are dropped here.
                            List<YoutubeSong> songs = parseVideosList(results.getItems());

                            callback.onResult(songs, null, 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                            // Any IOException, including the bad status thrown above, becomes a
                            // null result.
                            callback.onResult(null, null, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                callback.onResult(null,null,0);
            }
        });
    }

    /* RELATED VIDEOS REQUEST END */

    static void getVideoItemsYoutube(final String videoId, final ResultCallback callback,
                                     final boolean retried){
        // Same shape as searchRelatedVideosYoutube but calls listVideos for the given id; no cache
        // is read or written.
        FirebaseAuthHelper.getToken(retried, new FirebaseAuthHelper.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme(SCHEME);
                urlBuilder.host(HOST);
                urlBuilder.addPathSegment(PATH);
                urlBuilder.addQueryParameter("method", "listVideos");
                urlBuilder.addQueryParameter("videoId", videoId);
                urlBuilder.addQueryParameter("token", token);

                HttpUrl url = urlBuilder.build();

                Request request = new Request.Builder().url(url).build();

                CLIENT.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        callback.onResult(null, null, 0);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {

                            ResponseBody body = response.body();

                            if (!response.isSuccessful() || body == null) {
                                response.close();
                                // A 401 on the first attempt restarts the whole call with retried
                                // true. A 401 on the retry falls through to the exception.
                                if (response.code() == 401 && !retried) {
                                    getVideoItemsYoutube(videoId, callback, true);
                                    return;
                                }
                                throw new IOException("Unexpected code " + response.code());
                            }

                            VideoListResponse results = GsonFactory.getDefaultInstance()
                                    .createJsonParser(body.string())
                                    .parseAndClose(VideoListResponse.class);
                            response.close();

                            // A video that parseVideosList skips, such as one from a - Topic
                            // channel, yields an empty list rather than null.
                            List<YoutubeSong> songs = parseVideosList(results.getItems());

                            callback.onResult(songs, null, 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                            callback.onResult(null, null, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // A token failure reports null with id 0.
                callback.onResult(null, null, 0);
            }
        });
    }

    /* VIDEO REQUEST END */
}
