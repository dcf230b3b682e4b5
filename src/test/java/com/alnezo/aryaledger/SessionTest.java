/*
 * Tests the session bridge and the widget lock in the same store. NativeSessionBridge.receive
 * takes a JSON request and an origin and answers through a Replies channel. Its origin check reads
 * the WebView's current URL, so each loadUrl call decides which origin's requests succeed. The
 * second test sends lock events through WidgetBridge and then checks that the activity's page
 * client keeps or drops the stored session depending on the host it finishes loading. All results
 * are read back from WidgetStore through the application context.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    static final String COMPANY = MainActivityTest.COMPANY;
    static final String OTHER = "https://globex.finapp.example";

    /** The page's end of a message channel: what the app posts back. */
    static final class Replies extends JavaScriptReplyProxy {
        final List<JSONObject> messages = new ArrayList<>();

        @Override public void postMessage(String message) {
            try {
                messages.add(new JSONObject(message));
            } catch (Exception error) {
                // A reply that is not valid JSON fails the test instead of being recorded.
                throw new AssertionError(error);
            }
        }

        @Override public void postMessage(byte[] message) {
            throw new AssertionError("The bridges answer with text");
        }

        @Override public void executeJavaScript(String script,
                androidx.webkit.WebViewOutcomeReceiver<String, androidx.webkit.JavaScriptExecutionException> receiver) {
            throw new AssertionError("The bridges run no script");
        }

        JSONObject last() {
            // Throws if nothing has been posted yet, so a request that gets no answer fails the
            // assertion that follows.
            return messages.get(messages.size() - 1);
        }
    }

    @Test
    public void storesRestoresUpdatesAndClearsTheSession() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcher());
        WebView web = MainActivityTest.web(activity);
        web.loadUrl(COMPANY + "/login");
        // The predicate compares the request origin with whatever URL the WebView holds at call
        // time, not with the URL loaded here.
        NativeSessionBridge bridge = new NativeSessionBridge(activity,
                origin -> HostedNavigation.isSameAllowedOrigin(origin, web.getUrl()));
        Replies replies = new Replies();
        // A bound widget must exist before the store request, because the store is expected to
        // send APPWIDGET_UPDATE as its first broadcast.
        WidgetsTest.bindFor(context, FinancialWidget.class, 300);
        bridge.receive("{\"id\":\"r1\",\"action\":\"store\",\"token\":\"" + WidgetsTest.TOKEN + "\",\"userId\":\"u-100\",\"bookId\":7}", COMPANY, replies);
        assertEquals("{\"version\":1,\"id\":\"r1\",\"action\":\"store\",\"status\":\"ok\",\"data\":{\"stored\":true}}", replies.last().toString());
        assertEquals(WidgetsTest.TOKEN, WidgetStore.INSTANCE.session(context).getToken());
        // Storing a session also locks the widgets.
        assertTrue(WidgetStore.INSTANCE.locked(context));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(context).getBroadcastIntents().get(0).getAction());
        bridge.receive("{\"id\":\"r2\",\"action\":\"restore\"}", COMPANY, replies);
        assertEquals(WidgetsTest.TOKEN, replies.last().getJSONObject("data").getString("token"));
        // updateBook replaces only the book id: 7 becomes 9 while the stored token stays.
        bridge.receive("{\"id\":\"r3\",\"action\":\"updateBook\",\"userId\":\"u-100\",\"bookId\":9}", COMPANY, replies);
        assertTrue(replies.last().getJSONObject("data").getBoolean("updated"));
        assertEquals(9, WidgetStore.INSTANCE.session(context).getBookId());
        // "short" is under the 16-character token minimum, so the request is refused with
        // invalid_session.
        bridge.receive("{\"id\":\"r4\",\"action\":\"store\",\"token\":\"short\",\"userId\":\"u-100\"}", COMPANY, replies);
        assertEquals("invalid_session", replies.last().getJSONObject("error").getString("code"));
        web.loadUrl(OTHER + "/login");
        bridge.receive("{\"id\":\"r5\",\"action\":\"restore\"}", OTHER, replies);
        // The session belongs to the first origin, so a restore from the other origin reports that
        // no session is present rather than an error.
        assertFalse(replies.last().getJSONObject("data").getBoolean("present"));
        bridge.receive("{\"id\":\"r6\",\"action\":\"clear\"}", COMPANY, replies);
        // The request claims the first origin while the page shows the other, so the origin check
        // refuses the clear.
        assertEquals("error", replies.last().getString("status"));
        web.loadUrl(COMPANY + "/login");
        bridge.receive("{\"id\":\"r7\",\"action\":\"clear\"}", COMPANY, replies);
        assertTrue(replies.last().getJSONObject("data").getBoolean("cleared"));
        // Once the page is back on the session's origin, the clear succeeds and the store holds no
        // session.
        assertNull(WidgetStore.INSTANCE.session(context));
    }

    @Test
    public void locksTheWidgetsFromThePageAndWhenLeavingTheSessionsHost() {
        Application context = RuntimeEnvironment.getApplication();
        WidgetStore.INSTANCE.setSession(context, new WidgetSession(COMPANY, "u-100", WidgetsTest.TOKEN, 7));
        WidgetStore.INSTANCE.setLocked(context, true);
        // A lock event from a page on the session's origin applies whatever its path, so
        // locked:false unlocks.
        WidgetBridge.receive(context, COMPANY + "/dashboard", "{\"event\":\"lock\",\"locked\":false}");
        assertFalse(WidgetStore.INSTANCE.locked(context));
        WidgetBridge.receive(context, OTHER, "{\"event\":\"lock\"}");
        // The same event from another origin is ignored and the widgets stay unlocked. From the
        // session's origin, an event with no locked field locks them.
        assertFalse(WidgetStore.INSTANCE.locked(context));
        WidgetBridge.receive(context, COMPANY, "{\"event\":\"lock\"}");
        assertTrue(WidgetStore.INSTANCE.locked(context));
        WidgetStore.INSTANCE.setLocked(context, false);
        MainActivity activity = MainActivityTest.launch(MainActivityTest.launcher());
        // Finishing a page on the session's host keeps the session. Finishing one on another host
        // drops it and locks the widgets.
        MainActivityTest.client(activity).onPageFinished(MainActivityTest.web(activity), COMPANY + "/reports");
        assertEquals(COMPANY, WidgetStore.INSTANCE.session(context).getOrigin());
        MainActivityTest.client(activity).onPageFinished(MainActivityTest.web(activity), OTHER + "/reports");
        assertNull(WidgetStore.INSTANCE.session(context));
        assertTrue(WidgetStore.INSTANCE.locked(context));
    }
}
