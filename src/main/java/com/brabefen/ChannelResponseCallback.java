/*
 * Turns the reply to a channel request into a YoutubeChannelV2 and passes it, with the next-page
 * token, to the caller's ResultCallback. ChannelTokenHandler enqueues the request and supplies the
 * fields read back here. A 401 on a first attempt restarts the request through
 * YoutubeApi.fetchChannel with a fresh token, and every other failure reports null results.
 */
package com.brabefen;

import com.brabefen.info.ChannelInfo;
import com.crashlytics.android.Crashlytics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

class ChannelResponseCallback implements Callback {

    final ChannelTokenHandler handler;

    ChannelResponseCallback(ChannelTokenHandler handler) {
        this.handler = handler;
    }

    /**
     * Transport failures are not retried; the caller gets null results with its request id.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        handler.callback.onResult(null, null, handler.requestId);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                // body.string() reads the whole body, so the response is closed only after
                // parsing; toSongs may drop some relatedItems from the videos.
                ChannelInfo info = YoutubeApi.gson.fromJson(body.string(), ChannelInfo.class);
                response.close();
                YoutubeChannelV2 channel = new YoutubeChannelV2();
                channel.setId(info.id);
                channel.setUrl(info.url);
                channel.setTitle(info.name);
                channel.setAvatarUrl(info.avatarUrl);
                channel.setBannerUrl(info.bannerUrl);
                channel.setVideos(YoutubeApi.toSongs(info.relatedItems));
                handler.callback.onResult(channel, info.nextPageUrl, handler.requestId);
            } else {
                response.close();
                // On 401, retry once with a freshly fetched token.
                if (response.code() == 401 && !handler.retry) {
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
                // Reached for non-401 codes and for a 401 on the retried request, where retry is
                // true; the catch below logs it to Crashlytics and reports null results.
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            handler.callback.onResult(null, null, handler.requestId);
        }
    }
}
