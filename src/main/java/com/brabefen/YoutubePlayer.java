/*
 * Plays videos in a WebView that loads a hosted player page and talks to it both ways: Java calls
 * page functions by running javascript: strings, and the page calls back through the
 * JavaScriptBridge registered as JavaInterface. A single instance is created by initialize and
 * fetched with getInstance. A loadVideo call made before the page reports ready stores the id,
 * which onPlayerReady loads later; a main-frame load error schedules a reload that clears ready
 * until the page reports it again. Player state and duration reported by the page are cached for
 * the getters, and state changes go to the listener.
 */
package com.brabefen;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class YoutubePlayer extends WebView {

    /**
     * volatile because onPlayerReady sets it from the WebView's JavaScript bridge thread while
     * loadVideo and isReady read it on other threads.
     */
    private volatile boolean ready = false;
    /**
     * playerState stays -1 until the page first reports a state; videoDuration stays 0 until a
     * time update arrives while a listener is set.
     */
    private int playerState = -1, videoDuration;
    private PlayerListener listener = null;
    // Video requested before the player page was ready; loaded once it is.
    private String pendingVideoId = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the player, so
     * initialize must run on a thread with a Looper; the reload runnables run there too.
     */
    private Handler handler = new Handler();

    /**
     * Null until initialize is called; each initialize call replaces it with a new WebView that
     * loads the page again.
     */
    private static YoutubePlayer instance;

    private YoutubePlayer(Context context) {
        super(context);
        setUp();
    }

    private void setUp() {
        final WebSettings webSettings = getSettings();
        // JavaScript is needed for the page and the bridge; playback without a user gesture lets
        // loadVideo start videos from code, and LOAD_NO_CACHE makes every load fetch the page from
        // the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setBackgroundResource(R.color.black);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        setWebChromeClient(new WebChromeClient());
        addJavascriptInterface(new JavaScriptBridge(), "JavaInterface");
        // Reload the player page a second after a load error of the page itself; the reloaded page
        // is not ready until it reports so again.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload is also called for failing subresources, which leave the page
                // playing. Clearing pending callbacks first keeps at most one reload queued, so a
                // burst of errors pushes the reload back instead of stacking reloads.
                if (!request.isForMainFrame()) return;
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the reload so loadVideo stores ids until the new page
                        // reports ready.
                        ready = false;
                        loadUrl("https://storage.googleapis.com/yt_player/player_v2.html");
                    }
                }, 1000);
            }

            // Older overload for devices below M, where the request-based overload above is not
            // called; on M and later the version check leaves the reload to that overload, so
            // errors are not handled twice.
            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ready = false;
                            loadUrl("https://storage.googleapis.com/yt_player/player_v2.html");
                        }
                    }, 1000);
                }
            }
        });

        // The first load; ready stays false until the page calls onPlayerReady.
        loadUrl("https://storage.googleapis.com/yt_player/player_v2.html");
    }

    /**
     * Returns null before initialize has been called.
     */
    public static YoutubePlayer getInstance() {
        return instance;
    }

    public void stopVideo() {
        // If evaluateJavascript throws IllegalStateException, the same script runs through loadUrl
        // with the javascript: scheme; the other player commands follow this pattern.
        try {
            evaluateJavascript("javascript:stopVideo();", null);
        } catch (IllegalStateException ex) {
            loadUrl("javascript:stopVideo();");
        }
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setQuality(String quality) {
        try {
            evaluateJavascript(String.format("javascript:setQuality(%s);", quality), null);
        } catch (IllegalStateException ex) {
            loadUrl(String.format("javascript:setQuality(%s);", quality));
        }
    }

    public void playVideo() {
        try {
            evaluateJavascript("javascript:playVideo();", null);
        } catch (IllegalStateException ex) {
            loadUrl("javascript:playVideo();");
        }
    }

    public void pauseVideo() {
        try {
            evaluateJavascript("javascript:pauseVideo();", null);
        } catch (IllegalStateException ex) {
            loadUrl("javascript:pauseVideo();");
        }
    }

    public static void initialize(Context context) {
        instance = new YoutubePlayer(context);
    }

    public void loadVideo(final String videoId) {
        // When not ready, only the latest id is kept and an earlier pending id is overwritten;
        // loads always start at time 0.
        if (isReady()) {
            // Escaping keeps the id inside the double-quoted JavaScript string literal whatever
            // characters it holds.
            final String quotedId = escapeJsString(videoId);
            try {
                evaluateJavascript(String.format("javascript:loadVideoAtTime(\"%s\", 0);", quotedId), null);
            } catch (IllegalStateException ex) {
                loadUrl(String.format("javascript:loadVideoAtTime(\"%s\", 0);", quotedId));
            }
        } else {
            pendingVideoId = videoId;
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"' || c == '\'' || c == '<' || c == '>' || c == '%' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private class JavaScriptBridge {

        /**
         * Time updates are dropped while no listener is set, and videoDuration then keeps its last
         * value.
         */
        @JavascriptInterface
        public void onCurrentTimeChanged(int currentTime, int duration, int loadedFraction) {
            if (listener != null) {
                videoDuration = duration;
                listener.onTimeChanged(currentTime, duration, loadedFraction);
            }
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // Set before the listener runs, so isReady already reports true inside onReady.
            ready = true;
            if (listener != null) {
                listener.onReady();
            }
            // Posted to the UI thread, where WebView calls must run and loadVideo stores the
            // pending id, so an id stored while ready was being set is still seen here.
            post(new Runnable() {
                @Override
                public void run() {
                    if (pendingVideoId != null) {
                        loadVideo(pendingVideoId);
                        // Cleared after loadVideo, which with ready true sends the id to the page
                        // instead of storing it again.
                        pendingVideoId = null;
                    }
                }
            });
        }

        @JavascriptInterface
        public void onPlayerStateChanged(int state) {
            // Every state is cached; only 0 to 3 reach the listener, as ended, playing, paused and
            // buffering, and any other value is only stored.
            playerState = state;
            if (listener != null) {
                switch (state) {
                    case 0:
                        listener.onEnded();
                        break;
                    case 1:
                        listener.onPlaying();
                        break;
                    case 2:
                        listener.onPaused();
                        break;
                    case 3:
                        listener.onBuffering();
                        break;
                }
            }
        }
    }

    /**
     * Locale.ROOT keeps %d in ASCII digits under any default locale, and %b writes true or false,
     * so seekTo(90, true) runs seekTo(90,true) in the page.
     */
    public void seekTo(int time, boolean allowSeekAhead) {
        try {
            evaluateJavascript(String.format(Locale.ROOT, "javascript:seekTo(%d,%b);", time, allowSeekAhead), null);
        } catch (IllegalStateException ex) {
            loadUrl(String.format(Locale.ROOT, "javascript:seekTo(%d,%b);", time, allowSeekAhead));
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Calls come from the JavaScript bridge, so implementations run on the WebView's bridge thread
     * rather than the UI thread.
     */
    public interface PlayerListener {

        void onReady();

        void onTimeChanged(int currentTime, int duration, int loadedFraction);

        void onPlaying();

        void onPaused();

        void onBuffering();

        void onEnded();
    }
}
