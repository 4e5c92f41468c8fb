package com.brabefen;

import com.brabefen.info.ChannelInfo;

import e.d0;
import e.e0;

import java.io.IOException;

/**
 * Turns a channel response into a single YoutubeChannelV2 rather than a list. Its videos go
 * through the same filtering as other song lists.
 */
class ChannelResponseCallback implements e.g {

    final ChannelTokenHandler handler;

    ChannelResponseCallback(ChannelTokenHandler handler) {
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
                ChannelInfo info = YoutubeApi.gson.fromJson(body.n(), ChannelInfo.class);
                response.close();
                YoutubeChannelV2 channel = new YoutubeChannelV2();
                channel.setId(info.id);
                channel.setUrl(info.url);
                channel.setTitle(info.name);
                channel.setAvatarUrl(info.avatarUrl);
                channel.setBannerUrl(info.bannerUrl);
                channel.setVideos(YoutubeApi.toSongs(info.relatedItems));
                // nextPageUrl becomes the page token for the channel's next page of videos.
                handler.callback.onResult(channel, info.nextPageUrl, handler.requestId);
            } else {
                response.close();
                // On 401, retry once with a freshly fetched token.
                if (response.n() == 401 && !handler.retry) {
                    // fetchChannel takes url before chart, while the handler stores them the other
                    // way round.
                    YoutubeApi.fetchChannel(
                            handler.url,
                            handler.chart,
                            handler.nextPage,
                            handler.callback,
                            handler.requestId,
                            true
                    );
                    return;
                }
                // Caught below, so a second rejection or any other error code reports a null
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
