package com.brabefen;

import e.b0;

/**
 * Builds the listChannels request. ChannelsInfoResponse reads channelId, id and retried from this
 * object.
 */
final class ChannelsInfoFetcher implements FirebaseAuthHelper.TokenCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String channelId;
    final int id;
    final boolean retried;

    ChannelsInfoFetcher(final String channelId, final YoutubeAdapter.ResultCallback callback,
                        final int id, final boolean retried){
        this.channelId = channelId;
        this.callback = callback;
        this.id = id;
        this.retried = retried;
    }

    @Override
    public void onSuccess(String token) {

        e.v.a_2 urlBuilder = new e.v.a_2();
        urlBuilder.f("https");
        urlBuilder.d("music-api.example");
        urlBuilder.a("ytapi");
        urlBuilder.a("method", "listChannels");
        urlBuilder.a("channelId", this.channelId);
        // The token is sent as a query parameter.
        urlBuilder.a("token", token);

        e.v url = urlBuilder.a();

        b0.a_2 builder = new b0.a_2();
        builder.a(url);

        b0 request = builder.a();

        YoutubeAdapter.CLIENT.a(request).a(new ChannelsInfoResponse(this));
    }

    @Override
    public void onFailure() {
        // Token failure reports null with the caller's id.
        callback.onResult(null, null, id);
    }

}
