/*
 * Robolectric tests of the channel screen inside MainActivity, run against the test backend. The
 * first test opens ChannelFragment with a YoutubeChannelV2. It then walks the latest and popular
 * chips, a failed popular load and its retry, play-all through the fab, and favorite toggling. The
 * second test opens the fragment with only channel_id and channel_title while the backend is
 * unreachable. It checks the error view and the favorite doing nothing, then restores the backend
 * and retries. The backend is switched by pointing the backend.url system property at
 * SearchTest.closedPort() and back, and loads started after each switch go to the new address.
 */
package com.brabefen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.brabefen.PlaylistScreensTest.list;
import static com.brabefen.PlaylistScreensTest.menu;
import static com.brabefen.PlaylistScreensTest.playerStarted;
import static com.brabefen.PlaylistScreensTest.prefs;
import static com.brabefen.PlaylistScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J6: ChannelFragment in MainActivity, opened with a channel object or with channel_id + channel_title. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
    /**
     * Channel id used by both tests. The backend serves the same six videos for it in two orders.
     */
    private static final String ID = "UCm5Yd2kQ9rT6wB1nH8vL3xZ";
    /**
     * The six titles in the latest chip's order. POPULAR holds the same titles in the popular
     * chip's order, here the exact reverse.
     */
    private static final List<String> NEWEST = Arrays.asList("Whisk It (Harbour Lights Remix)", "Spoon Funk", "Toaster Rave",
            "Saucepan Groove", "Teapot Bounce", "Kitchen Beat");
    private static final List<String> POPULAR = Arrays.asList("Kitchen Beat", "Teapot Bounce", "Saucepan Groove", "Toaster Rave", "Spoon Funk",
            "Whisk It (Harbour Lights Remix)");

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = PlaylistScreensTest.launch();
    }

    @Test
    public void channelObjectChipsPageFavoriteAndPlayAll() throws Exception {
        YoutubeChannelV2 channel = new YoutubeChannelV2();
        channel.setId(ID);
        channel.setUrl("https://www.youtube.com/channel/" + ID);
        channel.setTitle("Kettle Drum Club");
        // Banner under the backend's /img path, so the parallax image has something to load.
        channel.setBannerUrl(System.getProperty("backend.url") + "/img/" + ID + "/banner.png");
        // Passes the channel object under the "channel" key, the first of the two ways the
        // fragment can be opened.
        ChannelFragment fragment = PlaylistScreensTest.open(activity, new ChannelFragment(), PlaylistScreensTest.args("channel", channel));
        assertEquals("Kettle Drum Club", TestSupport.shownTitle(activity));
        ImageView banner = activity.findViewById(R.id.parallax_image);
        // A drawable appears only once the banner download has finished.
        TestSupport.waitFor(() -> banner.getDrawable() != null);

        // Latest: first page, then popular with its own pages, then latest goes on from its own token.
        RecyclerView list = list(fragment);
        // Waits for at least five titles, because the first latest page only needs to be showing
        // before popular is tapped.
        TestSupport.waitFor(() -> titles(list, false).size() >= 5);
        // Popular fails first: its error view, and retry asks for popular again.
        String backend = System.getProperty("backend.url");
        // Keeps the real address, then points the backend at a closed port so the popular request
        // fails.
        System.setProperty("backend.url", SearchTest.closedPort());
        fragment.getView().findViewById(R.id.chip_popular).performClick();
        View error = fragment.getView().findViewById(R.id.connection_error);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The address is restored before retrying. POPULAR can only come back if the retry asks
        // for popular again rather than latest.
        System.setProperty("backend.url", backend);
        fragment.getView().findViewById(R.id.retry_button).performClick();
        TestSupport.waitFor(() -> titles(list, true).size() == 6);
        assertEquals(POPULAR, titles(list, false));
        activity.findViewById(R.id.fab).performClick();
        // The fab must start the player with "play_now_playlist" and exactly the titles the list
        // shows, in their shown order.
        assertEquals(titles(list, false), playerStarted("play_now_playlist"));

        fragment.getView().findViewById(R.id.chip_latest).performClick();
        TestSupport.waitFor(() -> titles(list, true).size() == 6);
        // Switching back must show NEWEST, not the popular order the list last held.
        assertEquals(NEWEST, titles(list, false));

        // Favorite on and off, saved each time.
        assertTrue(menu(activity).performIdentifierAction(R.id.favorite, 0));
        assertTrue(prefs(activity, "favorite_artists_v2").contains(ID));
        // YoutubeChannelV2 does not override equals, so this passes only if the favorites list
        // holds the very instance the fragment was opened with.
        assertEquals(channel, PlaylistManager.getFavoriteChannels().get(0));
        assertTrue(menu(activity).performIdentifierAction(R.id.favorite, 0));
        assertFalse(prefs(activity, "favorite_artists_v2").contains(ID));
    }

    @Test
    public void channelIdAndTitleLoadTheChannelWithErrorRetry() throws Exception {
        // Saved before the try so the finally block restores it even when an assertion fails.
        // Otherwise later tests would run against the closed port.
        String backend = System.getProperty("backend.url");
        System.setProperty("backend.url", SearchTest.closedPort());
        try {
            Bundle args = new Bundle();
            // channel_id carries a full channel URL, not the bare id.
            args.putString("channel_id", "https://www.youtube.com/channel/" + ID);
            args.putString("channel_title", "Kettle Drum Club");
            ChannelFragment fragment = PlaylistScreensTest.open(activity, new ChannelFragment(), args);
            // The title comes from channel_title before anything has loaded.
            assertEquals("Kettle Drum Club", TestSupport.shownTitle(activity));
            View error = fragment.getView().findViewById(R.id.connection_error);
            // The channel load itself fails against the closed port.
            TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
            // Without the channel the favorite does nothing.
            menu(activity).performIdentifierAction(R.id.favorite, 0);
            // No favorite is stored while the channel object is missing.
            assertTrue(PlaylistManager.getFavoriteChannels().isEmpty());
            // Popular chosen before the channel has loaded: the channel loads first, then popular.
            fragment.getView().findViewById(R.id.chip_popular).performClick();
            // Still pointed at the closed port, so the channel load fails again and the error view
            // stays up.
            TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);

            System.setProperty("backend.url", backend);
            // A single retry has to bring up both the channel load and the popular list after it.
            fragment.getView().findViewById(R.id.retry_button).performClick();
            RecyclerView list = list(fragment);
            // The list stays hidden while the error shows, so the test waits for it to become
            // visible as well as filled.
            TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && titles(list, true).size() == 6);
            assertEquals(POPULAR, titles(list, false));
            // A successful load hides the error view again.
            assertEquals(View.GONE, error.getVisibility());
            fragment.getView().findViewById(R.id.chip_latest).performClick();
            TestSupport.waitFor(() -> titles(list, true).size() == 6);
            assertEquals(NEWEST, titles(list, false));
            ImageView banner = activity.findViewById(R.id.parallax_image);
            // The banner here can only come from the loaded channel, since none was passed in.
            TestSupport.waitFor(() -> banner.getDrawable() != null);

            assertTrue(menu(activity).performIdentifierAction(R.id.favorite, 0));
            // The stored favorite is the loaded channel, carrying the backend's title.
            assertEquals("Kettle Drum Club", PlaylistManager.getFavoriteChannels().get(0).getTitle());
            assertTrue(prefs(activity, "favorite_artists_v2").contains(ID));
        } finally {
            System.setProperty("backend.url", backend);
        }
    }
}
