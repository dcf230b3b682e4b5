package com.alnezo.aryaledger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app the way its users do, with Robolectric as the host and the ledger stand-in as the
 * server, and prints what it shows (README: "Start the app"). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        LedgerStandIn.start();
        // Robolectric's own network has no internet; this machine reaches the stand-in over Wi-Fi.
        MainActivityTest.network(android.net.NetworkCapabilities.TRANSPORT_WIFI, true);
        String url = System.getProperty("url", "");
        MainActivity activity = MainActivityTest.launch(url.isEmpty()
                ? MainActivityTest.launcher() : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The start-up update check runs 12 s after start, then on a thread of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        for (int wait = 0; wait < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
            Thread.sleep(100);
            MainActivityTest.idle();
        }
        System.out.println("WebView loads: " + shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
        boolean offline = activity.findViewById(R.id.offline_view).getVisibility() == View.VISIBLE;
        System.out.println("Offline page: " + (offline
                ? ((TextView) activity.findViewById(R.id.offline_title)).getText() + " / "
                        + ((TextView) activity.findViewById(R.id.offline_message)).getText()
                : "hidden"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
    }
}
