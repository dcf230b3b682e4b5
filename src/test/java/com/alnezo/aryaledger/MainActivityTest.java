/*
 * Drives MainActivity under Robolectric. Static helpers launch the activity, reach its WebView and
 * clients through shadows, set the active network, build request and file-chooser objects, and
 * answer JavaScript prompts synchronously. Tests call WebViewClient and WebChromeClient callbacks
 * directly, as the WebView would, then check loaded URLs, intercepted responses, started intents,
 * the offline panel, toasts and evaluated JavaScript. AppStart and AppUnlockTest reuse these
 * helpers, and one test needs LedgerStandIn listening locally.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The company origin has no trailing slash, so tests append paths that start with a slash.
     */
    static final String COMPANY = "https://acme.finapp.example";

    static MainActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume, so the first page load has
        // already been issued when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static WebView web(Activity activity) {
        return activity.findViewById(R.id.company_web_view);
    }

    static WebViewClient client(Activity activity) {
        // Returns the client the activity installed, as Robolectric's WebView shadow recorded it.
        return shadowOf(web(activity)).getWebViewClient();
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work such as showing the offline
        // panel or answering a prompt is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the active network: null for none, else the transport with internet, validated or not. */
    static void network(Integer transport, boolean validated) {
        // A null transport leaves the capabilities empty, so the active network has no internet. A
        // false validated flag adds internet without validation, which the unvalidated-network
        // test relies on.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (transport != null) {
            shadowOf(capabilities).addTransportType(transport);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // Only the URL, frame and method vary; every request claims a user gesture, is not a
        // redirect and has no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String prompt(Activity activity, String url, String message, String value) {
        AtomicReference<String> answer = new AtomicReference<>();
        // The callback runs when the result is confirmed or cancelled and stores its string
        // result; the answer stays null if nothing completes the result before idle returns.
        JsPromptResult result = new JsPromptResult(done -> answer.set(((JsPromptResult) done).getStringResult()));
        shadowOf(web(activity)).getWebChromeClient().onJsPrompt(web(activity), url, message, value, result);
        idle();
        return answer.get();
    }

    static String body(WebResourceResponse response) throws Exception {
        // Reads the response stream to its end as UTF-8, so each response body can be read through
        // this helper once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void opensTheEntryUrlWithTheRuntimeUserAgent() {
        MainActivity activity = launch(launcher());
        assertEquals(HostedNavigation.ENTRY_URL, shadowOf(web(activity)).getLastLoadedUrl());
        // The app token must be the last part of the user-agent; what comes before it is not
        // checked.
        assertTrue(web(activity).getSettings().getUserAgentString().endsWith(" AryaLedgerAndroid/1.4.2"));
    }

    @Test
    public void remembersTheCompanyUntilAnApexPage() {
        MainActivity first = launch(launcher());
        // Launches in one test share the app's storage, so finishing a company page makes the next
        // launch open that company's /login, and finishing an apex page restores ENTRY_URL.
        client(first).onPageFinished(web(first), COMPANY + "/reports/sales?year=2026");
        MainActivity second = launch(launcher());
        assertEquals(COMPANY + "/login", shadowOf(web(second)).getLastLoadedUrl());
        client(second).onPageFinished(web(second), "https://finapp.example/");
        assertEquals(HostedNavigation.ENTRY_URL, shadowOf(web(launch(launcher()))).getLastLoadedUrl());
    }

    @Test
    public void servesTheBundledUi() throws Exception {
        MainActivity activity = launch(launcher());
        WebView view = web(activity);
        // The main-frame /dashboard request is answered from bundled HTML with Cache-Control
        // no-store instead of being fetched.
        WebResourceResponse page = client(activity).shouldInterceptRequest(view, request(COMPANY + "/dashboard", "GET", true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(page).contains("<meta name=\"theme-color\""));
        WebResourceResponse script = client(activity).shouldInterceptRequest(view, request(COMPANY + "/assets/app.js", "GET", false));
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(body(script).contains("pathname"));
        // In order: a POST to a bundled file gets 403, a traversal path gets 403, an absent asset
        // gets 404, an API path returns null so the WebView fetches it over the network, and a
        // main-frame request to a foreign host gets 403.
        assertEquals(403, client(activity).shouldInterceptRequest(view, request(COMPANY + "/version.json", "POST", false)).getStatusCode());
        assertEquals(403, client(activity).shouldInterceptRequest(view, request(COMPANY + "/assets/../index.html", "GET", false)).getStatusCode());
        assertEquals(404, client(activity).shouldInterceptRequest(view, request(COMPANY + "/assets/missing.js", "GET", false)).getStatusCode());
        assertNull(client(activity).shouldInterceptRequest(view, request(COMPANY + "/api/books", "GET", false)));
        assertEquals(403, client(activity).shouldInterceptRequest(view, request("https://elsewhere.example/", "GET", true)).getStatusCode());
    }

    @Test
    public void keepsFirstPartyPagesAndSendsOthersOut() {
        MainActivity activity = launch(launcher());
        ShadowActivity shadow = shadowOf(activity);
        // false lets the WebView load the company page itself. true means the activity handled the
        // URL: mailto starts a view intent, while plain http and a foreign sub-frame URL start
        // nothing, as the final null check shows for both.
        assertFalse(client(activity).shouldOverrideUrlLoading(web(activity), request(COMPANY + "/reports", "GET", true)));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request("mailto:help@finapp.example", "GET", true)));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@finapp.example", mail.getDataString());
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request("http://finapp.example/login", "GET", true)));
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request("https://elsewhere.example/", "GET", false)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void loadsDeepLinksOnColdStartAndNewIntent() {
        String verify = COMPANY + "/verify-email?token=abc";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
                MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(verify))).setup();
        WebView view = web(controller.get());
        // The view intent's URL loads at cold start, and a new intent loads an accepted deep link
        // into the same WebView. A /settings link is ignored and leaves the last loaded URL
        // unchanged.
        assertEquals(verify, shadowOf(view).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://finapp.example/reset-password")));
        assertEquals("https://finapp.example/reset-password", shadowOf(view).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(COMPANY + "/settings")));
        assertEquals("https://finapp.example/reset-password", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void showsTheOfflinePageAndRetries() {
        // With a validated network, a host-lookup failure of the main frame shows the panel titled
        // Connection unavailable, and retry hides it and reloads once.
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        MainActivity activity = launch(launcher());
        View offline = activity.findViewById(R.id.offline_view);
        assertEquals(View.GONE, offline.getVisibility());
        client(activity).onReceivedError(web(activity), request(HostedNavigation.ENTRY_URL, "GET", true),
                new android.webkit.WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        idle();
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals("Connection unavailable", ((TextView) activity.findViewById(R.id.offline_title)).getText().toString());
        activity.findViewById(R.id.retry_connection).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
        // After the network is removed, an SSL error shows the panel again. Retry then keeps it up
        // with the No Internet Connection title and does not reload, so the count stays at 1.
        network(null, false);
        client(activity).onReceivedSslError(web(activity), new android.webkit.SslErrorHandler() {}, null);
        idle();
        activity.findViewById(R.id.retry_connection).performClick();
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals("No Internet Connection", ((TextView) activity.findViewById(R.id.offline_title)).getText().toString());
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void retryProbesTheServerOnAnUnvalidatedNetwork() throws Exception {
        // A server must listen locally because, on an unvalidated network, retry checks the server
        // before reloading, and the button stays disabled while it waits.
        LedgerStandIn.start();
        network(NetworkCapabilities.TRANSPORT_WIFI, false);
        MainActivity activity = launch(launcher());
        View offline = activity.findViewById(R.id.offline_view);
        assertEquals(View.VISIBLE, offline.getVisibility());
        activity.findViewById(R.id.retry_connection).performClick();
        assertFalse(activity.findViewById(R.id.retry_connection).isEnabled());
        // The check's answer arrives asynchronously, so the loop sleeps and drains the looper for
        // up to 200 × 25 ms, about 5 s, until the panel hides.
        for (int wait = 0; wait < 200 && offline.getVisibility() == View.VISIBLE; wait++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    /** An AryaNativeSettings message, as its listener hands it on (Robolectric's WebView registers none). */
    static void settings(MainActivity activity, String message) throws Exception {
        // The handler is not public, so it is called by reflection with access checks lifted;
        // invoke wraps anything it throws in InvocationTargetException.
        java.lang.reflect.Method handler = MainActivity.class.getDeclaredMethod("handleNativeSettingsMessage", String.class);
        handler.setAccessible(true);
        handler.invoke(activity, message);
    }

    @Test
    public void opensTheNativeSettingsScreens() throws Exception {
        MainActivity activity = launch(launcher());
        settings(activity, "{\"action\":\"openNotificationSettings\"}");
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // Notification settings get the package as an extra, while the install-permission screen
        // gets it as a package: data URI. Malformed JSON starts nothing.
        assertEquals("com.alnezo.aryaledger", notifications.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
        settings(activity, "{\"action\":\"openInstallPermission\"}");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        assertEquals("package:com.alnezo.aryaledger", install.getDataString());
        settings(activity, "not json");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksThePageThenHistory() {
        MainActivity activity = launch(launcher());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page through aryaHandleBack. A true answer means the page handled it
        // and the WebView stays put; false falls back to history, since canGoBack is true.
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("aryaHandleBack"));
        shadowOf(web(activity)).setCanGoBack(true);
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web(activity)).getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    }

    @Test
    public void themesTheBarsFromThePage() {
        MainActivity activity = launch(launcher());
        // The theme prompt answers empty at once and then evaluates a theme-color script. Its
        // answer, dark with #102030, becomes the opaque root background 0xFF102030, a light
        // offline title colour and light status-bar icons.
        assertEquals("", prompt(activity, COMPANY + "/", "arya-native-theme-v1", ""));
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("theme-color"));
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"dark\":true,\"color\":\"#102030\"}");
        assertEquals(0xFF102030, ((ColorDrawable) activity.findViewById(R.id.app_root).getBackground()).getColor());
        assertEquals(0xFFF3FAF5, ((TextView) activity.findViewById(R.id.offline_title)).getCurrentTextColor());
        assertFalse(androidx.core.view.WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());
    }

    static WebChromeClient.FileChooserParams chooser(boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // createIntent uses only the first accept type, so callers must pass at least one.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]); }
        };
    }

    @Test
    public void uploadsThroughTheChooserOrTheCamera() throws Exception {
        MainActivity activity = launch(launcher());
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // A chooser without capture starts the system picker. A second chooser while the first is
        // still open answers the first callback with null, then starts the camera.
        chrome.onShowFileChooser(web(activity), answers::add, chooser(false, "application/pdf"));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        chrome.onShowFileChooser(web(activity), answers::add, chooser(true, "image/*"));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alnezo.aryaledger.updates", photo.getAuthority());
        // The camera writes to a content URI that points at the one file created under
        // cache/camera. The test puts three bytes in that file before returning RESULT_OK, and the
        // page callback then receives that URI.
        java.io.File[] captures = new java.io.File(activity.getCacheDir(), "camera").listFiles();
        java.nio.file.Files.write(captures[0].toPath(), new byte[] { 1, 2, 3 });
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, answers.get(1));
    }

    @Test
    public void exportsAFileInChunks() throws Exception {
        MainActivity activity = launch(launcher());
        // Finishing a page injects the window.__aryaNativeExport script that the export prompts
        // work with.
        client(activity).onPageFinished(web(activity), COMPANY + "/reports");
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("window.__aryaNativeExport"));
        String page = COMPANY + "/reports";
        String prompt = "arya-native-export-v1";
        // While export 17 waits for its document, a second open is refused, even though open
        // without a mime succeeds later for export 19. A chunk for an unknown id is also refused.
        assertEquals("ok", prompt(activity, page, prompt, "{\"id\":\"17\",\"op\":\"open\",\"name\":\"q3/sales.csv\",\"mime\":\"text/csv; charset=utf-8\"}"));
        assertEquals("error", prompt(activity, page, prompt, "{\"id\":\"18\",\"op\":\"open\",\"name\":\"x.csv\"}"));
        assertEquals("error", prompt(activity, page, prompt, "{\"id\":\"1a\",\"op\":\"chunk\",\"data\":\"\"}"));
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The MIME parameters are cut down to text/csv, and the slash in the name becomes an
        // underscore in the suggested title.
        assertEquals("text/csv", create.getType());
        assertEquals("q3_sales.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://docs/sales.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        // Once the document is chosen, the page is told to start writing export 17. Its base64
        // chunk ends up as the saved text that the finish check compares.
        assertEquals("window.__aryaNativeExport?.write(\"17\")", shadowOf(web(activity)).getLastEvaluatedJavascript());
        assertEquals("ok", prompt(activity, page, prompt, "{\"id\":\"17\",\"op\":\"chunk\",\"data\":\"YSwxCg==\"}"));
        assertEquals("ok", prompt(activity, page, prompt, "{\"id\":\"17\",\"op\":\"finish\"}"));
        // The bytes are checked in the registered stream after finish, together with the success
        // toast.
        assertEquals("a,1\n", saved.toString("UTF-8"));
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());

        // A provider that fails to write the document out on close has not saved it.
        assertEquals("ok", prompt(activity, page, prompt, "{\"id\":\"19\",\"op\":\"open\",\"name\":\"y.csv\"}"));
        // The second export uses a stream whose close throws, so finish answers error and the
        // toast reports failure; a save counts only once close succeeds.
        Uri failing = Uri.parse("content://docs/y.csv");
        shadowOf(activity.getContentResolver()).registerOutputStream(failing, new ByteArrayOutputStream() {
            @Override public void close() throws java.io.IOException { throw new java.io.IOException("Provider failed"); }
        });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(failing));
        assertEquals("error", prompt(activity, page, prompt, "{\"id\":\"19\",\"op\":\"finish\"}"));
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
    }

    /** Records print jobs, which Robolectric's PrintManager, having no print service, drops. */
    @org.robolectric.annotation.Implements(android.print.PrintManager.class)
    public static class PrintRecorder {
        /**
         * Keeps only each job's name; the adapter is never run, so no page content is rendered.
         */
        static final List<String> JOBS = new ArrayList<>();

        @org.robolectric.annotation.Implementation
        protected android.print.PrintJob print(String name, android.print.PrintDocumentAdapter adapter, android.print.PrintAttributes attributes) {
            JOBS.add(name);
            return null;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = PrintRecorder.class)
    public void printsThePage() {
        MainActivity activity = launch(launcher());
        // The print prompt answers empty and starts exactly one job under a fixed title, not one
        // taken from the /invoices URL.
        assertEquals("", prompt(activity, COMPANY + "/invoices", "arya-native-print-v1", ""));
        assertEquals(List.of("Arya Ledger"), PrintRecorder.JOBS);
    }

    @Test
    public void opensOnlyTicketUrlsInTheSignInBrowser() {
        MainActivity activity = launch(launcher());
        web(activity).loadUrl(COMPANY + "/login");
        String ticket = COMPANY + "/auth/sso/native/browser?ticket=" + "A1b2C3d4E5f6G7h8I9j0K1l2M3n4O5p6";
        // A same-origin ticket URL sent from the login page answers opened and starts an activity
        // with that URL as data. A ticket on another company host answers blocked and starts
        // nothing.
        assertEquals("opened", prompt(activity, COMPANY + "/login", "arya-native-auth-browser-v1", ticket));
        assertEquals(ticket, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("blocked", prompt(activity, COMPANY + "/login", "arya-native-auth-browser-v1",
                "https://globex.finapp.example/auth/sso/native/browser?ticket=A1b2C3d4E5f6G7h8I9j0K1l2M3n4O5p6"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
