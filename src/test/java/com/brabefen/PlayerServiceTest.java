/*
 * Runs the same player as a service with an overlay window instead of an activity. It does this by
 * forcing PlayerLauncher's static pipSupported flag to false through reflection and restoring it
 * after each test. launch passes each started service intent to one ServiceController, creating
 * the service on the first call and delivering later actions as new start commands. The page and
 * queue helpers come from PlayerActivityTest, and views are found from the root of the shared
 * YoutubePlayer view inside the overlay.
 */
package com.brabefen;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static com.brabefen.PlayerActivityTest.A;
import static com.brabefen.PlayerActivityTest.B;
import static com.brabefen.PlayerActivityTest.C;
import static com.brabefen.PlayerActivityTest.js;
import static com.brabefen.PlayerActivityTest.load;
import static com.brabefen.PlayerActivityTest.page;
import static com.brabefen.PlayerActivityTest.queue;
import static com.brabefen.PlayerActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: without picture-in-picture the player is a service with an overlay window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class PlayerServiceTest {
    private Field pip;
    /**
     * pipSupported is static, so its value lasts across tests in the JVM; the old value is kept
     * here to put back in tearDown.
     */
    private boolean pipBefore;
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        pip = PlayerLauncher.class.getDeclaredField("pipSupported");
        pip.setAccessible(true);
        // getBoolean(null) and setBoolean(null, ...) work only because the field is static.
        pipBefore = pip.getBoolean(null);
        pip.setBoolean(null, false);
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when the test has already destroyed the service, as the first test does.
        if (PlayerService.isRunning()) service.destroy();
        pip.setBoolean(null, pipBefore);
        app.pause().stop().destroy();
    }

    /** Sends the action as PlayerLauncher does and hands the started service intent to the service. */
    private void launch(String action, Serializable song) {
        PlayerLauncher.launchPlayer(main, action, song);
        Intent intent = shadowOf(main).getNextStartedService();
        // The first launch creates the service from its intent; later ones reuse the running
        // service with the new intent, as a second startService to a running service would.
        service = service == null ? Robolectric.buildService(PlayerService.class, intent).create() : service.withIntent(intent);
        // Each launch delivers one start command with flags 0 and start id 1.
        service.startCommand(0, 1);
        TestSupport.waitFor(() -> true);
    }

    private static View root() {
        // The player view is one shared instance whose root is the overlay's layout, so all player
        // views are looked up from there.
        return YoutubePlayer.getInstance().getRootView();
    }

    private static String title() {
        return String.valueOf(((TextView) root().findViewById(R.id.track_title)).getText());
    }

    @Test
    public void playsTheQueueCollapsesOnBackAndHomeAndStops() throws Exception {
        launch("play_now_playlist", new ArrayList<>(Arrays.asList(A, B, C)));
        assertTrue(PlayerService.isRunning());
        // The overlay's root is a BackKeyLayout, which is what receives the back key dispatched
        // below.
        assertTrue(root() instanceof BackKeyLayout);
        page("onPlayerReady");
        assertEquals(load(A), js());
        assertEquals("Harbour Lights", title());
        assertEquals(Arrays.asList("Harbour Lights", "Salt and Wind", "The Last Ferry Home"), rows(root()));

        // A tapped queue row plays; the end of a song plays the next one.
        queue(root()).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(load(B), js());
        assertEquals("Salt and Wind", title());
        page("onPlayerStateChanged", 0);
        assertEquals(load(C), js());
        // C heads the history, so the latest song played goes to its front.
        assertEquals("The Last Ferry Home", PlaylistManager.getHistoryPlaylist().getVideos().get(0).getTitle());

        // Back collapses to the small player; expand_player brings it back; home collapses too.
        root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(PlayerService.PanelState.COLLAPSED, service.get().getState());
        assertFalse(root().findViewById(R.id.songs_queue).isShown());
        launch("expand_player", null);
        assertEquals(PlayerService.PanelState.EXPANDED, service.get().getState());
        assertTrue(root().findViewById(R.id.songs_queue).isShown());
        // The close-system-dialogs broadcast with reason homekey stands for the home button.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        TestSupport.waitFor(() -> true);
        assertEquals(PlayerService.PanelState.COLLAPSED, service.get().getState());

        service.destroy();
        assertFalse(PlayerService.isRunning());
        // Destroying the service detaches the shared player view from the overlay and stops the
        // video.
        assertNull(YoutubePlayer.getInstance().getParent());
        assertEquals("javascript:stopVideo();", js());
    }

    @Test
    public void queueMenuStartsRadioAndShares() throws Exception {
        launch("play_now", A);
        // The second launch reuses the running service and appends B.
        launch("add_to_queue", B);
        page("onPlayerReady");
        RecyclerView rv = queue(root());
        // The view holder of row 1 (B) is itself the menu click listener, so items can be handed
        // to it without showing a popup.
        PopupMenu.OnMenuItemClickListener row = (PopupMenu.OnMenuItemClickListener) rv.findViewHolderForAdapterPosition(1);
        MenuBuilder menu = new MenuBuilder(service.get());
        // The PopupMenu's inflater fills a MenuBuilder with the song menu, giving real items
        // carrying the share and radio ids.
        new PopupMenu(service.get(), rv).getMenuInflater().inflate(R.menu.player_song_menu, menu);

        row.onMenuItemClick(menu.findItem(R.id.song_menu_share));
        TestSupport.waitFor(() -> true);
        Intent share = shadowOf(service.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://links.example/"));
        assertEquals("https://www.youtube.com/watch?v=mR2salt0wnd",
                com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getLink(Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT))).toString());
        // Sharing also collapses the panel.
        assertEquals(PlayerService.PanelState.COLLAPSED, service.get().getState());

        row.onMenuItemClick(menu.findItem(R.id.song_menu_start_radio));
        TestSupport.waitFor(() -> rows(root()).size() > 2);
        // Radio on B replaces the queue with B first, then its related songs, beginning with The
        // Last Ferry Home and Harbour Lights.
        assertEquals(Arrays.asList("Salt and Wind", "The Last Ferry Home", "Harbour Lights"), rows(root()).subList(0, 3));
        assertEquals(6, rows(root()).size());
        // The radio's song is loaded and shown, although A was playing before.
        assertEquals(load(B), js());
        assertEquals("Salt and Wind", title());
    }
}
