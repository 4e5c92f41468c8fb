/*
 * Holds helpers the Robolectric tests share: starting the local backend once and routing the app's
 * network to it, polling the main looper until an asynchronous condition holds, and reading the
 * title the app bar really shows. The port lives in a static field, so repeated backend() calls
 * reuse one server and only re-apply the system properties.
 */
package com.brabefen;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the backend replacement on a free port, and waiting for async work. */
final class TestSupport {
    /**
     * Zero means no server has been started yet in this class loader.
     */
    private static int port;

    /** Starts the backend replacement once per sandbox and points the app's hosts at it. */
    static void backend() throws java.io.IOException {
        if (port == 0) port = backend.BackendServer.start(0);
        // Re-applied on every call, because tests that redirect backend.url elsewhere call
        // backend() again afterwards to restore it.
        System.setProperty("backend.url", "http://127.0.0.1:" + port);
        // Images the code loads straight from https hosts go to a closed local port, not outside.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling comes before the check, so callbacks already posted run first. A condition
            // that becomes true on the last pass before the deadline still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which is what ends the loop on timeout.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives background threads time to deliver their answers to the
                // main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The title the bar shows: the collapsing layout's own when it draws one, else the toolbar's. */
    static String shownTitle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        CollapsingToolbarLayout collapsing = activity.findViewById(R.id.collapsing_toolbar);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(collapsing.isTitleEnabled() ? collapsing.getTitle() : toolbar.getTitle());
    }
}
