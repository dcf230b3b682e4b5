/*
 * Drives the self-update flow through the running activity. The flow opens with the update offer,
 * then accepting it leads to a refusal at the package check. Next, a retry against a deliberately
 * altered archive fails the integrity check and leaves the update cache empty. Last, a manual
 * check brings the offer back, and declining it keeps further checks quiet. next() polls for the
 * next result dialog and click() presses a button and drains pending work, so each step waits for
 * the one before it.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /** Lets the worker threads and the main looper run until a dialog other than the given one shows. */
    static AlertDialog next(AlertDialog current) throws Exception {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, because downloading and
        // verifying run off the main thread. The progress dialog is skipped so only a result
        // dialog is returned. On timeout it returns current unchanged, which makes the caller's
        // title check fail or, as in the last assertion, proves that nothing new appeared.
        for (int wait = 0; wait < 200; wait++) {
            MainActivityTest.idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != current && !"Downloading update".contentEquals(shadowOf(latest).getTitle())) return latest;
            Thread.sleep(25);
        }
        return current;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        MainActivityTest.idle();
    }

    @Test
    public void offersDownloadsAndChecksTheRelease() throws Exception {
        LedgerStandIn.start();
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcher());
        // Advances the main looper clock by twelve seconds so work posted with a delay at launch
        // gets to run before the offer is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        AlertDialog offer = next(null);
        assertEquals("Arya Ledger update available", shadowOf(offer).getTitle().toString());
        assertEquals("Version 1.5.0 is available. \n\nFaster widgets and a clearer offline page.", shadowOf(offer).getMessage().toString());
        click(offer, DialogInterface.BUTTON_POSITIVE);
        AlertDialog refused = next(offer);
        assertEquals("Update could not be prepared", shadowOf(refused).getTitle().toString());
        // Size and SHA-256 passed; Robolectric reads no signers from an archive, so the package check ends it.
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("Update package identity or version is invalid."));
        Path apk = LedgerStandIn.DATA.resolve("arya-ledger-1.5.0.apk");
        byte[] release = Files.readAllBytes(apk);
        byte[] changed = release.clone();
        // Flipping one bit of the last byte keeps the file size the same, so the size check still
        // passes and the SHA-256 check is what fails.
        changed[changed.length - 1] ^= 1;
        try {
            Files.write(apk, changed);
            click(refused, DialogInterface.BUTTON_POSITIVE);
            AlertDialog corrupt = next(refused);
            assertTrue(shadowOf(corrupt).getMessage().toString().startsWith("Downloaded update failed integrity verification."));
            // File.list() returns null when the folder is missing, so this requires the updates
            // folder to exist and be empty after the failed download.
            assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
        } finally {
            // Restores the original archive even when an assertion fails, so later tests get the
            // unaltered release.
            Files.write(apk, release);
        }
        // A settings message asking for a check must bring the offer up again after the earlier
        // refusals.
        MainActivityTest.settings(activity, "{\"action\":\"checkForUpdates\"}");
        AlertDialog again = next(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Arya Ledger update available", shadowOf(again).getTitle().toString());
        click(again, DialogInterface.BUTTON_NEGATIVE);
        MainActivityTest.settings(activity, "{\"action\":\"checkForUpdates\"}");
        // After the offer is declined, a second check must show no new dialog within the sleep
        // plus next()'s polling window.
        Thread.sleep(1500);
        assertSame(again, next(again));
    }
}
