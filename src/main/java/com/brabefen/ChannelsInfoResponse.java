package com.brabefen;

import e.d0;
import e.e0;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Converts the listChannels response into YoutubeChannel objects and caches single-channel
 * results.
 */
class ChannelsInfoResponse implements e.g {

    final ChannelsInfoFetcher fetcher;

    ChannelsInfoResponse(final ChannelsInfoFetcher fetcher){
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
                if (response.n() == 401 && !fetcher.retried) {
                    YoutubeAdapter.getChannelsInfoYoutube(fetcher.channelId,
                            fetcher.callback, fetcher.id, true);
                    return;
                }
                throw new IOException("Unexpected code " + response.n());
            }

            b.c.b.b.a.a.i results = b.c.b.a.a.i.a_2.a()
                    .a(body.n())
                    .a(b.c.b.b.a.a.i.class);
            response.close();

            // Channels keep the order of the response. An empty response yields an empty list,
            // which is still reported as success.
            ArrayList<YoutubeChannel> channels = new ArrayList<>();
            for (b.c.b.b.a.a.b_2 channel : results.a()){
                YoutubeChannel channelObj = new YoutubeChannel();
                channelObj.setId(channel.b());
                channelObj.setTitle(channel.c().b());

                if (channel.c().a() != null){
                    if (channel.c().a().b() != null){
                        channelObj.setThumbnail(channel.c().a().b().a());
                    }

                    // thumbnailHigh prefers c() and falls back to a().
                    if (channel.c().a().c() != null){
                        channelObj.setThumbnailHigh(channel.c().a().c().a());
                    }
                    else if (channel.c().a().a() != null){
                        channelObj.setThumbnailHigh(channel.c().a().a().a());
                    }
                }

                channelObj.setUploadsPlaylist(channel.a().a().a());
                channels.add(channelObj);
            }

            // Only single-channel lookups are cached
            if (channels.size() == 1) {
                // ChannelInfoCacheWrite names the document after get(0), so this size check also
                // guarantees that element exists.
                FirebaseAuthHelper.signIn(new ChannelInfoCacheWrite(this, channels));
            }

            fetcher.callback.onResult(channels, null, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            com.crashlytics.android.a_2.a(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
