/*
 * Checks the period-end screen, a WebView that loads the backend's period-end page. Back first
 * walks the page history, then warns with a toast, and only a further Back finishes the activity.
 * A page error swaps the web view for an error view, and the menu opens the about screen.
 */
package com.brirotra.apps.speakeasyproto;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeriodEndTest extends AppTestSupport {
    /**
     * Built in the field initialisers, so each test gets a freshly set-up activity and its web
     * view.
     */
    private PeriodEndActivity periodEnd = Robolectric.buildActivity(PeriodEndActivity.class).setup().get();
    private WebView web = (WebView) periodEnd.findViewById(R.id.web_view);

    private boolean back() {
        return periodEnd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsThePageAndBackWalksTheHistoryThenWarnsThenLeaves() {
        String page = app.getString(R.string.backend_base_url) + "/period-end";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // the user opened one more page
        shadowOf(web).pushEntryToHistory(page);
        shadowOf(web).pushEntryToHistory(page + "?more");

        // With two entries in the history, the first Back goes back one page and leaves nowhere
        // further back. The second Back only shows the toast, and the third finishes the activity.
        assertTrue(back());
        assertFalse(web.canGoBack());
        assertFalse(periodEnd.isFinishing());
        assertTrue(back());
        assertEquals(app.getString(R.string.toast_back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(periodEnd.isFinishing());
        assertTrue(back());
        assertTrue(periodEnd.isFinishing());
    }

    @Test
    public void pageErrorShowsTheErrorView() {
        // Feeding an error straight to the WebViewClient stands for a failed page load.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://127.0.0.1:1/");
        assertEquals(View.VISIBLE, periodEnd.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void aboutMenuShowsNameAndVersion() throws Exception {
        shadowOf(periodEnd).clickMenuItem(R.id.action_about);
        AboutActivity about = follow(periodEnd, AboutActivity.class);
        assertEquals("Call a Translator, version 1.3.5", ((TextView) about.findViewById(R.id.label_about)).getText().toString());
    }
}
