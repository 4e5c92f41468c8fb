package com.brabefen;

import com.brabefen.cache.ChannelSongsCache;

import java.util.List;

/**
 * Writes the list to artist_top_videos/<channelId>, which ArtistTopVideosCacheTask reads.
 */
class PopularChannelVideosCacheWrite implements FirebaseAuthHelper.SignInCallback {

    final PopularChannelVideosResponse response;
    final List songs;

    PopularChannelVideosCacheWrite(final PopularChannelVideosResponse response, final List songs){
        this.response = response;
        this.songs = songs;
    }

    @Override
    public void onComplete(){
        com.google.firebase.firestore.n.f().b("artist_top_videos/" + response.fetcher.channelId)
                .a(new ChannelSongsCache(response.fetcher.channelId, songs));
    }

}
