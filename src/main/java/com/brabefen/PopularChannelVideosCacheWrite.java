/*
 * After sign-in, replaces the channel's document in artist_top_videos with a ChannelSongsCache of
 * the songs. set() overwrites the document, so each channel keeps one cached entry, which is the
 * document ArtistTopVideosCacheTask reads.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brabefen.cache.ChannelSongsCache;

import java.util.List;

class PopularChannelVideosCacheWrite implements FirebaseAuthHelper.SignInCallback {

    final PopularChannelVideosResponse response;
    final List songs;

    PopularChannelVideosCacheWrite(final PopularChannelVideosResponse response, final List songs){
        this.response = response;
        this.songs = songs;
    }

    @Override
    public void onComplete(){
        FirebaseFirestore.getInstance().document("artist_top_videos/" + response.fetcher.channelId)
                .set(new ChannelSongsCache(response.fetcher.channelId, songs));
    }

}
