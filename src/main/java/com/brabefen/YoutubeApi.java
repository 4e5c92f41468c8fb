/*
 * Starts each backend request: every public method asks FirebaseAuthHelper for a token and gives
 * it a token handler that builds and sends the request, whose response callback converts the JSON
 * with the shared Gson and the toSongs or toPlaylists filters. providedFreshToken is both passed
 * to getToken and stored as the handler's retry flag. Example: a call with false that gets a 401
 * calls the same method again with true, and a second 401 reports null results.
 */
package com.brabefen;

import com.brabefen.info.StreamInfoItem;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry points for the endpoint list, search, playlist and channel requests. Each gets a token
 * through FirebaseAuthHelper and hands the rest to a token handler.
 */
class YoutubeApi {

    /**
     * One client and one Gson are shared by all handlers and response callbacks; every request
     * passes through the BackendAddress interceptor.
     */
    static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new BackendAddress()).build();
    static final Gson gson = new Gson();

    interface ResultCallback {

        /**
         * results is a YoutubeChannelV2, a list of songs or playlists, or null on failure;
         * nextPageToken is the reply's nextPageUrl, and requestId comes back unchanged so a caller
         * can match replies to requests.
         */
        void onResult(Object results, String nextPageToken, int requestId);
    }

    /**
     * Keeps input order, skipping items without a URL and those whose uploader name ends with -
     * Topic; an empty list gives an empty list.
     */
    static List<YoutubePlaylist> toPlaylists(List<StreamInfoItem> items) {
        List<YoutubePlaylist> playlists = new ArrayList<>();
        for (StreamInfoItem info : items) {
            YoutubePlaylist playlist = new YoutubePlaylist();
            if (info.url == null) continue;
            if (info.uploaderName != null && info.uploaderName.endsWith("- Topic")) {
                continue;
            }
            playlist.setPlaylistId(info.url);
            playlist.setTitle(info.name);
            playlist.setDescription(info.description);
            playlist.setItemCount(info.streamCount.intValue());
            playlist.setThumbnail(info.thumbnailUrl);
            playlists.add(playlist);
        }
        return playlists;
    }

    /**
     * Same filter as toPlaylists: an item from uploader Artist - Topic, or one with a null URL, is
     * left out.
     */
    static List<YoutubeSong> toSongs(List<StreamInfoItem> items) {
        List<YoutubeSong> songs = new ArrayList<>();
        for (StreamInfoItem info : items) {
            YoutubeSong song = new YoutubeSong();
            if (info.url == null) continue;
            if (info.uploaderName != null && info.uploaderName.endsWith("- Topic")) {
                continue;
            }
            song.setUrl(info.url);
            song.setChannelUrl(info.uploaderUrl);
            song.setChannelTitle(info.uploaderName);
            song.setTitle(info.name);
            song.setThumbnail(info.thumbnailUrl);
            song.setDuration(info.duration);
            song.setViewCount(info.viewCount);
            songs.add(song);
        }
        return songs;
    }

    public static void fetchItems(String path, ResultCallback callback, String nextPageToken, int requestId, boolean providedFreshToken) {
        FirebaseAuthHelper.getToken(providedFreshToken, new ItemsTokenHandler(path, nextPageToken, callback, requestId, providedFreshToken));
    }

    public static void search(String query, String contentFilters, String nextPageToken, ResultCallback callback, int requestId, boolean providedFreshToken) {
        FirebaseAuthHelper.getToken(providedFreshToken, new SearchTokenHandler(query, contentFilters, nextPageToken, callback, requestId, providedFreshToken));
    }

    public static void fetchPlaylist(String url, String nextPageToken, ResultCallback callback, int requestId, boolean providedFreshToken) {
        FirebaseAuthHelper.getToken(providedFreshToken, new PlaylistTokenHandler(url, nextPageToken, callback, requestId, providedFreshToken));
    }

    /**
     * chart and url swap places when passed on, because ChannelTokenHandler takes chart
     * first.
     */
    public static void fetchChannel(String url, String chart, String nextPageToken, ResultCallback callback, int requestId, boolean providedFreshToken) {
        FirebaseAuthHelper.getToken(providedFreshToken, new ChannelTokenHandler(chart, url, nextPageToken, callback, requestId, providedFreshToken));
    }

}
