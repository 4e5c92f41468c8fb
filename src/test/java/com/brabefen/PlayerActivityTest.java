/*
 * Plays the part of the web page behind the player in order to test PlayerActivity end to end.
 * Each test starts MainActivity, asks PlayerLauncher to start the player with an action plus a
 * song or a list, and builds the activity from whatever intent was started. page() then calls the
 * JavaInterface bridge as the page's script would, and js() reads back the last script the player
 * evaluated; this is how the effect of every control is checked. The queue list is laid out by
 * hand so that every row has a view. The helpers song, load, page, js, queue and rows are also
 * used by PlayerServiceTest.
 */
package com.brabefen;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the player activity as PlayerLauncher starts it, driven through its page bridge and views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class PlayerActivityTest {
    /**
     * Channel id shared by all three songs; song() builds each song's channel URL from it.
     */
    static final String MARLOW = "UCqA7mX2fLk9pR4tV8wZ1bNc";
    /**
     * Three songs of one channel, with durations in seconds: A's 214 shows as 3:34 and B's 187 as
     * 3:07.
     */
    static final YoutubeSong A = song("mR1harbour0", "Harbour Lights", 214), B = song("mR2salt0wnd", "Salt and Wind", 187),
            C = song("mR3lastferr", "The Last Ferry Home", 246);
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private ActivityController<PlayerActivity> player;
    /**
     * Rebuilt whenever a launch starts a new PlayerActivity and after recreate, so tests read it
     * again instead of holding an older reference.
     */
    private PlayerActivity a;

    static YoutubeSong song(String id, String title, long seconds) {
        YoutubeSong s = new YoutubeSong();
        s.setUrl("https://www.youtube.com/watch?v=" + id);
        s.setChannelUrl("https://www.youtube.com/channel/" + MARLOW);
        s.setChannelTitle("Marlow Reed");
        s.setTitle(title);
        s.setDuration(seconds);
        return s;
    }

    /** Acts as the player page: calls the JavaInterface bridge method, then runs what it posted. */
    static void page(String method, Object... args) throws Exception {
        // The bridge object registered on the shared YoutubePlayer under the name JavaInterface,
        // which is the object the page's script would call.
        Object bridge = shadowOf(YoutubePlayer.getInstance()).getJavascriptInterface("JavaInterface");
        // Every declared method with that name is invoked with the same arguments, so args must
        // match its parameters; setAccessible lets it reach methods that are not public.
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        // The condition holds at once; the call stands for the step the doc comment names, letting
        // what the bridge posted run before the test looks.
        TestSupport.waitFor(() -> true);
    }

    static String js() {
        // Only the most recent script is kept, so each assertion has to follow the action it
        // checks before anything else evaluates script; null means nothing was evaluated yet.
        return shadowOf(YoutubePlayer.getInstance()).getLastEvaluatedJavascript();
    }

    static String load(YoutubeSong s) {
        // substring(32) drops the 32-character watch URL prefix that song() adds and keeps the id,
        // so for A this gives loadVideoAtTime with mR1harbour0 and a start time of 0.
        return "javascript:loadVideoAtTime(\"" + s.getUrl().substring(32) + "\", 0);";
    }

    @Before
    public void setUp() throws Exception {
        // The backend is set up before MainActivity is built, the same order launch keeps in
        // MainActivityTest.
        TestSupport.backend();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
    }

    @After
    public void tearDown() {
        // player stays null when no launch started an activity, and the && keeps a from being read
        // in that case; an activity that is already destroyed is not taken through the lifecycle
        // again.
        if (player != null && !a.isDestroyed()) player.pause().stop().destroy();
        app.pause().stop().destroy();
    }

    /** Sends the action as the app does; a started player activity is built from the started intent. */
    private void launch(String action, Serializable song) {
        // When the launcher starts no activity, as for an action sent to a player that is already
        // showing, player and a keep the current instance.
        PlayerLauncher.launchPlayer(main, action, song);
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null) {
            player = Robolectric.buildActivity(PlayerActivity.class, started).setup();
            a = player.get();
        }
        TestSupport.waitFor(() -> true);
    }

    /**
     * Queues A, B and C and marks the page ready, so A is loaded and later controls evaluate their
     * script at once.
     */
    private void launchThree() throws Exception {
        launch("play_now_playlist", new ArrayList<>(Arrays.asList(A, B, C)));
        page("onPlayerReady");
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        TestSupport.waitFor(() -> true);
    }

    private String text(int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** The queue list laid out in full, so every row has its view. */
    static RecyclerView queue(View root) {
        // Rows that are not laid out get no view holder, so the list is measured and laid out at
        // an exact 1000 by 3000 px, tall enough for the six rows the tests reach, before positions
        // are looked up.
        RecyclerView rv = root.findViewById(R.id.songs_queue);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    /** The titles the queue list shows, top to bottom. */
    static List<String> rows(View root) {
        RecyclerView rv = queue(root);
        List<String> titles = new ArrayList<>();
        // Walks the adapter count rather than the child count and reads each row's track_title; a
        // row without a view holder would throw here, which queue() prevents.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            titles.add(String.valueOf(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_title)).getText()));
        return titles;
    }

    private List<String> rows() {
        // The decor view is the root of the activity's window, so the lookup covers the whole
        // player layout.
        return rows(a.getWindow().getDecorView());
    }

    private int icon(int id) {
        // Robolectric records the resource a drawable was created from, so icons are compared by
        // their R.drawable id rather than by pixels.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheQueueWithItsControlsAndKeepsItAcrossRecreation() throws Exception {
        launch("play_now_playlist", new ArrayList<>(Arrays.asList(A, B, C)));
        assertEquals(Arrays.asList("Harbour Lights", "Salt and Wind", "The Last Ferry Home"), rows());
        assertEquals("Harbour Lights", text(R.id.track_title));
        assertEquals("Marlow Reed", text(R.id.channel_title));
        assertEquals("3:34", text(R.id.duration));
        // The video waits for the page, then loads; the song goes to the watch history (saved).
        assertNull(js());
        page("onPlayerReady");
        assertEquals(load(A), js());
        assertEquals("Harbour Lights", PlaylistManager.getHistoryPlaylist().getVideos().get(0).getTitle());
        // The history is stored in the settings preferences under history_playlist_v2; finding the
        // video id there shows it was written out, not only kept in memory.
        assertTrue(a.getSharedPreferences("com.brabefen.settings", 0).getString("history_playlist_v2", "").contains("mR1harbour0"));

        // The page reporting state 1 shows the pause icon and state 2 the play icon, and the play
        // button sends the opposite command to the page.
        page("onPlayerStateChanged", 1);
        assertEquals(R.drawable.ic_player_pause_button, icon(R.id.play_button));
        click(R.id.play_button);
        assertEquals("javascript:pauseVideo();", js());
        page("onPlayerStateChanged", 2);
        assertEquals(R.drawable.ic_player_play_button, icon(R.id.play_button));
        click(R.id.play_button);
        assertEquals("javascript:playVideo();", js());

        // Time labels and seek bar follow the page; a report one second behind the shown one is dropped.
        page("onCurrentTimeChanged", 75, 214, 300);
        // The seek bar sits in the last view of the player's layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Found by position, the first child of the root's third child, so any change to the
        // layout's order breaks this lookup.
        SeekBar seekBar = (SeekBar) ((ViewGroup) layout.getChildAt(2)).getChildAt(0);
        assertEquals("1:15", text(R.id.current_time));
        assertEquals("3:34", text(R.id.duration));
        // 75 of 214 seconds is 0.3505 of the way, which on the 0 to 1000 scale used in the seek
        // below is 350.
        assertEquals(350, seekBar.getProgress());
        // 74 is one second behind the 75 already shown, so this report is dropped.
        page("onCurrentTimeChanged", 74, 214, 300);
        assertEquals("1:15", text(R.id.current_time));
        // 3725 seconds is 1 hour 2 minutes 5 seconds and 4000 is 1 hour 6 minutes 40 seconds, so
        // past an hour the labels gain an hours field.
        page("onCurrentTimeChanged", 3725, 4000, 0);
        assertEquals("1:02:05", text(R.id.current_time));
        assertEquals("1:06:40", text(R.id.duration));
        // Brings the position back to 100 of 200 seconds, so the drag below works against a known
        // duration of 200.
        page("onCurrentTimeChanged", 100, 200, 0);
        // A drag on the seek bar seeks the page to the same share of the duration.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 4f, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seekBar.getWidth() / 4f, 5, 0));
        // Progress over 1000 times the 200-second duration; near 250 that is 50, and the 40 to 60
        // window allows for the touch not landing on an exact quarter of the track.
        int to = Math.round(seekBar.getProgress() / 1000f * 200);
        assertTrue(to > 40 && to < 60);
        assertEquals("javascript:seekTo(" + to + ",true);", js());
        // The time label takes the seek target at once, before the page reports any new time.
        assertEquals(YoutubeSong.formatDuration(0, to / 60, to % 60), text(R.id.current_time));

        // Next loads B's id and previous goes back to A; the final next leaves B playing for the
        // recreation below.
        click(R.id.next_button);
        assertEquals(load(B), js());
        assertEquals("Salt and Wind", text(R.id.track_title));
        assertEquals("3:07", text(R.id.duration));
        click(R.id.previous_button);
        assertEquals(load(A), js());
        click(R.id.next_button);

        // Recreation keeps the queue and resumes the playing song.
        player.recreate();
        // recreate() destroys and rebuilds the activity, so a must be read again from the
        // controller.
        a = player.get();
        TestSupport.waitFor(() -> true);
        assertEquals(Arrays.asList("Harbour Lights", "Salt and Wind", "The Last Ferry Home"), rows());
        assertEquals("Salt and Wind", text(R.id.track_title));
        // The rebuilt activity loads B again, so the current song survives along with the queue
        // order.
        assertEquals(load(B), js());
    }

    @Test
    public void repeatModesAtTheQueueEndAndShuffleKeepThePlayingSong() throws Exception {
        launchThree();
        click(R.id.next_button);
        click(R.id.next_button);
        // Two nexts from A leave C, the last song, loaded.
        assertEquals(load(C), js());
        // Reported as paused, so the play button sends playVideo, which becomes the last script
        // before the song ends.
        page("onPlayerStateChanged", 2);
        click(R.id.play_button);
        // OFF: the end of the last song stops there.
        page("onPlayerStateChanged", 0);
        // playVideo is still the last script, so reaching the end with repeat off loaded nothing.
        assertEquals("javascript:playVideo();", js());
        assertEquals("The Last Ferry Home", text(R.id.track_title));
        // ALL wraps to the first song.
        click(R.id.repeat_button);
        page("onPlayerStateChanged", 0);
        assertEquals(load(A), js());
        // ONE replays the same song.
        click(R.id.repeat_button);
        // The second press gives the repeat-one icon.
        assertEquals(R.drawable.ic_player_repeat_one_button, icon(R.id.repeat_button));
        // Moves the last script away from load(A), so the assertion after the song ends proves A
        // was loaded again and not left over from the wrap above.
        click(R.id.play_button);
        page("onPlayerStateChanged", 0);
        assertEquals(load(A), js());
        assertEquals("Harbour Lights", text(R.id.track_title));
        click(R.id.repeat_button);
        // A third press brings back the plain repeat icon, so the modes cycle off, all, one and
        // back to off; repeat is left off here.
        assertEquals(R.drawable.ic_player_repeat_button, icon(R.id.repeat_button));

        // Shuffle keeps the playing song in its row, and off again restores the order around it.
        List<String> order = Arrays.asList("Harbour Lights", "Salt and Wind", "The Last Ferry Home");
        // B, the middle song, is playing at row 1 while shuffle is toggled.
        click(R.id.next_button);
        // Repeated because each shuffle is random; several rounds give a wrong order more chances
        // to show.
        for (int i = 0; i < 4; i++) {
            click(R.id.shuffle_button);
            assertEquals("Salt and Wind", rows().get(1));
            click(R.id.shuffle_button);
            assertEquals(order, rows());
        }
        click(R.id.shuffle_button);
        List<String> shuffled = rows();
        // Shuffling does not reload the playing song.
        assertEquals(load(B), js());
        click(R.id.next_button);
        // B keeps row 1, so the song after it in shuffled order is at row 2, and that is what next
        // plays.
        String playing = shuffled.get(2);
        assertEquals(playing, text(R.id.track_title));
        click(R.id.shuffle_button);
        assertEquals(order, rows());
        // Repeat goes to all so that the next below wraps: if the playing song is The Last Ferry
        // Home at index 2, (2 + 1) % 3 picks Harbour Lights.
        click(R.id.repeat_button);
        click(R.id.next_button);
        assertEquals(order.get((order.indexOf(playing) + 1) % 3), text(R.id.track_title));
    }

    @Test
    public void actionsWhileVisibleAndQueueDragAndSwipe() throws Exception {
        launch("play_now", A);
        page("onPlayerReady");
        assertEquals(load(A), js());
        launch("add_to_queue", B);
        launch("play_next", C);
        // add_to_queue appends B after A, and play_next puts C right after the playing A, which
        // gives A, C, B.
        assertEquals(Arrays.asList("Harbour Lights", "The Last Ferry Home", "Salt and Wind"), rows());
        launch("expand_player", null);
        // With the player already showing, expand_player makes it start nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        RecyclerView rv = queue(a.getWindow().getDecorView());
        // ItemTouchHelper attaches itself as an item decoration, so the first decoration is the
        // helper; its private mCallback is read by reflection so drags and swipes can be driven
        // directly.
        ItemTouchHelper helper = (ItemTouchHelper) rv.getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // Drag: only onto a neighbour; the playing song keeps playing at its new place.
        assertFalse(callback.canDropOver(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(2)));
        // Moving row 0 (A, playing) onto row 1 gives C, A, B; next then loads B, which shows A was
        // still the current song at its new row.
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        assertEquals(Arrays.asList("The Last Ferry Home", "Harbour Lights", "Salt and Wind"), rows());
        click(R.id.next_button);
        assertEquals(load(B), js());
        // Swipe before the playing song: it stays the playing one.
        swipe(callback, 0);
        assertEquals(Arrays.asList("Harbour Lights", "Salt and Wind"), rows());
        // Previous from B now reaches A, so removing C moved the playing position along with the
        // rows.
        click(R.id.previous_button);
        assertEquals(load(A), js());
        // Swipe of the playing song plays the one that slid in, or the new last one.
        swipe(callback, 0);
        // Removing the playing A from A, B leaves B in row 0, and B is loaded.
        assertEquals(Arrays.asList("Salt and Wind"), rows());
        assertEquals(load(B), js());
        launch("add_to_queue", C);
        click(R.id.next_button);
        // C is playing as the last row, so removing it plays the new last song, B.
        swipe(callback, 1);
        assertEquals(load(B), js());
        // The last song is never removed.
        swipe(callback, 0);
        assertEquals(Arrays.asList("Salt and Wind"), rows());

        // Close empties the queue and ends the player.
        click(R.id.close_button);
        // Read from a freshly laid-out queue, so the adapter's size is taken after the close.
        assertEquals(0, queue(a.getWindow().getDecorView()).getAdapter().getItemCount());
        assertTrue(a.isFinishing());
    }

    /** The player page reloads only for its own load error and is waited for again; seeks use plain digits. */
    @Test
    public void pageReloadsForItsOwnErrorAndSeeksInPlainDigits() throws Exception {
        launchThree();
        // The player view is one shared instance, so its WebViewClient is the one the player
        // installed.
        YoutubePlayer view = YoutubePlayer.getInstance();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Makes about:blank the last loaded URL, so any reload afterwards shows up as a different
        // URL.
        view.loadUrl("about:blank");
        // A failing picture or script of the page leaves the playing page alone.
        client.onReceivedError(view, request(false), error());
        // Two seconds of main looper time cover the one-second reload delay, so an unchanged URL
        // means no reload was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        // The page still counts as ready, so next loads B at once.
        click(R.id.next_button);
        assertEquals(load(B), js());

        // The page's own error reloads it a second later, and the next song waits for it to be ready.
        client.onReceivedError(view, request(true), error());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("https://storage.googleapis.com/yt_player/player_v2.html", shadowOf(view).getLastLoadedUrl());
        // load(B) stays the last script: the next song, C, waits while the reloaded page is not
        // ready.
        click(R.id.next_button);
        assertEquals(load(B), js());
        page("onPlayerReady");
        // The reloaded page reporting ready releases the wait and loads C.
        assertEquals(load(C), js());

        // A locale that writes other digits still seeks with 0-9.
        Locale saved = Locale.getDefault();
        // The default locale is shared by the whole JVM, so finally restores it even if seekTo
        // throws, keeping other tests unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            view.seekTo(90, true);
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("javascript:seekTo(90,true);", js());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only the main-frame flag varies between calls; the other methods return fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://storage.googleapis.com/yt_player/player_v2.html");
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error() {
        // Both calls pass this same error, so only the main-frame flag decides whether the page
        // reloads.
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
    }

    private void swipe(ItemTouchHelper.Callback callback, int position) {
        // A left swipe on the row at position, read from a freshly laid-out queue so its view
        // holder exists; the removal is then let run.
        callback.onSwiped(queue(a.getWindow().getDecorView()).findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void collapsesToPictureInPictureWithItsActions() throws Exception {
        // Declared before launchThree so the player finds picture-in-picture available when it
        // checks.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        launchThree();
        // Reported as playing, so the screen-off broadcast has something to pause.
        page("onPlayerStateChanged", 1);
        // Screen off pauses what is playing.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.waitFor(() -> true);
        assertEquals("javascript:pauseVideo();", js());

        // Back collapses into picture-in-picture, leaving the video alone.
        a.onBackPressed();
        assertTrue(a.isInPictureInPictureMode());
        assertFalse(a.isFinishing());
        assertFalse(a.findViewById(R.id.songs_queue).isShown());
        assertFalse(a.findViewById(R.id.play_button).isShown());
        // The mode change is delivered by hand before the window's actions are looked up.
        a.onPictureInPictureModeChanged(true, new Configuration());
        // The window's actions: next, previous, play/pause.
        PendingIntent.getBroadcast(a, 3, new Intent("media_control"), PendingIntent.FLAG_NO_CREATE).send();
        TestSupport.waitFor(() -> true);
        assertEquals(load(B), js());
        // Request code 2 is previous, back to A; code 1 toggles play and pause, and with the song
        // playing it pauses.
        PendingIntent.getBroadcast(a, 2, new Intent("media_control"), PendingIntent.FLAG_NO_CREATE).send();
        TestSupport.waitFor(() -> true);
        assertEquals(load(A), js());
        PendingIntent.getBroadcast(a, 1, new Intent("media_control"), PendingIntent.FLAG_NO_CREATE).send();
        TestSupport.waitFor(() -> true);
        assertEquals("javascript:pauseVideo();", js());

        // Actions while collapsed bring the player back.
        launch("expand_player", null);
        // The running player, not main, starts a PlayerActivity intent to bring itself back.
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(a.findViewById(R.id.songs_queue).isShown());
        assertTrue(a.findViewById(R.id.play_button).isShown());
        // A dismissed window ends the player.
        player.pause().stop();
        a.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(a.isFinishing());
    }

    @Test
    public void songActionsOpenTheAppChannelPlaylistShareAndRadio() throws Exception {
        launch("play_now", A);
        click(R.id.open_app_button);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.channel_thumbnail);
        // These are the extras MainActivityTest sends to open a channel: channel_id holds the full
        // channel URL and channel_title the name.
        Intent channel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("https://www.youtube.com/channel/" + MARLOW, channel.getStringExtra("channel_id"));
        assertEquals("Marlow Reed", channel.getStringExtra("channel_title"));

        // Add to playlist: with none yet, a new one is named and saved with the song.
        click(R.id.add_to_playlist);
        // No playlists exist yet, so the dialog is the one asking for a new name in its input
        // field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("Road trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("Road trip", PlaylistManager.getLocalPlaylists().get(0).getTitle());
        assertEquals("Harbour Lights", PlaylistManager.getLocalPlaylists().get(0).getVideos().get(0).getTitle());
        // Saved under local_playlists_v2 in the settings preferences, not only held in
        // PlaylistManager.
        assertTrue(a.getSharedPreferences("com.brabefen.settings", 0).getString("local_playlists_v2", "").contains("Road trip"));

        // Share offers a short link to the share sheet.
        click(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://links.example/"));
        // The link stands for the song's own watch page.
        assertEquals("https://www.youtube.com/watch?v=mR1harbour0",
                com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getLink(Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT))).toString());

        // Start radio: the song first, then its related songs, replace the queue.
        click(R.id.start_radio);
        // The radio's songs arrive later, so the test waits for more than the first row.
        TestSupport.waitFor(() -> rows().size() > 1);
        // Six rows: the song itself and five related ones, the first of which is The Last Ferry
        // Home.
        assertEquals(6, rows().size());
        assertEquals("Harbour Lights", rows().get(0));
        assertEquals("The Last Ferry Home", rows().get(1));
    }
}
