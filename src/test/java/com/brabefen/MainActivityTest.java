/*
 * Drives MainActivity under Robolectric the way a user would: it is started with a launcher intent
 * that may carry channel extras, and each test polls the fragment in the main container until the
 * expected screen shows. launch records every controller in a shared list, so closeAll can take
 * each one through pause, stop and destroy after the test. TestSupport.backend() is always called
 * before an activity is built.
 */
package com.brabefen;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** J1 Start: MainActivity as the launcher opens it, its two top-level screens, search, channel extras. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String CHANNEL = "https://www.youtube.com/channel/UCqA7mX2fLk9pR4tV8wZ1bNc";

    /**
     * Action MAIN with category LAUNCHER, the pair a home screen sends when it opens the app.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Static so the static helpers can add to it; closeAll clears it after each test, so it only
     * ever holds the current test's activities.
     */
    static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Launches MainActivity; closeAll destroys it, so its Library screen stops taking broadcasts. */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        TestSupport.backend();
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views exist when the test looks them up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        return controller;
    }

    @After
    public void closeAll() {
        for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
        launched.clear();
    }

    /** Waits until the list of the screen on top holds items (its answer has arrived). */
    static void waitForList(MainActivity activity) {
        // Polls instead of checking once, because the list fills only after the screen's request
        // is answered; a null adapter means the list is not bound yet.
        TestSupport.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.recyclerview);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
    }

    static Object shown(MainActivity activity) {
        // Whatever fragment sits in frame_container right now; callers test it with instanceof, so
        // a null before the first commit just keeps the wait going.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The row titles of the Library screen, top to bottom. */
    static List<String> rowTitles(MainActivity activity) {
        // Each child of content_layout is one row and must hold a category_title TextView,
        // otherwise the lookup or the cast throws.
        ViewGroup rows = activity.findViewById(R.id.content_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.category_title)).getText().toString());
        return titles;
    }

    @Test
    public void libraryFirstThenSearchOpensResultsAndBackPopsThem() throws Exception {
        MainActivity activity = launch(launcher()).get();
        TestSupport.waitFor(() -> shown(activity) instanceof LibraryFragment);
        assertEquals(Arrays.asList("My playlists", "Favorite playlists", "Favorite artists", "Backup and restore"), rowTitles(activity));

        activity.findViewById(R.id.navigation_search).performClick();
        TestSupport.waitFor(() -> shown(activity) instanceof SearchFragment);
        SearchView search = activity.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, search.getVisibility());

        // Passing true submits the query, and submitting is what swaps in the results screen.
        search.setQuery("marlow", true);
        TestSupport.waitFor(() -> shown(activity) instanceof SearchResultsFragment);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Waits for both the count and a bound first row, since the adapter can report items
        // before layout has made their view holders.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 5 && list.findViewHolderForAdapterPosition(0) != null);
        // Most viewed first, from the catalogue.
        assertEquals("The Last Ferry Home", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.track_title)).getText().toString());

        // Back returns to the search screen, which shows the results were pushed onto the back
        // stack over it.
        activity.onBackPressed();
        TestSupport.waitFor(() -> shown(activity) instanceof SearchFragment);
    }

    @Test
    public void channelExtrasOpenChannelAtLaunchAndWhileRunning() throws Exception {
        ActivityController<MainActivity> controller = launch(launcher().putExtra("channel_id", CHANNEL).putExtra("channel_title", "Marlow Reed"));
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> shown(activity) instanceof ChannelFragment);
        assertEquals("Marlow Reed", TestSupport.shownTitle(activity));
        // The channel's list must have filled before the test navigates up, so loading is checked
        // to complete, not only the fragment to appear.
        waitForList(activity);

        // Up pops the channel and returns to the Library.
        activity.onSupportNavigateUp();
        TestSupport.waitFor(() -> shown(activity) instanceof LibraryFragment);

        // This intent carries only the extras and no action; it reaches the running activity
        // through newIntent rather than a fresh launch, and the new channel replaces the Library.
        controller.newIntent(new Intent().putExtra("channel_id", "https://www.youtube.com/channel/UCz8Lr1vG4mJ7aP0oE3iS6hD").putExtra("channel_title", "Sofia Arden"));
        TestSupport.waitFor(() -> shown(activity) instanceof ChannelFragment);
        assertEquals("Sofia Arden", TestSupport.shownTitle(activity));
    }
}
