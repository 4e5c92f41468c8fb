/*
 * Runs the video player screen. It builds its view tree in code around a shared YoutubePlayer
 * instance, keeps the song queue in a SongListAdapter and tracks the playing slot in currentIndex.
 * Songs arrive as local broadcasts, and system or picture-in-picture media_control broadcasts
 * replay clicks on the on-screen buttons. Both paths funnel into playNow, playPlaylist and
 * playIndex. Player callbacks post view updates through the main-thread handler and refresh the
 * picture-in-picture actions, and an ended video advances the queue by repeat mode. Each bound
 * song also starts a channel lookup whose result feeds a Firestore chart counter through
 * ChannelChartTask, UserIdCallback and TimestampListener.
 */
package com.brabefen;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends AppCompatActivity implements QueueListener {
    /**
     * Static so that other code can ask through isVisible() whether a player screen exists. It is
     * set near the end of onCreate and cleared in onDestroy, each time with a matching
     * player_visible or player_invisible local broadcast.
     */
    private static boolean isVisible;
    /**
     * True between onStop and onStart. onPictureInPictureModeChanged reads it to treat leaving
     * picture-in-picture while stopped as a dismissed window, which finishes the task, rather than
     * a return to full screen.
     */
    private boolean isStopped = false;

    /**
     * EXPANDED is the full player. COLLAPSED is set only on entering picture-in-picture, and back,
     * leave-hint and the song broadcasts check it to decide whether to collapse or to start this
     * activity again.
     */
    enum PanelState {
        COLLAPSED,
        EXPANDED
    }

    /**
     * Mirrors the last player callback. There is no ended value, so onEnded stores READY, and only
     * PLAYING and BUFFERING make a screen-off broadcast pause the video.
     */
    enum PlaybackState {
        NOT_READY,
        READY,
        PLAYING,
        PAUSED,
        BUFFERING
    }

    /**
     * The repeat button cycles these values in the order OFF, then ALL, then ONE. ALL lets next
     * wrap from the last song to index 0, and ONE reloads currentIndex when a video ends.
     */
    enum RepeatMode {
        OFF,
        ALL,
        ONE
    }

    private PanelState panelState;
    private PlaybackState playbackState;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Mirrors the shuffle button. The queue order itself is changed inside
     * SongListAdapter.setShuffled, and turning shuffle off takes the index that call returns as
     * the new currentIndex.
     */
    private boolean shuffleEnabled = false;

    // Root container
    private RelativeLayout rootLayout;
    private LinearLayout contentView;
    private FrameLayout videoContainer;
    private FrameLayout controlsOverlay;
    /**
     * Comes from YoutubePlayer.getInstance(), a shared instance. onDestroy removes it from its
     * parent, because Android rejects adding a view that already has a parent, and a later
     * onCreate adds it again.
     */
    private YoutubePlayer playerView;
    private FrameLayout seekContainer;

    // Playback controls
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton openAppButton;
    private ImageButton collapseButton;
    private ImageButton closeButton;

    // Song info section
    private ImageView channelThumbnail;
    private TextView channelTitleView;
    private TextView trackTitleView;
    private ImageButton addToPlaylistButton;
    private ImageButton shareButton;
    private ImageButton startRadioButton;

    // Seek controls
    private AppCompatSeekBar seekBar;
    private TextView currentTimeView;
    private TextView durationView;
    private ProgressBar loadingIndicator;

    // Animations
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    // Queue
    private RecyclerView queueRecycler;
    private SongListAdapter queueAdapter;
    /**
     * Position of the playing song in the adapter list, -1 before anything plays. The drag, swipe
     * and shuffle handlers adjust it so that it keeps pointing at the same song after the list
     * changes.
     */
    private int currentIndex = -1;

    /**
     * Last position in seconds that onTimeChanged accepted. It is compared with each new report to
     * drop one that is exactly one second behind.
     */
    private int lastPositionSec;
    /**
     * Orientation last read in onCreate or applied in onConfigurationChanged. Leaving
     * picture-in-picture re-enters immersive mode when it is landscape.
     */
    private int orientation;
    /**
     * videoSide is the shorter screen side and videoHeight is videoSide divided by 1.7777777778.
     * For example, 1080 gives 607 after the int cast. Together they size the portrait video in
     * onCreate.
     */
    private int videoSide;
    private int videoHeight;

    private BroadcastReceiver mediaControlReceiver;
    private BroadcastReceiver songReceiver;
    /**
     * Set by the buffering callback and cleared by playing, paused and ended. The spinner is kept
     * hidden in picture-in-picture, and this flag brings it back when the window returns to full
     * screen.
     */
    private boolean isBuffering;

    /**
     * Created on the main thread in onCreate. Player callbacks record state at once and post all
     * their view changes through it.
     */
    private Handler handler;
    /**
     * Fades the controls out. It is posted on controlsOverlay with a 4000 ms delay, and each
     * handler removes any pending copy before posting, so repeated taps restart the countdown
     * instead of stacking hides.
     */
    private Runnable hideControlsTask;

    private YoutubePlayer.PlayerListener playerListener;

    /**
     * Back never finishes the activity through super. An expanded player collapses, which enters
     * picture-in-picture or finishes the task, and a collapsed one ignores back.
     */
    @Override
    public void onBackPressed() {
        Crashlytics.log("onBackPressed");
        if (panelState == PanelState.EXPANDED) {
            collapse();
        }
    }

    /**
     * Re-lays out the video area from the real display size and returns early in
     * picture-in-picture so the small window keeps its layout. Portrait pins a screen-width player
     * to the top, with the seek bar pulled 19 dp below the video edge and no padding. Landscape
     * fills the parent, sizes the player to the whole real screen, pulls the seek bar 10 dp down
     * with 16 dp side padding and enters immersive mode. onCreate uses the same margins and
     * padding, so the two places must change together.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isInPictureInPictureMode()) {
            return;
        }

        // getRealMetrics does not subtract system bars, so the landscape player covers the whole
        // display that immersive mode exposes.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;

        RelativeLayout.LayoutParams videoContainerParams;
        FrameLayout.LayoutParams playerParams;
        RelativeLayout.LayoutParams seekContainerParams;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Crashlytics.log("onConfigurationChanged:ORIENTATION_PORTRAIT");

            // Player container
            int playerViewHeight = (int) (screenWidth / 1.7777777778f);
            // The height is the width divided by 1.7777777778. For example, a 1080 px wide screen
            // gives a 607 px tall container and player.
            videoContainerParams = new RelativeLayout.LayoutParams(screenWidth, playerViewHeight);
            videoContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            videoContainer.setLayoutParams(videoContainerParams);

            // The player
            playerParams = new FrameLayout.LayoutParams(screenWidth, playerViewHeight);
            playerView.setLayoutParams(playerParams);

            // Seek bar
            seekContainerParams = (RelativeLayout.LayoutParams) seekContainer.getLayoutParams();
            // A negative bottom margin pushes the seek container down past the video container's
            // bottom edge, to which it is aligned, so the bar straddles the edge.
            seekContainerParams.bottomMargin = PlayerLauncher.dpToPx(this, -19);
            seekContainer.setLayoutParams(seekContainerParams);
            seekBar.setPadding(0, 0, 0, 0);

            exitImmersiveMode();
        }
        else {
            Crashlytics.log("onConfigurationChanged:ORIENTATION_LANDSCAPE");

            // Player container
            videoContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            videoContainerParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            videoContainer.setLayoutParams(videoContainerParams);

            // The player
            playerParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            playerView.setLayoutParams(playerParams);

            // Seek bar
            seekContainerParams = (RelativeLayout.LayoutParams) seekContainer.getLayoutParams();
            seekContainerParams.bottomMargin = PlayerLauncher.dpToPx(this, -10);
            seekContainer.setLayoutParams(seekContainerParams);
            seekBar.setPadding(PlayerLauncher.dpToPx(this, 16), 0, PlayerLauncher.dpToPx(this, 16), 0);

            enterImmersiveMode();
        }
        // Stored after the new layout is applied, so onPictureInPictureModeChanged restores
        // immersive mode for the orientation last laid out here.
        orientation = newConfig.orientation;
    }

    /**
     * Builds the whole UI in code, wires the receivers, animations and player listener, then
     * either restores a saved queue or re-sends its own launch intent as a local broadcast. The
     * re-send must come after songReceiver is registered so that its action, such as play_now, is
     * handled. Every field a listener touches is assigned before onCreate returns, so none of the
     * callbacks see null views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log("OnCreate");

        // Determine the current device orientation
        Configuration config = getResources().getConfiguration();
        orientation = config.orientation;
        panelState = PanelState.EXPANDED;
        playbackState = PlaybackState.NOT_READY;
        handler = new Handler();

        // Register a broadcast receiver to handle play/pause
        mediaControlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Turning the screen off pauses only in PLAYING or BUFFERING, based on the
                    // playbackState the player listener keeps.
                    if (playbackState == PlaybackState.PLAYING || playbackState == PlaybackState.BUFFERING) {
                        playerView.pauseVideo();
                    }
                } else if ("media_control".equals(action)) {
                    // A missing control_type defaults to 0, which acts as a play-button click.
                    int control = intent.getIntExtra("control_type", 0);
                    switch (control) {
                        case 0:
                            playButton.callOnClick();
                            break;
                        case 1:
                            previousButton.callOnClick();
                            break;
                        case 2:
                            nextButton.callOnClick();
                            break;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("media_control");
        registerReceiver(mediaControlReceiver, intentFilter);

        // Takes songs from the rest of the app as local broadcasts, with the song or list as a
        // Serializable extra named youtube_song. play_now and play_now_playlist replace the queue,
        // play_next and add_to_queue extend it, and expand_player only reacts when collapsed.
        // Whenever the panel is COLLAPSED, the playing actions and expand_player start this
        // activity class again.
        songReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if ("play_now".equals(action)) {
                        YoutubeSong playSong = (YoutubeSong) intent.getSerializableExtra("youtube_song");
                        playNow(playSong);
                        if (panelState == PanelState.COLLAPSED) {
                            PlayerActivity.this.startActivity(new Intent(PlayerActivity.this, PlayerActivity.class));
                        }
                    } else if ("play_now_playlist".equals(action)) {
                        ArrayList<YoutubeSong> songs = (ArrayList<YoutubeSong>) intent.getSerializableExtra("youtube_song");
                        // A broadcast playlist always starts at index 0. An empty list leaves the
                        // queue as it is, because playPlaylist ignores it.
                        playPlaylist(songs, 0);
                        if (panelState == PanelState.COLLAPSED) {
                            PlayerActivity.this.startActivity(new Intent(PlayerActivity.this, PlayerActivity.class));
                        }
                    } else if ("play_next".equals(action)) {
                        YoutubeSong nextSong = (YoutubeSong) intent.getSerializableExtra("youtube_song");
                        playNext(nextSong);
                    } else if ("add_to_queue".equals(action)) {
                        YoutubeSong nextSong = (YoutubeSong) intent.getSerializableExtra("youtube_song");
                        addToQueue(nextSong);
                    } else if ("expand_player".equals(action)) {
                        if (panelState == PanelState.COLLAPSED) {
                            PlayerActivity.this.startActivity(new Intent(PlayerActivity.this, PlayerActivity.class));
                        }
                    }
                }
            }
        };

        IntentFilter songIntentFilter = new IntentFilter();
        songIntentFilter.addAction("play_now");
        songIntentFilter.addAction("play_now_playlist");
        songIntentFilter.addAction("play_next");
        songIntentFilter.addAction("add_to_queue");
        songIntentFilter.addAction("expand_player");
        LocalBroadcastManager.getInstance(this).registerReceiver(songReceiver, songIntentFilter);

        // Task that fades out the controls
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                // Fades only while visible, so a timed hide that fires after the user already
                // dismissed the overlay does nothing.
                if (controlsOverlay.getVisibility() == View.VISIBLE) {
                    controlsOverlay.startAnimation(fadeOutAnimation);
                }
            }
        };

        // Create the fade out animation
        fadeOutAnimation = new AlphaAnimation(1f, 0);
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlsOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Create the fade in animation
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controlsOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Queue up a request to hide the controls
                if (playerView.getPlayerState() != 2) {
                    controlsOverlay.postDelayed(hideControlsTask, 4000);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The YouTube video player listener
        playerListener = new YoutubePlayer.PlayerListener() {
            @Override
            public void onPlaying() {
                playbackState = PlaybackState.PLAYING;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Change the play button to pause
                        playButton.setEnabled(true);
                        playButton.setImageResource(R.drawable.ic_player_pause_button);

                        // Hide the loading animation
                        loadingIndicator.setVisibility(View.GONE);
                        isBuffering = false;
                        // Picture-in-picture play/pause becomes enabled and shows Pause.
                        updatePipActions(true, true);
                    }
                });
            }

            @Override
            public void onBuffering() {
                playbackState = PlaybackState.BUFFERING;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The play button is disabled while loading. The spinner is not shown in
                        // picture-in-picture, and isBuffering lets it reappear on return.
                        playButton.setEnabled(false);
                        if (!isInPictureInPictureMode()) {
                            loadingIndicator.setVisibility(View.VISIBLE);
                        }
                        isBuffering = true;
                        // Picture-in-picture play/pause is disabled and shows Play.
                        updatePipActions(false, false);
                    }
                });
            }

            @Override
            public void onPaused() {
                playbackState = PlaybackState.PAUSED;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setEnabled(true);
                        playButton.setImageResource(R.drawable.ic_player_play_button);
                        loadingIndicator.setVisibility(View.GONE);
                        isBuffering = false;
                        updatePipActions(true, false);
                    }
                });
            }

            @Override
            public void onReady() {
                playbackState = PlaybackState.READY;
            }

            @Override
            public void onEnded() {
                // There is no separate ended state, so a finished video counts as READY.
                playbackState = PlaybackState.READY;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setEnabled(true);
                        playButton.setImageResource(R.drawable.ic_player_play_button);
                        loadingIndicator.setVisibility(View.GONE);
                        isBuffering = false;
                        updatePipActions(true, false);
                        // Repeat-one reloads the same slot with skip false, since skip true would
                        // return at once for the current index. Otherwise the next button's
                        // handler advances, wraps under repeat-all, or does nothing after the last
                        // song, which leaves playback stopped.
                        if (repeatMode == RepeatMode.ONE) {
                            playIndex(currentIndex, false);
                        } else {
                            nextButton.callOnClick();
                        }
                    }
                });
            }

            // Positions are whole seconds. A report exactly one second behind the last accepted
            // one is dropped, and any other report is stored and drawn. The seek bar runs from 0
            // to 1000, so 90 s of a 240 s video gives (90/240)*1000 = 375, and 0 of 0 gives NaN,
            // which the int cast turns into 0. buffered is passed to the secondary progress
            // unscaled.
            @Override
            public void onTimeChanged(int current, int duration, int buffered) {
                if (lastPositionSec - current == 1) {
                    return;
                }

                lastPositionSec = current;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calculate the hour, minute, second format
                        int hour = current / 3600;
                        int remainder = current % 3600;
                        int minute = remainder / 60;
                        int second = remainder % 60;

                        int durationHour = duration / 3600;
                        int durationRemainder = duration % 3600;
                        int durationMinute = durationRemainder / 60;
                        int durationSecond = durationRemainder % 60;

                        // formatDuration gets the values already split. For example, 3725 s gives
                        // hour 1, remainder 125, minute 2 and second 5, and the duration is split
                        // the same way.
                        currentTimeView.setText(YoutubeSong.formatDuration(hour, minute, second));
                        durationView.setText(YoutubeSong.formatDuration(durationHour, durationMinute, durationSecond));
                        seekBar.setProgress((int) (((float) current / (float) duration) * 1000));
                        seekBar.setSecondaryProgress(buffered);
                    }
                });
            }
        };

        // Build the root view
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams videoContainerParams;
        FrameLayout.LayoutParams playerParams;

        // Get the screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        // Using the shorter side keeps the portrait size right even when the activity is created
        // in landscape.
        videoSide = Math.min(screenWidth, screenHeight);
        videoHeight = (int) (videoSide / 1.7777777778f);

        // Player container
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoContainerParams = new RelativeLayout.LayoutParams(videoSide, videoHeight);
        } else {
            videoContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        // Added in both orientations. onConfigurationChanged builds landscape params without it.
        videoContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The actual player container
        videoContainer = new FrameLayout(this);
        videoContainer.setLayoutParams(videoContainerParams);
        videoContainer.setId(View.generateViewId());

        // Scales the player to the container's width whenever the container's size changes, while
        // the player's own layout size stays fixed. With pivot 0,0 the scale runs from the
        // top-left corner, and the same factor on both axes keeps the aspect. For example, a 1080
        // px player in a 540 px container gets scale 0.5.
        videoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // An unchanged width and height means no rescale, so pure moves of the container
                // are ignored.
                if (oldRight - oldLeft == right - left && oldBottom - oldTop == bottom - top) return;

                // Uses the width set in the layout params, not the drawn width, so the factor
                // always compares against the size set in onCreate or onConfigurationChanged, even
                // after an earlier scale.
                int videoWidth = ((FrameLayout.LayoutParams) playerView.getLayoutParams()).width;
                int containerWidth = right - left;

                // playerView.getLayoutParams is a FrameLayout.LayoutParams object.
                float widthRatio = containerWidth / (float) videoWidth;

                playerView.setPivotX(0);
                playerView.setPivotY(0);
                playerView.setScaleX(widthRatio);
                playerView.setScaleY(widthRatio);
            }
        });

        // The player
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            playerParams = new FrameLayout.LayoutParams(videoSide, videoHeight);
        } else {
            playerParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        }
        // The instance is shared, so the listener set here replaces any earlier one, and onDestroy
        // clears it again.
        playerView = YoutubePlayer.getInstance();
        playerView.setLayoutParams(playerParams);
        playerView.setPlayerListener(playerListener);

        // Add the loading indicator
        FrameLayout.LayoutParams loadingIndicatorParams = new FrameLayout.LayoutParams(
                PlayerLauncher.dpToPx(this, 65), PlayerLauncher.dpToPx(this, 65)
        );
        loadingIndicatorParams.gravity = Gravity.CENTER;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with attachToRoot false so the explicit 65 dp centred params apply. It is added
        // to videoContainer after the player so it draws over the video.
        loadingIndicator = (ProgressBar) layoutInflater.inflate(R.layout.progress_bar, videoContainer, false);
        loadingIndicator.setLayoutParams(loadingIndicatorParams);
        isBuffering = false;

        // Seek bar
        FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        seekBarParams.gravity = Gravity.CENTER_VERTICAL;

        seekBar = (AppCompatSeekBar) layoutInflater.inflate(R.layout.player_seek_bar, rootLayout, false);
        seekBar.setLayoutParams(seekBarParams);

        // The seek bar container
        RelativeLayout.LayoutParams seekContainerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                PlayerLauncher.dpToPx(this, 40)
        );
        // Aligns to the video container's bottom by id, which is why the container got a generated
        // id first.
        seekContainerParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoContainer.getId());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            seekContainerParams.bottomMargin = PlayerLauncher.dpToPx(this, -19);
            seekBar.setPadding(0, 0, 0, 0);
        }
        else {
            seekContainerParams.bottomMargin = PlayerLauncher.dpToPx(this, -10);
            seekBar.setPadding(PlayerLauncher.dpToPx(this, 16), 0, PlayerLauncher.dpToPx(this, 16), 0);
        }

        seekContainer = new FrameLayout(this);
        seekContainer.setLayoutParams(seekContainerParams);
        seekContainer.addView(seekBar);

        seekBar.setOnClickListener(null);
        // Only user drags seek. Progress 375 of 1000 on a 240 s video seeks to round(0.375*240) =
        // 90, and the time label shows 0, 1 and 30 at once, before the player reports the new
        // position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int seekTo = Math.round((progress / 1000f) * playerView.getVideoDuration());
                    playerView.seekTo(seekTo, true);

                    // Calculate the hour, minute, second format
                    int hour = seekTo / 3600;
                    int remainder = seekTo % 3600;
                    int minute = remainder / 60;
                    int second = remainder % 60;
                    currentTimeView.setText(YoutubeSong.formatDuration(hour, minute, second));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Child order sets drawing order: the player, the loading indicator, and later the
        // controls overlay on top.
        videoContainer.addView(playerView);
        videoContainer.addView(loadingIndicator);

        rootLayout.addView(videoContainer);

        // Add the controls layout
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        controlsParams.gravity = Gravity.BOTTOM;

        // Inflated against videoContainer for its layout params type but attached only after its
        // buttons and labels are looked up and wired.
        controlsOverlay = (FrameLayout) layoutInflater.inflate(R.layout.player_controls, videoContainer, false);
        controlsOverlay.setLayoutParams(controlsParams);
        // Starts GONE. onCreate makes it visible and fades it in once the view tree is complete.
        controlsOverlay.setVisibility(View.GONE);
        // A tap on visible controls hides them at once and cancels the pending timed hide. It is
        // skipped while a fade-out is already running, so the animation is not restarted.
        controlsOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((fadeOutAnimation.hasEnded() || !fadeOutAnimation.hasStarted()) && controlsOverlay.getVisibility() == View.VISIBLE) {
                    controlsOverlay.removeCallbacks(hideControlsTask);
                    controlsOverlay.startAnimation(fadeOutAnimation);
                }
            }
        });

        // Set on touch listener
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            // 50 dp converted to pixels once, when the listener is created.
            private final float threshold = PlayerLauncher.dpToPx(getApplicationContext(), 50);

            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shared by the overlay and the player. It consumes ACTION_DOWN so the rest of the
                // gesture arrives here. On ACTION_UP, a downward drag of more than the threshold
                // collapses the player, and anything else, including upward drags, becomes a
                // click. Other actions return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (event.getY() - startY > threshold) {
                            PlayerActivity.this.collapse();
                        } else {
                            v.performClick();
                        }

                        return true;
                }

                return false;
            }
        };

        controlsOverlay.setOnTouchListener(onTouchListener);

        playerView.setOnTouchListener(onTouchListener);
        // The click comes from performClick in the touch listener, and it fades the controls in.
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlsOverlay.startAnimation(fadeInAnimation);
            }
        });

        // The play button
        playButton = controlsOverlay.findViewById(R.id.play_button);
        // Stays disabled until the first playing, paused or ended callback enables it.
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State code 1 pauses the video and cancels the hide, so the controls stay up.
                // Codes 2 and 0 start playback and restart the 4000 ms hide countdown unless a
                // fade-out is running. Any other code does nothing.
                if (playerView.getPlayerState() == 1) {
                    // Pause the player
                    playerView.pauseVideo();
                    controlsOverlay.removeCallbacks(hideControlsTask);
                } else if (playerView.getPlayerState() == 2 || playerView.getPlayerState() == 0) {
                    // Start playing
                    playerView.playVideo();
                    if (fadeOutAnimation.hasEnded() || !fadeOutAnimation.hasStarted()) {
                        controlsOverlay.removeCallbacks(hideControlsTask);
                        controlsOverlay.postDelayed(hideControlsTask, 4000);
                    }
                }
            }
        });

        // The previous button
        previousButton = controlsOverlay.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous stops at index 0 and never wraps, even under repeat-all.
                if (currentIndex > 0) {
                    playIndex(currentIndex - 1, true);
                    // playIndex has already moved currentIndex, so the scroll goes to the new
                    // song.
                    queueRecycler.smoothScrollToPosition(currentIndex);
                }
                // Each control button restarts the hide countdown unless a fade-out is running or
                // the player reports code 2, so using the controls keeps them on screen.
                if ((fadeOutAnimation.hasEnded() || !fadeOutAnimation.hasStarted()) && playerView.getPlayerState() != 2) {
                    controlsOverlay.removeCallbacks(hideControlsTask);
                    controlsOverlay.postDelayed(hideControlsTask, 4000);
                }
            }
        });

        // The next button
        nextButton = controlsOverlay.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last index, next wraps to 0 only under repeat-all. For example, with 5
                // songs playing index 4, next plays index 0. Otherwise nothing happens.
                if (currentIndex < queueAdapter.getItemCount() - 1) {
                    playIndex(currentIndex + 1, true);
                    queueRecycler.smoothScrollToPosition(currentIndex);
                } else if (repeatMode == RepeatMode.ALL) {
                    playIndex(0, true);
                    queueRecycler.smoothScrollToPosition(currentIndex);
                }
                // Next is also clicked from onEnded and from the picture-in-picture action while
                // the overlay may be GONE. The extra VISIBLE check keeps those clicks from
                // scheduling a hide.
                if (controlsOverlay.getVisibility() == View.VISIBLE && (fadeOutAnimation.hasEnded() || !fadeOutAnimation.hasStarted()) && playerView.getPlayerState() != 2) {
                    controlsOverlay.removeCallbacks(hideControlsTask);
                    controlsOverlay.postDelayed(hideControlsTask, 4000);
                }
            }
        });

        // Shuffle button
        shuffleButton = controlsOverlay.findViewById(R.id.shuffle_button);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning shuffle on keeps currentIndex as it is. Turning it off adopts the index
                // that setShuffled(false) returns and scrolls there.
                if (!shuffleEnabled) {
                    shuffleEnabled = true;
                    queueAdapter.setShuffled(true);
                    shuffleButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorPrimary));
                } else {
                    shuffleEnabled = false;
                    currentIndex = queueAdapter.setShuffled(false);
                    queueRecycler.smoothScrollToPosition(currentIndex);
                    shuffleButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.white));
                }
                if ((fadeOutAnimation.hasEnded() || !fadeOutAnimation.hasStarted()) && playerView.getPlayerState() != 2) {
                    controlsOverlay.removeCallbacks(hideControlsTask);
                    controlsOverlay.postDelayed(hideControlsTask, 4000);
                }
            }
        });

        // The repeat button
        repeatButton = controlsOverlay.findViewById(R.id.repeat_button);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeat-all tints the icon with colorPrimary, repeat-one swaps the icon and keeps
                // the tint, and off restores both the icon and the white tint.
                if (repeatMode == RepeatMode.OFF) {
                    repeatMode = RepeatMode.ALL;
                    repeatButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.colorPrimary));
                } else if (repeatMode == RepeatMode.ALL) {
                    repeatMode = RepeatMode.ONE;
                    repeatButton.setImageResource(R.drawable.ic_player_repeat_one_button);
                } else {
                    repeatMode = RepeatMode.OFF;
                    repeatButton.setImageResource(R.drawable.ic_player_repeat_button);
                    repeatButton.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.white));
                }
                if ((fadeOutAnimation.hasEnded() || !fadeOutAnimation.hasStarted()) && playerView.getPlayerState() != 2) {
                    controlsOverlay.removeCallbacks(hideControlsTask);
                    controlsOverlay.postDelayed(hideControlsTask, 4000);
                }
            }
        });

        // The open app button
        openAppButton = controlsOverlay.findViewById(R.id.open_app_button);
        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("openApp");
                // Starts MainActivity without finishing the player.
                Intent intent = new Intent(PlayerActivity.this, MainActivity.class);
                ContextCompat.startActivity(PlayerActivity.this, intent, null);
            }
        });

        // The collapse button
        collapseButton = controlsOverlay.findViewById(R.id.collapse_button);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });

        // The close button
        closeButton = controlsOverlay.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the queue before finishing and replaces the default exit animation with
                // bottom_out.
                queueAdapter.clearSongs();
                finishAndRemoveTask();
                overridePendingTransition(R.anim.hold, R.anim.bottom_out);
            }
        });

        // Labels on the progress bar
        currentTimeView = controlsOverlay.findViewById(R.id.current_time);
        durationView = controlsOverlay.findViewById(R.id.duration);

        videoContainer.addView(controlsOverlay);

        // The queue recycler
        ItemTouchHelper.SimpleCallback dragNDropAndDismissListener = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // Drops are allowed only onto an adjacent row, so every onMove is a swap of two
            // neighbours.
            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                return (Math.abs(current.getAdapterPosition() - target.getAdapterPosition()) == 1);
            }

            // Keeps currentIndex on the playing song through the swap. Dragging the playing row 3
            // onto row 4 sets it to 4, and dragging row 4 onto the playing row 3 also sets it to
            // 4.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                if (source.getAdapterPosition() == currentIndex) {
                    currentIndex = target.getAdapterPosition();
                } else if (target.getAdapterPosition() == currentIndex) {
                    currentIndex = source.getAdapterPosition();
                }
                queueAdapter.swapItems(source.getAdapterPosition(), target.getAdapterPosition());

                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The last remaining song is never removed; a swipe on it calls notifyItemChanged(0)
                // instead. Removing a song before the current one shifts the index down by one.
                // Removing the current one plays the song that slid into its slot, or the new last
                // song if it was last. For example, with 5 songs, removing the playing index 4
                // plays 3, while removing the playing index 2 plays the new item at 2.
                if (queueAdapter.getItemCount() != 1) {
                    int position = viewHolder.getAdapterPosition();
                    queueAdapter.removeSong(position);
                    if (position < currentIndex) {
                        currentIndex--;
                        // setPlayingIndex gets the shifted index so the adapter and currentIndex
                        // keep naming the same song.
                        queueAdapter.setPlayingIndex(currentIndex);
                    } else if (position == currentIndex) {
                        if (queueAdapter.getItemCount() > currentIndex) {
                            playIndex(position, false);
                        } else {
                            playIndex(currentIndex - 1, false);
                        }
                    }
                } else {
                    // Rebinding the row brings the swiped view back, since the last song is kept.
                    queueAdapter.notifyItemChanged(0);
                }
            }
        };
        // The callback allows vertical drags for reordering and left or right swipes for removal.
        // Long-press drag is disabled, so a drag starts only through startDrag on this helper,
        // which is handed to SongListAdapter.
        ItemTouchHelper dragNDropAndDismiss = new ItemTouchHelper(dragNDropAndDismissListener);
        // The helper is attached to queueRecycler only after this adapter is set on it.
        queueAdapter = new SongListAdapter(this, dragNDropAndDismiss);

        // Content view
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placed below the video container. In landscape the container matches the parent, so the
        // content gets no space on screen.
        contentParams.addRule(RelativeLayout.BELOW, videoContainer.getId());

        contentView = (LinearLayout) layoutInflater.inflate(R.layout.player_content, rootLayout, false);
        contentView.setLayoutParams(contentParams);

        channelThumbnail = contentView.findViewById(R.id.channel_thumbnail);
        channelTitleView = contentView.findViewById(R.id.channel_title);
        trackTitleView = contentView.findViewById(R.id.track_title);
        addToPlaylistButton = contentView.findViewById(R.id.add_to_playlist);
        shareButton = contentView.findViewById(R.id.share);
        startRadioButton = contentView.findViewById(R.id.start_radio);

        queueRecycler = contentView.findViewById(R.id.songs_queue);
        queueRecycler.setLayoutManager(new LinearLayoutManager(this));
        queueRecycler.setAdapter(queueAdapter);

        rootLayout.addView(contentView);
        rootLayout.addView(seekContainer);
        // The controls are visible at start, and the 4000 ms hide countdown begins when this fade
        // ends, unless the player reports code 2.
        controlsOverlay.setVisibility(View.VISIBLE);
        controlsOverlay.startAnimation(fadeInAnimation);

        dragNDropAndDismiss.attachToRecyclerView(queueRecycler);
        setContentView(rootLayout);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterImmersiveMode();
        }

        // Notification channels exist only from API 26. Creating the low-importance playing_now
        // channel again on each onCreate does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("playing_now", "Playing Now", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set the server time
        FirebaseAuthHelper.signIn(new FirebaseAuthHelper.SignInCallback() {
            @Override
            public void onComplete() {
                Map<String, Object> serverTimeDocument = new HashMap<>();
                serverTimeDocument.put("timestamp", FieldValue.serverTimestamp());
                FirebaseFirestore.getInstance().document("tools/server_time").set(serverTimeDocument);
            }
        });

        isVisible = true;
        Intent intent = new Intent();
        intent.setAction("player_visible");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // On recreation, the saved queue and position are replayed, and a saved -1 from an empty
        // start becomes 0. On a fresh start, the launch intent is re-sent as a local broadcast so
        // its action reaches songReceiver.
        if (savedInstanceState != null) {
            ArrayList<YoutubeSong> queue = (ArrayList<YoutubeSong>) savedInstanceState.getSerializable("queue");
            int playingPosition = savedInstanceState.getInt("playing_position");

            if (queue != null) {
                if (playingPosition < 0) playingPosition = 0;
                playPlaylist(queue, playingPosition);
            }
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(getIntent());
        }
    }

    /**
     * Fully detaches the shared player, including listener, click and touch handlers, playback and
     * parent, so the next instance can reuse it without callbacks into this destroyed one. Each
     * receiver is unregistered from the manager it was registered with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log("onDestroy");

        isVisible = false;
        playerView.setPlayerListener(null);
        playerView.setOnClickListener(null);
        playerView.setOnTouchListener(null);
        playerView.stopVideo();
        ((ViewGroup) playerView.getParent()).removeView(playerView);

        unregisterReceiver(mediaControlReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(songReceiver);

        Intent intent = new Intent();
        intent.setAction("player_invisible");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Entering picture-in-picture only marks the panel COLLAPSED, since collapse() already hid the
     * surrounding views. Leaving it while stopped finishes the task. Otherwise the hidden views,
     * the spinner if still buffering, the controls fade-in and landscape immersive mode are
     * restored.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Crashlytics.log("onPictureInPictureModeChanged");

        if (isInPictureInPictureMode) {
            Crashlytics.log("Entered PIP mode");
            panelState = PanelState.COLLAPSED;
        } else {
            if (isStopped) {
                Crashlytics.log("PIP dismissed");
                finishAndRemoveTask();
            } else {
                Crashlytics.log("Left PIP mode");
                if (isBuffering) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                }

                seekContainer.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.VISIBLE);
                controlsOverlay.setVisibility(View.VISIBLE);
                controlsOverlay.startAnimation(fadeInAnimation);
                panelState = PanelState.EXPANDED;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.enterImmersiveMode();
                }
            }
        }
    }

    /**
     * Saves the queue and currentIndex, which onCreate restores through playPlaylist.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("queue", queueAdapter.getSongs());
        outState.putInt("playing_position", currentIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log("onStart");
        isStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("onStop");
        isStopped = true;
    }

    /**
     * Leaving the app while expanded collapses the player, which enters picture-in-picture or
     * finishes the task.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Crashlytics.log("onUserLeaveHint");

        if (panelState == PanelState.EXPANDED) {
            collapse();
        }
    }

    /**
     * Replaces the whole queue with one song and plays it at index 0, resetting the time labels
     * and seek bar before the first time update. The video id is the text after the last '=' in
     * the URL: watch?v=abc gives abc, and a URL without '=' is used whole, since lastIndexOf
     * returns -1.
     */
    private void playNow(YoutubeSong song) {
        Crashlytics.log("playNow");
        queueAdapter.clearSongs();
        queueAdapter.addSong(song);
        currentIndex = 0;
        queueAdapter.setPlayingIndex(currentIndex);

        durationView.setText(song.getDuration());
        currentTimeView.setText(null);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);

        String videoId = song.getUrl().substring(song.getUrl().lastIndexOf("=") + 1);
        playerView.loadVideo(videoId);

        bindSongDetails(song);

        // Add to history
        PlaylistManager.addToHistory(this, song);
    }

    /**
     * Launches the app's own launcher activity with channel_id and channel_title extras through a
     * one-off PendingIntent. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code
     * 0, so these extras are the ones delivered.
     */
    private void openChannel(YoutubeSong song) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.putExtra("channel_id", song.getChannelUrl());
        intent.putExtra("channel_title", song.getChannelTitle());
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the status and navigation bars. Because it is sticky, a swipe reveals the bars only
     * briefly without leaving the mode.
     */
    private void enterImmersiveMode() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static boolean isVisible() {
        return isVisible;
    }

    /**
     * Keeps only LAYOUT_STABLE, which brings the system bars back.
     */
    private void exitImmersiveMode() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Tries to shrink into picture-in-picture and finishes the task when the feature is missing,
     * the app-op is not MODE_ALLOWED, or entering throws IllegalStateException. The source hint is
     * the video container's on-screen bounds. The aspect ratio is the container's width over
     * height, or 21:9 when the height is 0 or the ratio exceeds 2.39. For example, 1080 by 607
     * gives about 1.78, which is used as is. If enterPictureInPictureMode returns false, nothing
     * changes.
     */
    public void collapse() {
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) try {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);

            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    appInfo.uid, getPackageName());
            switch (mode) {
                case AppOpsManager.MODE_ALLOWED:
                    Crashlytics.log("collapse");

                    int[] screenPos = new int[2];
                    videoContainer.getLocationOnScreen(screenPos);

                    // Rect containing the dimensions of the view in screen coordinates
                    Rect rect = new Rect(screenPos[0],
                            screenPos[1],
                            screenPos[0] + videoContainer.getWidth(),
                            screenPos[1] + videoContainer.getHeight());
                    Rational aspectRatio;
                    if (videoContainer.getHeight() != 0 && !(((double) videoContainer.getWidth() / (double) videoContainer.getHeight()) > 2.39)) {
                        aspectRatio = new Rational(videoContainer.getWidth(), videoContainer.getHeight());
                    } else {
                        // The max aspect ratio is 2.39
                        aspectRatio = new Rational(21, 9);
                    }
                    PictureInPictureParams pictureInPictureParams = new PictureInPictureParams.Builder()
                            .setSourceRectHint(rect)
                            .setAspectRatio(aspectRatio)
                            .build();

                    try {
                        if (enterPictureInPictureMode(pictureInPictureParams)) {
                            Crashlytics.log("enterPictureInPictureMode");
                            // Once picture-in-picture is granted, everything but the video is
                            // hidden and the pending hide is cancelled. Immersive flags are
                            // dropped so the small window uses normal system UI.
                            seekContainer.setVisibility(View.GONE);
                            contentView.setVisibility(View.GONE);
                            controlsOverlay.clearAnimation();
                            controlsOverlay.removeCallbacks(hideControlsTask);
                            controlsOverlay.setVisibility(View.GONE);
                            loadingIndicator.setVisibility(View.GONE);
                            exitImmersiveMode();
                        }
                    } catch (IllegalStateException e) {
                        finishAndRemoveTask();
                    }
                    break;
                default:
                    finishAndRemoveTask();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The own package is always installed
        } else {
            finishAndRemoveTask();
        }
    }

    /**
     * Shows the song's channel and title and rebinds the four song buttons to this song, so they
     * always act on the last bound one. The thumbnail is cleared first and filled only when the
     * channel lookup returns a non-null result, and each such result also logs a chart play.
     */
    private void bindSongDetails(final YoutubeSong song) {
        channelThumbnail.setImageDrawable(null);
        channelTitleView.setText(song.getChannelTitle());
        trackTitleView.setText(song.getTitle());

        channelThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.this.openChannel(song);
            }
        });

        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistManager.showAddToPlaylistDialog(PlayerActivity.this, song);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLink(song.getUrl());
            }
        });

        startRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.this.startRadio(song);
            }
        });

        YoutubeApi.fetchChannel(song.getChannelUrl(), "newest", null, new YoutubeApi.ResultCallback() {
            @Override
            public void onResult(final Object result, String nextPageToken, int requestId) {
                // Results that arrive after the activity starts finishing are dropped before they
                // touch views or Glide.
                if (PlayerActivity.this.isDestroyed() || PlayerActivity.this.isFinishing()) {
                    return;
                }

                PlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            YoutubeChannelV2 channel = (YoutubeChannelV2) result;
                            RequestBuilder<Drawable> glide = Glide.with(PlayerActivity.this)
                                    .load(channel.getAvatarUrl()).circleCrop();

                            glide.into(channelThumbnail);
                            logChannelPlay(channel);
                        }
                    }
                });
            }
        }, 0, false);
    }

    /**
     * Inserts right after the playing slot, so while index 2 plays, the song goes to 3. An empty
     * queue plays the song at once instead.
     */
    private void playNext(YoutubeSong song) {
        if (queueAdapter.getItemCount() > 0) {
            queueAdapter.insertSong(currentIndex + 1, song);
        } else {
            playNow(song);
        }
    }

    /**
     * Appends to the end, or plays the song at once when the queue is empty.
     */
    private void addToQueue(YoutubeSong song) {
        if (queueAdapter.getItemCount() == 0) {
            playNow(song);
        } else {
            queueAdapter.addSong(song);
        }
    }

    /**
     * Shows a cancellable dialog while a short dynamic link is built for the video id, which is
     * the text after the last '='. The minimum Android app version code is 25. The result is
     * dropped if the activity is finishing or the dialog is no longer showing. Otherwise the
     * dialog closes, and on success, while a player is visible, the link goes out as a text/plain
     * ACTION_SEND intent.
     */
    public void shareLink(String url) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.dialog_creating_link_title);
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, null);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        //Build a deep link.
        DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink();

        //Set the deep Link to the video id, everything after the last '=' of the url.
        builder.setLink(Uri.parse(String.format("https://www.youtube.com/watch?v=%s", url.substring(url.lastIndexOf("=") + 1))));
        builder.setDomainUriPrefix("https://links.example");

        DynamicLink.AndroidParameters.Builder androidParameters = new DynamicLink.AndroidParameters.Builder();
        androidParameters.setMinimumVersion(25);

        builder.setAndroidParameters(androidParameters.build());
        builder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (PlayerActivity.this.isDestroyed() || PlayerActivity.this.isFinishing() || !dialog.isShowing()) {
                    return;
                }
                dialog.dismiss();
                if (task.isSuccessful()) {
                    Uri shortLink = task.getResult().getShortLink();

                    if (PlayerActivity.isVisible()) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, shortLink.toString());
                        intent.setType("text/plain");
                        PlayerActivity.this.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Fetches videos related to the song behind a cancellable dialog. If the dialog is still
     * showing when a non-empty result arrives, the seed song is put at index 0 and the list goes
     * to PlayerLauncher.launchPlayer with the play_now_playlist action. A cancelled dialog or a
     * null or empty result leaves the queue as it is.
     */
    public void startRadio(final YoutubeSong song) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.dialog_starting_radio_title);
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, null);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        YoutubeAdapter.searchRelatedVideosYoutube(song.getUrl(), new YoutubeAdapter.ResultCallback() {
            @Override
            public void onResult(final Object result, String nextPageToken, final int id) {
                if (PlayerActivity.this.isDestroyed() || PlayerActivity.this.isFinishing()) {
                    return;
                }

                PlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            if (result != null && ((List<YoutubeSong>) result).size() > 0) {
                                ((List<YoutubeSong>) result).add(0, song);
                                PlayerLauncher.launchPlayer(PlayerActivity.this, "play_now_playlist", (ArrayList<YoutubeSong>) result);
                            }
                        }
                    }
                });
            }
        }, false);
    }

    /**
     * Starts the chart update chain. ChannelChartTask signs in and detects the country,
     * UserIdCallback fetches the server time when none is cached, and updateChannelChart writes
     * the count.
     */
    private void logChannelPlay(YoutubeChannelV2 channel) {
        FirebaseAuthHelper.signIn(new ChannelChartTask(this, channel));
    }

    /**
     * Stays null until TimestampListener sets it. UserIdCallback fetches it only while null, so
     * once set it is never refreshed and every later chart update of this activity uses the same
     * year and week.
     */
    Calendar serverTime;
    /**
     * Counts one play per call under _v2_artist_chart/<channel id>, keyed by country code and a
     * period made of the year and week joined by a dot. FieldPath.of keeps each argument as one
     * segment, so the dot does not nest. A missing document is created with count 1 and the
     * channel's metadata, an existing one is incremented atomically, and a failed read writes
     * nothing. serverTime must be set first, and both callers ensure that.
     */
    void updateChannelChart(String countryCode, final YoutubeChannelV2 channel) {
        FirebaseAuthHelper.signIn(new FirebaseAuthHelper.SignInCallback() {
            @Override
            public void onComplete() {
                // WEEK_OF_YEAR follows this Calendar's week rules, which TimestampListener fixes
                // by creating it with Locale.US.
                String timePeriod = serverTime.get(Calendar.YEAR) + "." + serverTime.get(Calendar.WEEK_OF_YEAR);
                final DocumentReference ref = FirebaseFirestore.getInstance().document("_v2_artist_chart/" + channel.getId());
                ref.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                // The other branch creates the document with the same
                                // countries.<country code>.<period> path starting at 1, so later
                                // increments hit that field.
                                ref.update(FieldPath.of("countries", countryCode, timePeriod), FieldValue.increment(1L)); // Increment by 1
                            } else {
                                Map<String, Object> countries = new HashMap<>();
                                Map<String, Long> country = new HashMap<>();
                                country.put(timePeriod, 1L);
                                countries.put(countryCode, country);

                                Map<String, Object> chart = new HashMap<>();
                                chart.put("id", channel.getId());
                                chart.put("url", channel.getUrl());
                                chart.put("title", channel.getTitle());
                                chart.put("avatar", channel.getAvatarUrl());
                                chart.put("banner", channel.getBannerUrl());
                                chart.put("countries", countries);
                                ref.set(chart);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the queue and plays playAtIndex with skip false, so it plays even when currentIndex
     * already equals that index. An empty list changes nothing.
     */
    private void playPlaylist(List<YoutubeSong> songs, int playAtIndex) {
        Crashlytics.log("playNowPlaylist");
        if (songs.size() > 0) {
            queueAdapter.clearSongs();
            queueAdapter.addSongs(songs);

            playIndex(playAtIndex, false);
        }
    }

    /**
     * Shared by navigation, swipes, repeat and restore. With skip true, asking for the current
     * index returns at once, so next and previous never restart the playing song, while skip false
     * forces a reload. It moves currentIndex and the adapter's index, resets the labels and seek
     * bar, and loads the text after the last '=' of the URL. It then rebinds details and adds the
     * song to history. index must lie within the adapter's list.
     */
    public void playIndex(int index, boolean skip) {
        Crashlytics.log("playNowInQueue");
        if (skip && currentIndex == index) {
            return;
        }

        currentIndex = index;
        queueAdapter.setPlayingIndex(index);

        YoutubeSong song = queueAdapter.getSongs().get(index);

        durationView.setText(song.getDuration());
        currentTimeView.setText(null);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);

        String videoId = song.getUrl().substring(song.getUrl().lastIndexOf("=") + 1);
        playerView.loadVideo(videoId);

        bindSongDetails(song);

        // Add to history
        PlaylistManager.addToHistory(this, song);
    }

    /**
     * Rebuilds the three picture-in-picture buttons on every playback change. Each one broadcasts
     * media_control with control_type 1, 0 or 2, which mediaControlReceiver turns into previous,
     * play and next clicks. PendingIntents are matched without their extras, so distinct request
     * codes keep them apart: 2 for previous, 3 for next, and 1 or 0 for play/pause. Without them,
     * flags 0 would return an existing PendingIntent with stale extras.
     */
    void updatePipActions(boolean isEnabled, boolean isPlaying) {
        final ArrayList<RemoteAction> actions = new ArrayList<>();

        // "Previous" action
        PendingIntent rewindIntent = PendingIntent.getBroadcast(this, 2, new Intent("media_control").putExtra("control_type", 1), 0);
        Icon rewindIcon = Icon.createWithResource(PlayerActivity.this, R.drawable.ic_player_previous_button);
        actions.add(new RemoteAction(rewindIcon, "Previous", "Previous", rewindIntent));

        // "Play"/"Pause" toggle action. If video is playing, show "Pause". If video is paused or in
        // a buffering state, "Play".
        PendingIntent playPauseIntent = PendingIntent.getBroadcast(this, isPlaying ? 1 : 0, new Intent("media_control").putExtra("control_type", 0), 0);
        Icon playPauseIcon = Icon.createWithResource(PlayerActivity.this, isPlaying ? R.drawable.ic_player_pause_button : R.drawable.ic_player_play_button);
        RemoteAction playPauseAction = new RemoteAction(playPauseIcon, isPlaying ? "Pause" : "Play", isPlaying ? "Pause" : "Play", playPauseIntent);
        playPauseAction.setEnabled(isEnabled);
        actions.add(playPauseAction);

        // "Next" action
        PendingIntent fastForwardIntent = PendingIntent.getBroadcast(this, 3, new Intent("media_control").putExtra("control_type", 2), 0);
        Icon fastForwardIcon = Icon.createWithResource(PlayerActivity.this, R.drawable.ic_player_next_button);
        actions.add(new RemoteAction(fastForwardIcon, "Next", "Next", fastForwardIntent));

        PictureInPictureParams params = new PictureInPictureParams.Builder()
                .setActions(actions)
                .build();

        // Applied only while the activity is alive and the picture-in-picture app-op is
        // MODE_ALLOWED. Any other mode skips the update, and an IllegalStateException finishes the
        // task as collapse does.
        if (!isFinishing() && !isDestroyed() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);

                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        appInfo.uid, getPackageName());

                switch (mode) {
                    case AppOpsManager.MODE_ALLOWED:
                        try {
                            setPictureInPictureParams(params);
                        } catch (IllegalStateException e) {
                            finishAndRemoveTask();
                        }
                        break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The own package is always installed
            }
        }
    }
}
