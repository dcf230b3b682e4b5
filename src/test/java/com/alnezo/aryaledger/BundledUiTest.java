/*
 * Checks BundledUi's two static path filters without Robolectric. One decides which request paths
 * are served from bundled files. The other refuses asset paths with traversal, dot or empty
 * segments, backslashes or no leading slash.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BundledUiTest {
    @Test
    public void servesOnlyTheAssetFolderAndTheListedRootFiles() {
        assertTrue(BundledUi.isLocalResource("/assets/app.js"));
        assertTrue(BundledUi.isLocalResource("/favicon.ico"));
        // A listed root file matches only as the whole path, not as a prefix.
        assertFalse(BundledUi.isLocalResource("/favicon.ico/x"));
        assertFalse(BundledUi.isLocalResource("/index.html"));
        assertFalse(BundledUi.isLocalResource(null));
    }

    @Test
    public void refusesPathsThatLeaveThePublicFolder() {
        assertTrue(BundledUi.isSafeAssetPath("/assets/js/app.js"));
        assertFalse(BundledUi.isSafeAssetPath("/assets/../secret"));
        assertFalse(BundledUi.isSafeAssetPath("/assets/./app.js"));
        assertFalse(BundledUi.isSafeAssetPath("/assets//app.js"));
        assertFalse(BundledUi.isSafeAssetPath("/assets/a\\b.js"));
        assertFalse(BundledUi.isSafeAssetPath("assets/app.js"));
        assertFalse(BundledUi.isSafeAssetPath(null));
    }
}
