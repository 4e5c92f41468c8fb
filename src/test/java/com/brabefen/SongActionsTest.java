/*
 * Drives the per-song actions of search-result rows in a MainActivity launched under Robolectric.
 * Each test first searches a query that yields exactly two rows. It then taps, long-presses or
 * picks a menu item on a row by adapter position, and checks what reached the player, the share
 * intent, the saved playlists or the channel screen. Rows are looked up afresh on every call to
 * row, never kept across steps. Dialog steps go through latestDialog and press, which run queued
 * main-thread work after each button so the result is stored before the next assertion.
 */
package com.brabefen;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static com.brabefen.LibraryFragmentTest.latestDialog;
import static com.brabefen.PlaylistScreensTest.list;
import static com.brabefen.PlaylistScreensTest.playerStarted;
import static com.brabefen.PlaylistScreensTest.prefs;
import static com.brabefen.PlaylistScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the song rows of SongListAdapter2, here in the search results for "harbour". */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        activity = PlaylistScreensTest.launch();
        list = list(SearchTest.search(activity, "harbour"));
        // The search answer arrives asynchronously, and every test addresses positions 0 and 1, so
        // both rows must be laid out before any test step runs.
        TestSupport.waitFor(() -> list.getChildCount() == 2); // Harbour Lights, Whisk It (Harbour Lights Remix)
    }

    private SongListAdapter2.SongViewHolder row(int position) {
        // Returns null when the position is not currently laid out, and the cast assumes every row
        // here is a SongViewHolder.
        return (SongListAdapter2.SongViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Picks an item of the row's song menu, as the popup the menu button opens hands it to the row. */
    private void menu(int position, int itemId) {
        // The real popup is opened first so the row runs its own button handling. A second popup
        // is inflated from the same menu resource only to obtain a MenuItem carrying the real id,
        // which is then handed straight to the row's listener.
        row(position).menuButton.performClick();
        PopupMenu popup = new PopupMenu(activity, row(position).menuButton);
        popup.inflate(R.menu.song_menu);
        // The assertion checks that the row consumed the item rather than passing it on.
        assertTrue(row(position).onMenuItemClick(popup.getMenu().findItem(itemId)));
        // A condition that is already true makes waitFor idle the main looper exactly once, so
        // work posted by the action runs before the caller asserts.
        TestSupport.waitFor(() -> true);
    }

    static void press(int button) {
        // The button is one of the AlertDialog.BUTTON_* constants and is looked up on whichever
        // dialog was shown last.
        latestDialog().getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    /**
     * Concatenates each stored playlist's title with the list form of its song titles, in stored
     * order. For example, one playlist named First holding one song reads "First[song title]", so
     * the tests can check both contents and which playlist comes first.
     */
    private static String savedPlaylists() {
        StringBuilder saved = new StringBuilder();
        for (LocalPlaylistV2 playlist : new Gson().fromJson(prefs(RuntimeEnvironment.getApplication(), "local_playlists_v2"), LocalPlaylistV2[].class)) {
            saved.append(playlist.getTitle()).append(titles(playlist.getVideos()));
        }
        return saved.toString();
    }

    @Test
    public void tapLongPressPlayNextAndAddToQueue() {
        // A tap and a long press take different player actions, play now and add to queue, and
        // performLongClick returning true shows the row consumed the long press.
        row(1).itemView.performClick();
        assertEquals(Collections.singletonList("Whisk It (Harbour Lights Remix)"), playerStarted("play_now"));
        assertTrue(row(0).itemView.performLongClick());
        assertEquals(Collections.singletonList("Harbour Lights"), playerStarted("add_to_queue"));
        menu(0, R.id.song_menu_play_next);
        assertEquals(Collections.singletonList("Harbour Lights"), playerStarted("play_next"));
        menu(1, R.id.song_menu_add_to_queue);
        assertEquals(Collections.singletonList("Whisk It (Harbour Lights Remix)"), playerStarted("add_to_queue"));
    }

    @Test
    public void shareSendsTheShortLink() {
        menu(0, R.id.song_menu_share);
        // The share action starts an activity rather than showing a dialog, so the intent is taken
        // from the application's queue of started activities.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://links.example/"));
        // The shared text is a short link, and resolving it through the dynamic-links lookup must
        // give back the watch page of the row's video.
        assertEquals("https://www.youtube.com/watch?v=mR1harbour0", com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getLink(Uri.parse(link)).toString());
        // Any dialog shown while the link was being built must be gone once the share has started.
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void addToPlaylistCreatesOrChooses() {
        // No playlist yet: the create dialog opens at once.
        menu(0, R.id.song_menu_add_to_playlist);
        ((EditText) latestDialog().findViewById(R.id.input)).setText("First");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("First[Harbour Lights]", savedPlaylists());

        // The choose dialog's "create new" makes a second playlist, which goes first.
        menu(1, R.id.song_menu_add_to_playlist);
        press(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) latestDialog().findViewById(R.id.input)).setText("Second");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Second[Whisk It (Harbour Lights Remix)]First[Harbour Lights]", savedPlaylists());

        // Choosing "First": the song goes on top of it and it moves to the front.
        menu(1, R.id.song_menu_add_to_playlist);
        ListView choices = latestDialog().getListView();
        // Index 1 is the playlist named First, because the playlist created just before was put in
        // front of it. performItemClick marks that choice before the positive button confirms it.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("First[Whisk It (Harbour Lights Remix), Harbour Lights]Second[Whisk It (Harbour Lights Remix)]", savedPlaylists());
        // The in-memory playlist list must agree with the stored order, not only the preferences.
        assertEquals("First", PlaylistManager.getLocalPlaylists().get(0).getTitle());
    }

    @Test
    public void artistOpensTheChannelAndRadioPlaysRelatedAfterTheSong() {
        menu(0, R.id.song_menu_start_radio);
        // The related videos come from the network while a dialog is showing, so the test waits
        // for it to close before reading what the player received.
        TestSupport.waitFor(() -> !latestDialog().isShowing());
        // The radio queue is the chosen song followed by its related videos, in the order the
        // backend lists them.
        assertEquals(Arrays.asList("Harbour Lights", "The Last Ferry Home", "Salt and Wind", "Oak Road (Acoustic)", "Paper Boats",
                "Kitchen Beat"), playerStarted("play_now_playlist"));

        menu(0, R.id.song_menu_artist);
        // The channel screen replaces the fragment in the frame container asynchronously, so the
        // title is read only once it is in place.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChannelFragment);
        assertEquals("Marlow Reed", TestSupport.shownTitle(activity));
        RecyclerView channelList = list(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
        // The channel's video list loads after the screen appears, so the test waits for all five
        // entries before checking the first.
        TestSupport.waitFor(() -> titles(channelList, true).size() == 5);
        assertEquals("Paper Boats", titles(channelList, false).get(0));
    }
}
