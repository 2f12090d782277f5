/*
 * Checks a full start. The activity reaches RESUMED, the loaded page has its build placeholders
 * filled in and points at the configured local server, and the bound interface is an
 * AndroidBridge. The splash stays until the page reports ready. The test then checks that a back
 * press and a pause reach the page as WebApp scripts.
 */
package com.zalvadex.Goalify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvadex.Goalify.bridges.AndroidBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLoadsThePageBindsTheBridgeAndDropsTheSplashWhenThePageSaysSo() {
        AppHarness app = AppHarness.start();
        assertTrue(app.activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
        String page = app.page().data;
        // Any leftover placeholder token means the page template was loaded without being filled
        // in.
        assertFalse(page.contains("__BUILD_DATE__") || page.contains("__SBHEIGHT__") || page.contains("__NBHEIGHT__"));
        assertTrue(page.contains("2025-06-25T13:46:27Z"));
        assertEquals("http://127.0.0.1:18395/", app.page().baseUrl);
        assertTrue(app.bridge instanceof AndroidBridge);

        assertTrue(app.activity.showSplash_);
        app.pageReady();
        assertFalse(app.activity.showSplash_);
        // With the page ready, the start's signal reaches it
        assertNotNull(app.awaitScript("WebApp.didBecomeActive()"));

        // back and leaving the app are signalled to the page
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(app.awaitScript("WebApp.back()"));
        // Pausing sends the resign call and the background call as one script, in that order.
        app.controller.pause();
        assertNotNull(app.awaitScript("WebApp.willResignActive();WebApp.didEnterBackground();"));
    }
}
