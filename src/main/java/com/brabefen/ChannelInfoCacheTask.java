package com.brabefen;

/**
 * After sign-in, reads artist_info/<channelId> and passes the snapshot to ChannelInfoListener.
 */
final class ChannelInfoCacheTask implements FirebaseAuthHelper.SignInCallback {

    final String channelId;
    final YoutubeAdapter.ResultCallback callback;

    ChannelInfoCacheTask(final String channelId, final YoutubeAdapter.ResultCallback callback){
        this.channelId = channelId;
        this.callback = callback;
    }

    @Override
    public void onComplete(){
        com.google.firebase.firestore.n.f()
                .b("artist_info/" + channelId)
                .b()
                .a(new ChannelInfoListener(this));
    }

}
