/*
 * Robolectric test that plays two songs and checks the chart document the app writes to the
 * Firestore test backend. It signs in, deletes the chart, starts MainActivity with a German
 * network country, and hooks the "player_visible" broadcast to write a known server time before
 * the first play. The first launch must create the chart with the channel's title and id and a
 * count of 1 under DE for that week. The second launch follows a much later server time, yet must
 * add to the same week.
 */
package com.brabefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J10: a played song's channel is counted in _v2_artist_chart per country and server-time week. */
@RunWith(RobolectricTestRunner.class)
public class ChannelChartTest {
    /**
     * Document path of the chart for PlayerActivityTest.MARLOW, the channel whose counts both
     * plays must raise.
     */
    private static final String CHART = "_v2_artist_chart/" + PlayerActivityTest.MARLOW;
    private ActivityController<PlayerActivity> player;
    private BroadcastReceiver serverClock;
    private ActivityController<MainActivity> app;
    private MainActivity main;

    private static void setServerTime(Date date) {
        // Overwrites the timestamp field of tools/server_time with the given instant as a
        // Firestore Timestamp.
        FirebaseFirestore.getInstance().document("tools/server_time").set(Collections.singletonMap("timestamp", new Timestamp(date)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> weeks() {
        // Returns null until the chart document exists, and otherwise the week-to-count map under
        // countries.DE. Counts come back as Double, which is why the assertions compare with 1.0
        // and Double.valueOf(2).
        Map<String, Object> doc = FirebaseFirestore.getInstance().document(CHART).get().getResult().toObject(Map.class);
        return doc == null ? null : (Map<String, Object>) ((Map<String, Object>) doc.get("countries")).get("DE");
    }

    @After
    public void tearDown() {
        // The receiver is unregistered from the same LocalBroadcastManager it was registered with.
        // player is null-checked because the test can fail before the player is built.
        if (serverClock != null) LocalBroadcastManager.getInstance(main).unregisterReceiver(serverClock);
        if (player != null) player.pause().stop().destroy();
        app.pause().stop().destroy();
    }

    @Test
    public void countsPlaysPerCountryAndServerWeek() throws Exception {
        TestSupport.backend();
        FirebaseAuth.getInstance().signInAnonymously();
        // Deleting first makes the counts start from zero, whatever an earlier run left in the
        // backend.
        FirebaseFirestore.getInstance().document(CHART).delete();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        // The network country "de" is what puts the counts under the DE key that weeks() reads.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        // The server time the player stamps on start is replaced by a known one (Wednesday of
        // US week 7 of 2021) before the first song is played.
        serverClock = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setServerTime(new Date(1612958400000L));
            }
        };
        // Registered before the launch so the very first "player_visible" broadcast already finds
        // the receiver.
        LocalBroadcastManager.getInstance(main).registerReceiver(serverClock, new IntentFilter("player_visible"));

        PlayerLauncher.launchPlayer(main, "play_now", PlayerActivityTest.A);
        // Robolectric only records the intent MainActivity started, so the player is built from
        // that intent by hand.
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Polls until the DE map exists, meaning the first play has been counted.
        TestSupport.waitFor(() -> weeks() != null);
        Map<String, Object> doc = FirebaseFirestore.getInstance().document(CHART).get().getResult().toObject(Map.class);
        assertEquals("Marlow Reed", doc.get("title"));
        assertEquals(PlayerActivityTest.MARLOW, doc.get("id"));
        assertEquals(Collections.singletonMap("2021.7", 1.0), weeks());

        // The server time is read once: a later one does not move the second play to another week.
        setServerTime(new Date(1655294400000L));
        // This launch goes to the player already open, which is why the final assertion finds no
        // newly started activity.
        PlayerLauncher.launchPlayer(main, "play_now", PlayerActivityTest.B);
        TestSupport.waitFor(() -> Double.valueOf(2).equals(weeks().get("2021.7")));
        // A single key shows the later server time opened no second week.
        assertEquals(1, weeks().size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
