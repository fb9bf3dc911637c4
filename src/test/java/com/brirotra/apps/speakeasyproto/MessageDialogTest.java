/*
 * Shows a two-button message dialog from a fragment's child fragment manager and checks what Back
 * does. A cancelable dialog closes and reports BUTTON_NEGATIVE to the hosting fragment. A dialog
 * that is not cancelable stays open and reports nothing.
 */
package com.brirotra.apps.speakeasyproto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.brirotra.apps.speakeasyproto.widgets.MessageDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MessageDialogTest extends AppTestSupport {
    /** A screen part that asks through the dialog and keeps the answers it gets. */
    public static class Asker extends Fragment implements MessageDialogFragment.DialogResultListener {
        /**
         * Each result the dialog reports, in order. JUnit builds a new test instance per test, so
         * the list starts empty every time.
         */
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onResult(String tag, int result) {
            results.add(result);
        }
    }

    private final Asker asker = new Asker();

    private Dialog ask(boolean cancelable) throws Exception {
        MainActivity main = skippedUserOnMain();
        // commitNow attaches the fragment at once, so its child fragment manager can show the
        // dialog straight away.
        main.getSupportFragmentManager().beginTransaction().add(asker, "asker").commitNow();
        MessageDialogFragment.showMessageDialog(asker.getChildFragmentManager(), "ask", "Title", "Message",
                android.R.string.ok, android.R.string.cancel, cancelable);
        // The dialog is shown through a fragment transaction, so the looper must run before
        // getLatestDialog can find it.
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backCancelsACancelableDialogAndTellsTheListener() throws Exception {
        Dialog dialog = ask(true);
        dialog.onBackPressed();
        pump();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(DialogInterface.BUTTON_NEGATIVE), asker.results);
    }

    @Test
    public void backLeavesADialogThatIsNotCancelableOpen() throws Exception {
        Dialog dialog = ask(false);
        dialog.onBackPressed();
        pump();
        assertTrue(dialog.isShowing());
        assertTrue(asker.results.isEmpty());
    }
}
