package com.brabefen;

import com.brabefen.info.SearchInfo;

import e.d0;
import e.e0;

import java.io.IOException;
import java.util.List;

/**
 * Turns a search response into results for the caller. Failures end in onResult with null results.
 */
class SearchResponseCallback implements e.g {

    final SearchTokenHandler handler;

    SearchResponseCallback(SearchTokenHandler handler) {
        this.handler = handler;
    }

    @Override
    public void a(e.f_2 call, IOException e) {
        e.printStackTrace();
        handler.callback.onResult(null, null, handler.requestId);
    }

    @Override
    public void a(e.f_2 call, d0 response) {
        try {
            e0 body = response.a();
            if (response.r() && body != null) {
                SearchInfo info = YoutubeApi.gson.fromJson(body.n(), SearchInfo.class);
                response.close();
                // The filter chooses the result type: "videos" gives List<YoutubeSong> and
                // "playlists" gives List<YoutubePlaylist>. contentFilters must be non-null here.
                if (handler.contentFilters.equals("videos")) {
                    List<YoutubeSong> results = YoutubeApi.toSongs(info.relatedItems);
                    // nextPageUrl is handed back as the page token the caller passes to the next
                    // search.
                    handler.callback.onResult(results, info.nextPageUrl, handler.requestId);
                } else if (handler.contentFilters.equals("playlists")) {
                    List<YoutubePlaylist> results = YoutubeApi.toPlaylists(info.relatedItems);
                    handler.callback.onResult(results, info.nextPageUrl, handler.requestId);
                }
            } else {
                response.close();
                // On 401, retry once with a freshly fetched token.
                if (response.n() == 401 && !handler.retry) {
                    // Same query, filters and page, with retry set to true.
                    YoutubeApi.search(
                            handler.query,
                            handler.contentFilters,
                            handler.nextPage,
                            handler.callback,
                            handler.requestId,
                            true
                    );
                    return;
                }
                // Caught below, so a second rejection or any other error code ends as a null
                // result with the requestId.
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
            handler.callback.onResult(null, null, handler.requestId);
        }
    }
}
