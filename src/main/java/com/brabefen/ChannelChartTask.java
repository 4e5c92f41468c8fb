/*
 * Carries the player activity and a channel through the chart update. Once sign-in completes, it
 * starts country detection and hands itself to a UserIdCallback.
 */
package com.brabefen;

class ChannelChartTask implements FirebaseAuthHelper.SignInCallback {
    final PlayerActivity activity;
    final YoutubeChannelV2 channel;

    ChannelChartTask(PlayerActivity activity, YoutubeChannelV2 channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void onComplete() {
        CountryDetector.detectCountry(activity.getApplicationContext(), new UserIdCallback(this));
    }
}
