package com.brabefen;

/**
 * The document id is the channel id. This is the same path PopularChannelVideosCacheWrite writes
 * to.
 */
final class ArtistTopVideosCacheTask implements FirebaseAuthHelper.SignInCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String channelId;
    final int id;

    ArtistTopVideosCacheTask(final String channelId, final YoutubeAdapter.ResultCallback callback,
                             final int id){
        this.channelId = channelId;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onComplete(){
        com.google.firebase.firestore.n.f()
                .b("artist_top_videos/" + channelId)
                .b()
                .a(new ArtistTopVideosListener(this));
    }

}
