/*
 * Converts the searchPlaylists reply into YoutubePlaylist objects, caches them after sign-in and
 * returns them with a null page token. A 401 on the first attempt restarts the search through
 * YoutubeAdapter with retried true and returns without reporting. Any other bad status, missing
 * body or parse failure is logged and reported as null results with the caller's id. The cache
 * write is started before the callback and is not awaited.
 */
package com.brabefen;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistListResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;

class SearchPlaylistsResponse implements Callback {

    final SearchPlaylistsFetcher fetcher;

    SearchPlaylistsResponse(final SearchPlaylistsFetcher fetcher){
        this.fetcher = fetcher;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport failures are not retried; the caller simply receives null.
        e.printStackTrace();
        fetcher.callback.onResult(null, null, fetcher.id);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {

            ResponseBody body = response.body();

            if (!response.isSuccessful() || body == null) {
                // Closing first means both the retry and the exception path leave the response
                // closed; code() can still be read after close.
                response.close();
                if (response.code() == 401 && !fetcher.retried) {
                    YoutubeAdapter.searchPlaylistsYoutube(fetcher.query,
                            fetcher.callback, fetcher.id, true);
                    // Returning keeps the caller from seeing a null result before the restarted
                    // search reports.
                    return;
                }
                throw new IOException("Unexpected code " + response.code());
            }

            PlaylistListResponse results = GsonFactory.getDefaultInstance()
                    .createJsonParser(body.string())
                    .parseAndClose(PlaylistListResponse.class);
            response.close();

            ArrayList<YoutubePlaylist> playlists = new ArrayList<>();
            for (Playlist item : results.getItems()){
                YoutubePlaylist playlist = new YoutubePlaylist();

                // Entries whose getId() is null are skipped, so the list can be shorter than the
                // response.
                if (item.getId() == null){
                    continue;
                }

                playlist.setPlaylistId(item.getId());
                playlist.setTitle(item.getSnippet().getTitle());
                // Each kept item must have a snippet and contentDetails with an item count, since
                // these are read directly; the Long count is narrowed to int.
                playlist.setItemCount(item.getContentDetails().getItemCount().intValue());
                if (item.getSnippet().getThumbnails() != null){
                    if (item.getSnippet().getThumbnails().getMedium() != null){
                        playlist.setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
                    }
                    // thumbnailHigh prefers getHigh() and falls back to getDefault().
                    if (item.getSnippet().getThumbnails().getHigh() != null){
                        playlist.setThumbnailHigh(item.getSnippet().getThumbnails().getHigh().getUrl());
                    }
                    else if (item.getSnippet().getThumbnails().getDefault() != null){
                        playlist.setThumbnailHigh(item.getSnippet().getThumbnails().getDefault().getUrl());
                    }
                }
                playlists.add(playlist);
            }

            // The list is cached without any size check, so an empty result is stored too. The
            // lowercased query is added as the key by the write itself.
            FirebaseAuthHelper.signIn(new SearchPlaylistsCacheWrite(this, playlists));

            fetcher.callback.onResult(playlists, null, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
