/*
 * Decides once, at init, whether the player runs as an activity on devices that can use
 * picture-in-picture or as a foreground service, and sends every play request to that target. init
 * must run before the other methods, because pipSupported stays false until then and requests
 * would go to the service. Two small display helpers convert dp to pixels and test for a large
 * screen.
 */
package com.brabefen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import java.io.Serializable;

public class PlayerLauncher {
    private static boolean pipSupported;

    static void init(Context context) {
        // True on API 26 and later when the device reports the picture-in-picture feature, and on
        // API 29 and later regardless of that feature.
        pipSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    static boolean isPipSupported() {
        return pipSupported;
    }

    static boolean isPlayerNotRunning() {
        if (isPipSupported()) {
            // On the activity path, "not running" means the activity is not currently visible.
            return !PlayerActivity.isVisible();
        }
        return !PlayerService.isRunning();
    }

    /**
     * song is Serializable, so a whole list can be passed, as "play_now_playlist" does. A player
     * activity that is already visible is not started again; the intent goes through
     * LocalBroadcastManager instead.
     */
    static void launchPlayer(Context context, String action, Serializable song) {
        if (isPipSupported()) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.setAction(action);
            intent.putExtra("youtube_song", song);
            if (!PlayerActivity.isVisible()) {
                ContextCompat.startActivity(
                        context,
                        intent,
                        ActivityOptionsCompat.makeCustomAnimation(
                                context,
                                R.anim.bottom_in, R.anim.hold).toBundle()
                );
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(context, PlayerService.class);
            intent.setAction(action);
            intent.putExtra("youtube_song", song);
            // The service path always issues a foreground-service start, even when the service is
            // already running, so each action reaches it as a new start command.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Multiplies by the density and truncates toward zero: 10 dp at density 2.625 gives 26.25,
        // returned as 26.
        return (int)((dp * displayMetrics.density));
    }

    static boolean isTablet(Configuration configuration) {
        boolean xlarge = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Large and xlarge screen size classes both count as tablets, while small and normal do
        // not.
        return (xlarge || large);
    }
}
