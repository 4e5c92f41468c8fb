/*
 * Turns the listChannels HTTP reply into YoutubeChannel objects and returns them through the
 * fetcher's callback with a null page token. A 401 on the first attempt restarts the whole lookup
 * through YoutubeAdapter with retried true. Any other bad status, a missing body or a parse error
 * is logged and reported as null results. On success, a single-channel result is also written to
 * the cache after sign-in, and the callback is called without waiting for that write.
 */
package com.brabefen;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;

class ChannelsInfoResponse implements Callback {

    final ChannelsInfoFetcher fetcher;

    ChannelsInfoResponse(final ChannelsInfoFetcher fetcher){
        this.fetcher = fetcher;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        fetcher.callback.onResult(null, null, fetcher.id);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {

            ResponseBody body = response.body();

            if (!response.isSuccessful() || body == null) {
                // The response is closed before branching, so neither the retry nor the exception
                // path leaves it open. code() stays readable after close.
                response.close();
                if (response.code() == 401 && !fetcher.retried) {
                    YoutubeAdapter.getChannelsInfoYoutube(fetcher.channelId,
                            fetcher.callback, fetcher.id, true);
                    // Returning here matters: the retried lookup now reports to the callback, and
                    // falling through would also throw and report a null result.
                    return;
                }
                throw new IOException("Unexpected code " + response.code());
            }

            ChannelListResponse results = GsonFactory.getDefaultInstance()
                    .createJsonParser(body.string())
                    .parseAndClose(ChannelListResponse.class);
            response.close();

            ArrayList<YoutubeChannel> channels = new ArrayList<>();
            // Channels keep the order of getItems(). Each item must carry a snippet and
            // contentDetails with related playlists, since these are read directly.
            for (Channel channel : results.getItems()){
                YoutubeChannel channelObj = new YoutubeChannel();
                channelObj.setId(channel.getId());
                channelObj.setTitle(channel.getSnippet().getTitle());

                if (channel.getSnippet().getThumbnails() != null){
                    if (channel.getSnippet().getThumbnails().getMedium() != null){
                        channelObj.setThumbnail(channel.getSnippet().getThumbnails().getMedium().getUrl());
                    }

                    // thumbnailHigh prefers getHigh() and falls back to getDefault().
                    if (channel.getSnippet().getThumbnails().getHigh() != null){
                        channelObj.setThumbnailHigh(channel.getSnippet().getThumbnails().getHigh().getUrl());
                    }
                    else if (channel.getSnippet().getThumbnails().getDefault() != null){
                        channelObj.setThumbnailHigh(channel.getSnippet().getThumbnails().getDefault().getUrl());
                    }
                }

                // The uploads playlist id is copied onto each channel object.
                channelObj.setUploadsPlaylist(channel.getContentDetails().getRelatedPlaylists().getUploads());
                channels.add(channelObj);
            }

            // Only single-channel lookups are cached
            if (channels.size() == 1) {
                FirebaseAuthHelper.signIn(new ChannelInfoCacheWrite(this, channels));
            }

            // The callback receives the full list whatever its size, including lists that were not
            // cached because they held zero or several channels.
            fetcher.callback.onResult(channels, null, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
