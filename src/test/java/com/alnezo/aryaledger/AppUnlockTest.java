/*
 * Drives NativeAuthBridge directly under Robolectric by passing JSON request strings to receive
 * and reading the replies that SessionTest.Replies collects. The bridge helper loads the company
 * login page first, so the origin check against the WebView's current URL accepts COMPANY.
 * Biometric availability is switched through Robolectric's BiometricManager shadow. The tests
 * check capability reports, error codes, cancel handling and the exact reply envelope.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class AppUnlockTest {
    static final String COMPANY = MainActivityTest.COMPANY;

    static NativeAuthBridge bridge(MainActivity activity) {
        WebView web = MainActivityTest.web(activity);
        web.loadUrl(COMPANY + "/login");
        // The lambda reads web.getUrl() each time it runs, so the allowed origin follows whatever
        // the WebView loaded last rather than a value captured here.
        return new NativeAuthBridge(activity, false, origin -> HostedNavigation.isSameAllowedOrigin(origin, web.getUrl()));
    }

    static ShadowBiometricManager biometrics(MainActivity activity) {
        return Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    @Test
    public void answersCapabilitiesAuthenticateAndCancel() throws Exception {
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcher());
        NativeAuthBridge bridge = bridge(activity);
        SessionTest.Replies replies = new SessionTest.Replies();
        bridge.receive("{\"id\":\"a0\",\"action\":\"capabilities\"}", COMPANY, replies);
        assertTrue(replies.last().getJSONObject("data").getJSONObject("biometric").getBoolean("available"));
        // With authentication switched off before the second capabilities request, appUnlock and
        // biometric report unavailable, and the next authenticate call must fail.
        biometrics(activity).setCanAuthenticate(false);
        bridge.receive("{\"id\":\"a1\",\"action\":\"capabilities\",\"version\":1}", COMPANY, replies);
        JSONObject capabilities = replies.last().getJSONObject("data");
        assertEquals(1, capabilities.getInt("bridgeVersion"));
        assertFalse(capabilities.getJSONObject("appUnlock").getBoolean("available"));
        assertFalse(capabilities.getJSONObject("biometric").getBoolean("available"));
        assertEquals("not_enrolled", capabilities.getJSONObject("deviceCredential").getString("status"));
        assertFalse(capabilities.getJSONObject("passkeys").getBoolean("supported"));
        bridge.receive("{\"id\":\"a2\",\"action\":\"authenticate\"}", COMPANY, replies);
        assertEquals("error", replies.last().getString("status"));
        // The authenticate error code must equal the appUnlock status string reported just before
        // it, whatever that string is.
        assertEquals(capabilities.getJSONObject("appUnlock").getString("status"), replies.last().getJSONObject("error").getString("code"));
        bridge.receive("{\"id\":\"a3\",\"action\":\"cancel\",\"targetId\":\"a2\"}", COMPANY, replies);
        assertEquals("{\"version\":1,\"id\":\"a3\",\"action\":\"cancel\",\"status\":\"ok\",\"data\":{}}", replies.last().toString());
        // An id with a space is rejected as invalid_request; the reply then carries a null id but
        // still echoes the action.
        bridge.receive("{\"id\":\"a 4\",\"action\":\"capabilities\"}", COMPANY, replies);
        assertEquals("{\"version\":1,\"id\":null,\"action\":\"capabilities\",\"status\":\"error\",\"error\":{\"code\":\"invalid_request\",\"message\":\"The native-auth request is invalid.\"}}",
                replies.last().toString());
        // For an unknown action sent with version 2, the reply keeps the id but sets action to
        // null.
        bridge.receive("{\"id\":\"a5\",\"action\":\"unlock\",\"version\":2}", COMPANY, replies);
        assertEquals("a5", replies.last().getString("id"));
        assertTrue(replies.last().isNull("action"));
    }

    @Test
    public void promptsForUnlockOnceAndCancelsFromThePage() throws Exception {
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcher());
        biometrics(activity).setCanAuthenticate(true);
        NativeAuthBridge bridge = bridge(activity);
        SessionTest.Replies first = new SessionTest.Replies();
        bridge.receive("{\"id\":\"u1\",\"action\":\"authenticate\"}", COMPANY, first);
        MainActivityTest.idle();
        // While the prompt is pending, the first request gets no reply yet, so its collector is
        // still empty after idling.
        assertTrue(first.messages.isEmpty());
        SessionTest.Replies second = new SessionTest.Replies();
        bridge.receive("{\"id\":\"u2\",\"action\":\"authenticate\"}", COMPANY, second);
        assertEquals("busy", second.last().getJSONObject("error").getString("code"));
        // Cancel names u1 by its id: the cancel itself answers ok on the second collector, and the
        // pending authenticate then ends with user_canceled on the first.
        bridge.receive("{\"id\":\"u3\",\"action\":\"cancel\",\"targetId\":\"u1\"}", COMPANY, second);
        assertEquals("ok", second.last().getString("status"));
        assertEquals("user_canceled", first.last().getJSONObject("error").getString("code"));
    }
}
