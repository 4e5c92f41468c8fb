/*
 * Robolectric tests of the Library screen's rows and its backup flow, plus helpers that build
 * songs, playlists and channels, save a library, find rows and read dialogs. Library data reaches
 * the screen in one of two ways. It can be saved to the com.brabefen.settings preferences before
 * launch, or set through PlaylistManager and pushed with broadcastUpdate. The backup helper drives
 * the row's dialog, the account chooser intent and its result. Export and import are checked
 * against the _v2_user_data Firestore collection, one document per account name. Each test closes
 * everything through MainActivityTest's cleanup.
 */
package com.brabefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabefen.cache.LibraryCache;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 Library rows and J3 Backup and restore, on the Library screen MainActivity opens first. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    /**
     * Row titles as shown on screen. Each row's list is also found under the view id
     * title.hashCode().
     */
    static final String MY = "My playlists", FAV_PL = "Favorite playlists", FAV_ART = "Favorite artists", BACKUP = "Backup and restore";

    /**
     * A song with only url and title set. Every other field keeps its default: an empty duration
     * text and a "-1" view count.
     */
    static YoutubeSong song(String id, String title) {
        YoutubeSong song = new YoutubeSong();
        song.setUrl("https://www.youtube.com/watch?v=" + id);
        song.setTitle(title);
        return song;
    }

    static LocalPlaylistV2 local(String title, YoutubeSong... songs) {
        LocalPlaylistV2 playlist = new LocalPlaylistV2();
        playlist.setTitle(title);
        // Adds to the list that getVideos returns, which relies on a new LocalPlaylistV2 already
        // holding a non-null list.
        playlist.getVideos().addAll(Arrays.asList(songs));
        return playlist;
    }

    static YoutubePlaylist favoritePlaylist() {
        YoutubePlaylist playlist = new YoutubePlaylist();
        // The playlist id is set to a full playlist URL.
        playlist.setPlaylistId("https://www.youtube.com/playlist?list=PLmarlowEssential");
        playlist.setTitle("Marlow Reed Essentials");
        return playlist;
    }

    static YoutubeChannelV2 artist() {
        YoutubeChannelV2 channel = new YoutubeChannelV2();
        channel.setId("UCqA7mX2fLk9pR4tV8wZ1bNc");
        channel.setUrl("https://www.youtube.com/channel/UCqA7mX2fLk9pR4tV8wZ1bNc");
        channel.setTitle("Marlow Reed");
        return channel;
    }

    /** Saves a library under the v2 keys, as the app keeps it between launches. */
    static void saveLibrary(Context context, Object local, Object playlists, Object artists) {
        Gson gson = new Gson();
        // Each list is written as Gson JSON under its v2 key. commit() writes synchronously, so
        // the library is stored before the activity reads it.
        context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE).edit()
                .putString("local_playlists_v2", gson.toJson(local))
                .putString("favorite_playlists_v2", gson.toJson(playlists))
                .putString("favorite_artists_v2", gson.toJson(artists)).commit();
    }

    static MainActivity launch() throws Exception {
        // Starts through MainActivityTest's launcher intent, then waits until LibraryFragment is
        // the fragment shown, so callers never see an earlier screen.
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcher()).get();
        TestSupport.waitFor(() -> MainActivityTest.shown(activity) instanceof LibraryFragment);
        return activity;
    }

    static View row(MainActivity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.content_layout);
        // Walks the children of content_layout in their current on-screen order and returns the
        // first whose category_title matches. A missing title fails the test.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.category_title)).getText().toString().equals(title))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    /** The shown text of a row: its empty text if visible, otherwise its items' titles. */
    static String rowText(MainActivity activity, String title) {
        View row = row(activity, title);
        TextView description = row.findViewById(R.id.category_description);
        // An empty row shows its description text instead of a list.
        if (description.getVisibility() == View.VISIBLE) return description.getText().toString();
        RecyclerView list = row.findViewById(title.hashCode());
        // Waits until every adapter item has a child view, so the titles read are the whole list
        // and not a partly laid out one.
        TestSupport.waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            items.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        // Formatted like List.toString, for example "[Road trip]".
        return items.toString();
    }

    static void broadcastUpdate(Context context) {
        // LocalBroadcastManager delivers on the main looper, so idling it lets LibraryFragment
        // rebuild its rows before the caller asserts.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LibraryFragment.ACTION_UI_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        // Idles first so a dialog posted to the main looper is already showing when the latest one
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Reads the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @After
    public void closeAll() {
        new MainActivityTest().closeAll();
    }

    @Test
    public void emptyRowsShowTheirTextsAndRefillOnUpdate() throws Exception {
        MainActivity activity = launch();
        // With nothing saved, each row shows its empty text instead of a list.
        assertEquals("No playlists yet. Add songs to a playlist from a song's menu.", rowText(activity, MY));
        assertEquals("No favorite playlists yet. Tap the heart on a playlist to add it here.", rowText(activity, FAV_PL));
        assertEquals("No favorite artists yet. Tap the heart on an artist to add them here.", rowText(activity, FAV_ART));

        // The player records a watched song; its update broadcast refills the rows with the history.
        PlaylistManager.addToHistory(activity, song("mR1harbour0", "Harbour Lights"));
        // Idling lets the queued update reach the fragment before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Watch history]", rowText(activity, MY));
        // History alone does not count as a filled row, so the order is unchanged.
        assertEquals(Arrays.asList(MY, FAV_PL, FAV_ART, BACKUP), MainActivityTest.rowTitles(activity));
    }

    @Test
    public void firstFilledRowMovesUp() throws Exception {
        MainActivity activity = launch();
        ArrayList<LocalPlaylistV2> locals = new ArrayList<>(Collections.singletonList(local("Road trip", song("mR1harbour0", "Harbour Lights"))));
        ArrayList<YoutubePlaylist> playlists = new ArrayList<>(Collections.singletonList(favoritePlaylist()));
        ArrayList<YoutubeChannelV2> artists = new ArrayList<>(Collections.singletonList(artist()));
        ArrayList<LocalPlaylistV2> noLocals = new ArrayList<>();
        ArrayList<YoutubePlaylist> noPlaylists = new ArrayList<>();
        ArrayList<YoutubeChannelV2> noArtists = new ArrayList<>();
        // Each case holds the local playlists, the favorite playlists, the favorite artists, and
        // then the expected row order. Filled rows come first in the fixed order My, Favorite
        // playlists, Favorite artists. Empty rows follow in that same order, and Backup and
        // restore stays last. So favorite artists alone gives Favorite artists, My playlists,
        // Favorite playlists.
        Object[][] cases = {
                {noLocals, playlists, noArtists, "[Favorite playlists, My playlists, Favorite artists, Backup and restore]"},
                {noLocals, noPlaylists, artists, "[Favorite artists, My playlists, Favorite playlists, Backup and restore]"},
                {noLocals, playlists, artists, "[Favorite playlists, Favorite artists, My playlists, Backup and restore]"},
                {locals, noPlaylists, artists, "[My playlists, Favorite artists, Favorite playlists, Backup and restore]"},
                {locals, playlists, artists, "[My playlists, Favorite playlists, Favorite artists, Backup and restore]"},
        };
        // All cases share one activity, so each broadcast must reorder whatever rows the previous
        // case left.
        for (Object[] c : cases) {
            // Unchecked casts out of the Object table, matching the list types PlaylistManager
            // takes.
            PlaylistManager.setLocalPlaylists((ArrayList<LocalPlaylistV2>) c[0]);
            PlaylistManager.setFavoritePlaylists((ArrayList<YoutubePlaylist>) c[1]);
            PlaylistManager.setFavoriteChannels((ArrayList<YoutubeChannelV2>) c[2]);
            broadcastUpdate(activity);
            assertEquals(c[3], MainActivityTest.rowTitles(activity).toString());
        }
    }

    @Test
    public void tappingRowItemsOpensTheirScreensAndReselectScrollsUp() throws Exception {
        // Saved before launch, so the rows are filled from preferences as on a fresh start.
        saveLibrary(RuntimeEnvironment.getApplication(), Collections.singletonList(local("Road trip", song("mR1harbour0", "Harbour Lights"))),
                Collections.singletonList(favoritePlaylist()), Collections.singletonList(artist()));
        MainActivity activity = launch();
        assertEquals("[Road trip]", rowText(activity, MY));
        assertEquals("[Marlow Reed Essentials]", rowText(activity, FAV_PL));
        assertEquals("[Marlow Reed]", rowText(activity, FAV_ART));

        // Each entry gives the row title, the expected fragment's simple class name, and the
        // screen title it must show.
        String[][] taps = {{MY, "PlaylistFragment", "Road trip"}, {FAV_PL, "PlaylistFragment2", "Marlow Reed Essentials"}, {FAV_ART, "ChannelFragment", "Marlow Reed"}};
        for (String[] tap : taps) {
            RecyclerView list = row(activity, tap[0]).findViewById(tap[0].hashCode());
            // Taps the first item in that row's list.
            list.getChildAt(0).performClick();
            TestSupport.waitFor(() -> MainActivityTest.shown(activity).getClass().getSimpleName().equals(tap[1]));
            assertEquals(tap[2], TestSupport.shownTitle(activity));
            // Waits for the opened screen's list before going back.
            MainActivityTest.waitForList(activity);
            activity.onBackPressed();
            // Back must return to LibraryFragment before the next row's list can be looked up.
            TestSupport.waitFor(() -> MainActivityTest.shown(activity) instanceof LibraryFragment);
        }

        // Reselecting Library scrolls the filled screen back to the top.
        NestedScrollView scroll = activity.findViewById(R.id.scroll_view);
        scroll.scrollTo(0, 100);
        // Confirms the scroll really moved, so the check after reselecting is a real change back
        // to zero.
        assertNotEquals(0, scroll.getScrollY());
        activity.findViewById(R.id.navigation_library).performClick();
        // Idles the main looper for a second of simulated time before the position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, scroll.getScrollY());
    }

    /** Taps the Backup and restore row, then Export or Import, and answers the account picker. */
    static void backup(MainActivity activity, int button, String account) {
        // Opens the backup dialog, whose message must match before a button is pressed.
        row(activity, BACKUP).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Export your library to your account, or import a library you exported before.", message(dialog));
        // Callers pass BUTTON_POSITIVE for Export and BUTTON_NEUTRAL for Import.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The account chooser must be started for a result. Its action is checked, then the chosen
        // account is returned under the authAccount extra.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        // Idling lets the result be handled before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LibraryCache stored(String account) {
        // toObject returns null when no document exists for the account, which the empty-export
        // check relies on.
        return FirebaseFirestore.getInstance().collection("_v2_user_data").document(account).get().getResult().toObject(LibraryCache.class);
    }

    @Test
    public void exportStoresTheLibraryUnderTheAccount() throws Exception {
        MainActivity activity = launch();
        // An empty library is not exported.
        backup(activity, DialogInterface.BUTTON_POSITIVE, "t1-empty@example.com");
        // Exporting an empty library must not create a document for the account.
        assertEquals(null, stored("t1-empty@example.com"));

        // The library is saved and then loaded into PlaylistManager, because the running activity
        // has already read the empty one.
        saveLibrary(activity, Collections.singletonList(local("Road trip", song("mR1harbour0", "Harbour Lights"))),
                Collections.singletonList(favoritePlaylist()), Collections.emptyList());
        PlaylistManager.loadPlaylists(activity);
        backup(activity, DialogInterface.BUTTON_POSITIVE, "t1-export@example.com");
        assertEquals("Your library was exported to your account.", message(latestDialog()));
        LibraryCache cache = stored("t1-export@example.com");
        assertNotNull(cache);
        assertEquals("Road trip", cache.getLocalPlaylists().get(0).getTitle());
        assertEquals("Marlow Reed Essentials", cache.getFavoritePlaylists().get(0).getTitle());
        assertTrue(cache.getFavoriteChannels().isEmpty());
        // Export stamps a creation time, which import later shows in its confirm message.
        assertNotNull(cache.getCreateTimestamp());
    }

    @Test
    public void importAsksWithTheDateAndRestoresTheLibrary() throws Exception {
        // Written straight to Firestore, then read back for the creation time the confirm message
        // must show.
        FirebaseFirestore.getInstance().collection("_v2_user_data").document("t1-import@example.com").set(new LibraryCache(
                new ArrayList<>(Collections.singletonList(local("Backed up", song("pL1neonrain", "Neon Rain")))),
                new ArrayList<>(Collections.singletonList(favoritePlaylist())), new ArrayList<>(Collections.singletonList(artist()))));
        Date created = stored("t1-import@example.com").getCreateTimestamp();
        MainActivity activity = launch();
        backup(activity, DialogInterface.BUTTON_NEUTRAL, "t1-import@example.com");
        AlertDialog confirm = latestDialog();
        // The expected date uses the default locale's date format, so the app's message must be
        // formatted the same way.
        assertEquals("Replace your library with the backup from " + SimpleDateFormat.getDateInstance().format(created) + "?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the restore finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Backed up]", rowText(activity, MY));
        assertEquals("[Marlow Reed]", rowText(activity, FAV_ART));
        // Saved: a new launch reads the same library.
        PlaylistManager.loadPlaylists(activity);
        assertEquals("Backed up", PlaylistManager.getLocalPlaylists().get(0).getTitle());
        assertEquals("Neon Rain", PlaylistManager.getLocalPlaylists().get(0).getVideos().get(0).getTitle());
        assertEquals("Marlow Reed Essentials", PlaylistManager.getFavoritePlaylists().get(0).getTitle());
        assertEquals("Marlow Reed", PlaylistManager.getFavoriteChannels().get(0).getTitle());
    }

    @Test
    public void importWithoutDateOrBackup() throws Exception {
        // A backup without its time shows N/A; one with only favorite artists keeps the other lists.
        Map<String, Object> data = new HashMap<>();
        // A plain map leaves out the creation time and both playlist lists, so the document
        // carries only favoriteChannels.
        data.put("favoriteChannels", Collections.singletonList(artist()));
        FirebaseFirestore.getInstance().collection("_v2_user_data").document("t1-nodate@example.com").set(data);
        // This local playlist must survive the import, since the backup holds no local list.
        saveLibrary(RuntimeEnvironment.getApplication(), Collections.singletonList(local("Kept", song("mR1harbour0", "Harbour Lights"))),
                Collections.emptyList(), Collections.emptyList());
        MainActivity activity = launch();
        backup(activity, DialogInterface.BUTTON_NEUTRAL, "t1-nodate@example.com");
        AlertDialog confirm = latestDialog();
        assertEquals("Replace your library with the backup from N/A?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Kept]", rowText(activity, MY));
        assertEquals("[Marlow Reed]", rowText(activity, FAV_ART));

        // An account with no document gets the no-backup message instead of a confirm dialog.
        backup(activity, DialogInterface.BUTTON_NEUTRAL, "t1-nobody@example.com");
        assertEquals("There is no exported library for this account.", message(latestDialog()));
    }
}
