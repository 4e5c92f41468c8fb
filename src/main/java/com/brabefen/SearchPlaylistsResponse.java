package com.brabefen;

import b.c.b.b.a.a.g0;

import e.d0;
import e.e0;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Converts the playlist search response to YoutubePlaylist objects, caches the list and reports
 * it. A 401 triggers one retry.
 */
class SearchPlaylistsResponse implements e.g {

    final SearchPlaylistsFetcher fetcher;

    SearchPlaylistsResponse(final SearchPlaylistsFetcher fetcher){
        this.fetcher = fetcher;
    }

    @Override
    public void a(e.f_2 call, IOException e) {
        e.printStackTrace();
        fetcher.callback.onResult(null, null, fetcher.id);
    }

    @Override
    public void a(e.f_2 call, d0 response) {
        try {

            e0 body = response.a();

            if (!response.r() || body == null) {
                // Retry once with a fresh token. A second 401 falls through to the IOException.
                if (response.n() == 401 && !fetcher.retried) {
                    YoutubeAdapter.searchPlaylistsYoutube(fetcher.query,
                            fetcher.callback, fetcher.id, true);
                    return;
                }
                throw new IOException("Unexpected code " + response.n());
            }

            g0 results = b.c.b.a.a.i.a_2.a()
                    .a(body.n())
                    .a(g0.class);
            response.close();

            ArrayList<YoutubePlaylist> playlists = new ArrayList<>();
            for (b.c.b.b.a.a.e0 item : results.a()){
                YoutubePlaylist playlist = new YoutubePlaylist();

                // Entries whose b() is null are skipped, so the list can be shorter than the
                // response.
                if (item.b() == null){
                    continue;
                }

                playlist.setPlaylistId(item.b());
                playlist.setTitle(item.c().b());
                playlist.setItemCount(item.a().a().intValue());
                playlist.setThumbnail(item.c().a().b().a());
                // thumbnailHigh prefers c() and falls back to a().
                if (item.c().a().c() != null){
                    playlist.setThumbnailHigh(item.c().a().c().a());
                }
                else if (item.c().a().a() != null){
                    playlist.setThumbnailHigh(item.c().a().a().a());
                }
                playlists.add(playlist);
            }

            // The cache write is not awaited. An empty list is cached too.
            FirebaseAuthHelper.signIn(new SearchPlaylistsCacheWrite(this, playlists));

            fetcher.callback.onResult(playlists, null, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            com.crashlytics.android.a_2.a(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
