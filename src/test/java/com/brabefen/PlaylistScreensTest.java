/*
 * Tests the online playlist screen (PlaylistFragment2) and the local playlist screen
 * (PlaylistFragment) inside a freshly launched MainActivity under Robolectric. launch() points the
 * backend setting at the backend and registers a Glide loader that records and redirects image
 * urls with a fixed https prefix. The static helpers (launch, open, list, titles, menu, prefs,
 * playerStarted) are shared by the other test classes. Each test opens a fragment into
 * frame_container with a Serializable playlist argument and waits for its view. It then drives the
 * toolbar menu, the play-all button and the list's ItemTouchHelper callback. Results are checked
 * on the rows shown, the adapter's songs and the JSON saved in preferences.
 */
package com.brabefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 PlaylistFragment2 (online playlist) and J7 PlaylistFragment (local playlist), hosted in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /** i.ytimg.com urls Glide was asked for (the backend serves them). */
    static final List<String> imageRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * The Glide instance that already has the redirecting loader, so the loader is prepended once
     * per instance; a different instance gets it again.
     */
    private static Glide redirected;
    private MainActivity activity;

    /** Launches MainActivity with the backend; Glide gets i.ytimg.com images from the backend (no other network). */
    static MainActivity launch() throws Exception {
        TestSupport.backend();
        // A PlayerActivity another test left created would take the launches as broadcasts.
        Field visible = PlayerActivity.class.getDeclaredField("isVisible");
        visible.setAccessible(true);
        visible.set(null, false);
        // Cleared on every launch so each test sees only the image urls it caused.
        imageRequests.clear();
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // This Glide already redirects, so only the activity still needs launching.
        if (glide == redirected) return Robolectric.buildActivity(MainActivity.class).setup().get();
        redirected = glide;
        // prepend puts this loader ahead of Glide's own String loaders, so matching urls reach it
        // first.
        glide.getRegistry().prepend(String.class, InputStream.class, new ModelLoaderFactory<String, InputStream>() {
            @Override
            public ModelLoader<String, InputStream> build(MultiModelLoaderFactory factory) {
                // Delegates to Glide's GlideUrl loader, so the fetch itself still goes through
                // Glide's HTTP stack.
                final ModelLoader<GlideUrl, InputStream> http = factory.build(GlideUrl.class, InputStream.class);
                return new ModelLoader<String, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(String url, int width, int height, Options options) {
                        imageRequests.add(url);
                        return http.buildLoadData(new GlideUrl(System.getProperty("backend.url") + "/img/" + url.substring(20)), width, height, options);
                    }

                    @Override
                    public boolean handles(String url) {
                        // Any other string falls through to the loaders registered after this one.
                        return url.startsWith("https://i.ytimg.com/");
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * putSerializable means the playlist types passed here must be Serializable.
     */
    static Bundle args(String key, Serializable value) {
        Bundle args = new Bundle();
        args.putSerializable(key, value);
        return args;
    }

    /** Opens a fragment in frame_container as the app's row taps do. */
    static <F extends Fragment> F open(MainActivity activity, F fragment, Bundle args) {
        fragment.setArguments(args);
        // addToBackStack lets onBackPressed pop back to the previous screen, which the drag test
        // relies on to leave the playlist.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
        // commit() is asynchronous, so this waits until the fragment's view exists before
        // returning it.
        TestSupport.waitFor(() -> fragment.getView() != null);
        return fragment;
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerview);
    }

    static List<String> titles(RecyclerView list, boolean scrollToEnd) {
        SongListAdapter2 adapter = (SongListAdapter2) list.getAdapter();
        // Scrolling to the last row takes the app's load-more path. The titles come from the
        // adapter's data, not the rows, so they include songs not laid out.
        if (scrollToEnd && adapter.getItemCount() > 0) list.scrollToPosition(adapter.getItemCount() - 1);
        return titles(adapter.getSongs());
    }

    static List<String> titles(List<YoutubeSong> songs) {
        List<String> titles = new ArrayList<>();
        for (YoutubeSong song : songs) titles.add(song.getTitle());
        return titles;
    }

    static Menu menu(MainActivity activity) {
        // The fragments' menu items live in the activity toolbar's menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static String prefs(Context context, String key) {
        // A missing key reads as "", so contains() checks on it are simply false.
        return context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE).getString(key, "");
    }

    /** The activity the last launchPlayer started: PlayerActivity with its action and songs. */
    static List<String> playerStarted(String action) {
        // getNextStartedActivity consumes the recorded start, so each call checks a newer launch.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        Serializable song = intent.getSerializableExtra("youtube_song");
        // Play all sends a list of songs and a single play sends one song; both are returned as
        // titles.
        return song instanceof List ? titles((List<YoutubeSong>) song) : Collections.singletonList(((YoutubeSong) song).getTitle());
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own activity.
        activity = launch();
    }

    private PlaylistFragment openLocal(LocalPlaylistV2 playlist) {
        return open(activity, new PlaylistFragment(), args("playlist", playlist));
    }

    /**
     * The playlist is inserted at index 0 and saved at once, so reloaded() finds it straight away.
     */
    private LocalPlaylistV2 savedLocal(String title, String... songs) {
        LocalPlaylistV2 playlist = LibraryFragmentTest.local(title);
        for (String s : songs) playlist.getVideos().add(LibraryFragmentTest.song(s, s));
        PlaylistManager.getLocalPlaylists().add(0, playlist);
        PlaylistManager.saveLocalPlaylists(activity);
        return playlist;
    }

    /** The saved local playlist with this title, read from the preferences, or null. */
    private LocalPlaylistV2 reloaded(String title) {
        // Parses the saved JSON on every call, so the result shows what was written, not the
        // in-memory objects.
        for (LocalPlaylistV2 playlist : new Gson().fromJson(prefs(activity, "local_playlists_v2"), LocalPlaylistV2[].class)) {
            if (title.equals(playlist.getTitle())) return playlist;
        }
        return null;
    }

    @Test
    public void onlinePlaylistPagesHeaderFavoriteAndPlayAll() {
        YoutubePlaylist playlist = new YoutubePlaylist();
        playlist.setPlaylistId("https://www.youtube.com/playlist?list=PLworkoutEnergy01");
        playlist.setTitle("Workout Energy");
        // The stored thumbnail is on the backend; the header is expected to use the first song's
        // picture instead.
        playlist.setThumbnail(System.getProperty("backend.url") + "/img/kD4toaster0/hqdefault.png");
        // Emptying Glide's memory cache forces the header picture to be requested again, so it
        // shows up in imageRequests.
        Glide.get(activity).clearMemory();
        PlaylistFragment2 fragment = open(activity, new PlaylistFragment2(), args("playlist", playlist));
        assertEquals("Workout Energy", TestSupport.shownTitle(activity));

        // Six songs in two pages of the backend, in the playlist's order, without repeats.
        RecyclerView list = list(fragment);
        // Each poll scrolls to the end, which loads the second page; six titles means both pages
        // arrived.
        TestSupport.waitFor(() -> titles(list, true).size() == 6);
        assertEquals(Arrays.asList("Toaster Rave", "Neon Rain", "Teapot Bounce", "Cassette Summer", "Saucepan Groove",
                "Midnight Arcade"), titles(list, false));

        // Header: the first song's picture.
        ImageView header = activity.findViewById(R.id.parallax_image);
        // The sddefault picture of the first song, kD4toaster0, is what the header loads.
        TestSupport.waitFor(() -> imageRequests.contains("https://i.ytimg.com/vi/kD4toaster0/sddefault.jpg") && header.getDrawable() != null);

        // Favorite on: saved first in the favorites; off: removed and saved.
        assertTrue(menu(activity).performIdentifierAction(R.id.favorite, 0));
        assertTrue(prefs(activity, "favorite_playlists_v2").contains("PLworkoutEnergy01"));
        // The new favorite sits at index 0 of the saved list.
        assertEquals("Workout Energy", new Gson().fromJson(prefs(activity, "favorite_playlists_v2"), YoutubePlaylist[].class)[0].getTitle());
        assertTrue(menu(activity).performIdentifierAction(R.id.favorite, 0));
        assertFalse(prefs(activity, "favorite_playlists_v2").contains("PLworkoutEnergy01"));

        // Play all: the player starts with the loaded songs as its queue.
        activity.findViewById(R.id.fab).performClick();
        // The player's queue equals the loaded songs in list order.
        assertEquals(titles(list, false), playerStarted("play_now_playlist"));
    }

    /** The ItemTouchHelper callback the fragment attached to its list. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // mCallback is ItemTouchHelper's own field. The helper is the list's first item
        // decoration, hence getItemDecorationAt(0).
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Returns null for a position that has no laid-out row.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The titles the rows show, top to bottom. */
    private static List<String> shownTitles(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int k = 0; k < list.getAdapter().getItemCount(); k++)
            shown.add(((TextView) row(list, k).itemView.findViewById(R.id.track_title)).getText().toString());
        return shown;
    }

    /**
     * The "land" qualifier gives the local list its two-column grid, which the moves below depend
     * on.
     */
    @Test
    @Config(qualifiers = "land")
    public void localPlaylistDragSwipeSavedAndEmptiedRemovedOnLeaving() throws Exception {
        LocalPlaylistV2 playlist = savedLocal("Drag list", "A", "B", "C");
        RecyclerView list = list(openLocal(playlist));
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.VISIBLE, row(list, 0).itemView.findViewById(R.id.drag_handle).getVisibility());
        // Lifting the finger from the handle starts no drag.
        row(list, 0).itemView.findViewById(R.id.drag_handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Field selected = ItemTouchHelper.class.getDeclaredField("mSelected");
        selected.setAccessible(true);
        assertNull(selected.get(list.getItemDecorationAt(0)));

        // In the two-column grid, dragging A one row down lands on C: A takes C's place and the
        // rows between move up, on screen, in the list, the playlist and the saved playlist alike.
        ItemTouchHelper.Callback callback = touchCallback(list);
        // Moving position 0 onto 2 removes A and inserts it at 2, so A,B,C becomes B,C,A rather
        // than swapping A and C.
        callback.onMove(list, row(list, 0), row(list, 2));
        // Waits for the layout after the move so the rows read below are current.
        TestSupport.waitFor(() -> !list.isLayoutRequested());
        assertEquals(Arrays.asList("B", "C", "A"), titles(list, false));
        assertEquals(Arrays.asList("B", "C", "A"), shownTitles(list));
        assertEquals(Arrays.asList("B", "C", "A"), titles(reloaded("Drag list").getVideos()));
        // Next to each other: C and A change places.
        callback.onMove(list, row(list, 1), row(list, 2));
        TestSupport.waitFor(() -> !list.isLayoutRequested());
        assertEquals(Arrays.asList("B", "A", "C"), titles(reloaded("Drag list").getVideos()));

        // Play all plays the list in its new order.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(Arrays.asList("B", "A", "C"), playerStarted("play_now_playlist"));

        // Swiping the middle row removes A from the list and from the saved playlist.
        callback.onSwiped(row(list, 1), ItemTouchHelper.LEFT);
        TestSupport.waitFor(() -> !list.isLayoutRequested());
        assertEquals(Arrays.asList("B", "C"), titles(list, false));
        assertEquals(Arrays.asList("B", "C"), titles(reloaded("Drag list").getVideos()));

        // Swiped empty, the playlist stays until the screen is left, then it is removed and saved.
        callback.onSwiped(row(list, 0), ItemTouchHelper.LEFT);
        TestSupport.waitFor(() -> !list.isLayoutRequested());
        callback.onSwiped(row(list, 0), ItemTouchHelper.RIGHT);
        // While the screen is shown, the empty playlist is still in the manager's list.
        assertTrue(PlaylistManager.getLocalPlaylists().contains(playlist));
        // Leaving the screen is what removes the empty playlist and saves the list.
        activity.onBackPressed();
        TestSupport.waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PlaylistFragment));
        assertFalse(PlaylistManager.getLocalPlaylists().contains(playlist));
        assertNull(reloaded("Drag list"));
    }

    @Test
    public void libraryRowReboundToAnEmptyPlaylistDropsTheOldPictureAndColour() {
        // savedLocal inserts at index 0, so "With song" becomes row 0 and "Empty" row 1.
        savedLocal("Empty");
        savedLocal("With song", "mR1harbour0");
        // Refreshes the library screen so its "My" row lists the two new playlists.
        LibraryFragmentTest.broadcastUpdate(activity);
        // The row's nested list has MY's hashCode as its view id.
        RecyclerView list = LibraryFragmentTest.row(activity, LibraryFragmentTest.MY).findViewById(LibraryFragmentTest.MY.hashCode());
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        RecyclerView.ViewHolder holder = row(list, 0);
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnail);
        View background = holder.itemView.findViewById(R.id.thumbnail_holder);
        int placeholder = activity.getColor(R.color.placeholder);
        // Waits until row 0 shows its song's picture and a background colour other than the
        // placeholder.
        TestSupport.waitFor(() -> thumbnail.getDrawable() != null && ((ColorDrawable) background.getBackground()).getColor() != placeholder);

        // The row recycled for the playlist without songs shows neither the old picture nor its colour.
        list.getAdapter().bindViewHolder(holder, 1);
        assertNull(thumbnail.getDrawable());
        assertEquals(placeholder, ((ColorDrawable) background.getBackground()).getColor());
    }

    @Test
    public void localPlaylistRenameAndDeleteDialogs() {
        LocalPlaylistV2 playlist = savedLocal("Old name", "A");
        openLocal(playlist);
        // Opens the rename dialog; the positive button applies the text typed into its input.
        assertTrue(menu(activity).performIdentifierAction(R.id.rename, 0));
        ((EditText) LibraryFragmentTest.latestDialog().findViewById(R.id.input)).setText("New name");
        SongActionsTest.press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> "New name".equals(TestSupport.shownTitle(activity)));
        // The saved playlist carries the new title and no playlist is saved under the old one.
        assertNotNull(reloaded("New name"));
        assertNull(reloaded("Old name"));

        // Confirming deletion closes the screen and removes the playlist from the saved list.
        assertTrue(menu(activity).performIdentifierAction(R.id.delete, 0));
        SongActionsTest.press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PlaylistFragment));
        assertNull(reloaded("New name"));
    }

    @Test
    public void historyHasNoRenameDeleteOrDrag() {
        // The song is added only in memory; the screen shows the history object it is given.
        PlaylistManager.getHistoryPlaylist().getVideos().add(LibraryFragmentTest.song("Heard", "Heard"));
        RecyclerView list = list(openLocal(PlaylistManager.getHistoryPlaylist()));
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // The history screen adds no rename or delete item to the menu and hides its rows' drag
        // handles.
        assertNull(menu(activity).findItem(R.id.rename));
        assertNull(menu(activity).findItem(R.id.delete));
        assertEquals(View.GONE, row(list, 0).itemView.findViewById(R.id.drag_handle).getVisibility());
    }
}
