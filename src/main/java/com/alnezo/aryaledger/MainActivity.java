/*
 * Hosts the web application in a single WebView activity and bridges it to native features.
 * onCreate sets up the window, insets, WebView settings, message listeners, back handling and
 * connectivity observation. It then loads an accepted deep link, a widget origin's login page, a
 * remembered company URL or the entry URL. Pages call back through web message listeners and
 * through window.prompt messages that HostedWebChromeClient answers, which drive theming,
 * printing, file export and browser sign-in. Export and file-chooser flows keep their in-flight
 * state in fields that the activity-result launchers read and clear, and connectivity state
 * decides whether the offline overlay covers the page.
 */
package com.alnezo.aryaledger;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Each *_PROMPT value is compared with the message of a window.prompt call in onJsPrompt; a
     * match from an allowed HTTPS page is answered natively, so no prompt dialog is shown.
     */
    private static final String EXPORT_PROMPT = "arya-native-export-v1";
    /**
     * Preference file and key where rememberCompany stores the last company login URL, which
     * initialUrl reads back on a fresh start.
     */
    private static final String LAST_COMPANY_URL = "last_company_login_url";
    private static final String PREFS = "arya_hosted_client";
    private static final String PRINT_PROMPT = "arya-native-print-v1";
    private static final String THEME_PROMPT = "arya-native-theme-v1";
    private View appRoot;
    private WebView webView;
    private View offlineView;
    /**
     * Pending file-chooser callback from the WebView; it is answered and cleared by the chooser
     * result, by a newer chooser request or by onDestroy.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private BundledUi bundledUi;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private DirectUpdateManager directUpdateManager;
    private NativeAuthBridge nativeAuthBridge;
    private NativeSessionBridge nativeSessionBridge;
    /**
     * exportOutput and exportId describe the one export in progress: exportId is set when the save
     * dialog opens, exportOutput once the chosen document is open, and closeExport clears both.
     */
    private OutputStream exportOutput;
    private String exportId;
    /**
     * Temporary photo file and its content URI; both are set only while a camera capture launched
     * from onShowFileChooser is pending.
     */
    private File cameraCaptureFile;
    private Uri cameraCaptureUri;
    /**
     * Widget target accepted by acceptWidgetIntent; widgetRoute is set to null once
     * deliverWidgetRoute injects it, while origin, book and user stay for later use.
     */
    private int widgetBookId;
    private String widgetOrigin;
    private String widgetUserId;
    private String widgetRoute;

    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The callback is taken and the field cleared first, so a late or repeated result
                // cannot answer the same callback twice.
                ValueCallback<Uri[]> callback = filePathCallback;
                filePathCallback = null;
                if (callback == null) {
                    return;
                }
                // A capture counts only when a camera URI was prepared, the result is OK and the
                // file is non-empty; a camera that returns OK but writes 0 bytes falls back to
                // parseResult, which may yield null.
                boolean captured = cameraCaptureUri != null && result.getResultCode() == RESULT_OK
                        && cameraCaptureFile != null && cameraCaptureFile.length() > 0;
                Uri[] uris = captured
                        ? new Uri[] { cameraCaptureUri }
                        : WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
                // An unused temp photo is deleted here so that only the delivered capture stays in
                // the cache until removeOldCameraCaptures purges it.
                if (!captured && cameraCaptureFile != null) {
                    cameraCaptureFile.delete();
                }
                cameraCaptureUri = null;
                cameraCaptureFile = null;
                callback.onReceiveValue(uris);
            }
    );

    /**
     * Runs when the save dialog returns: it opens the chosen document and asks the page to start
     * sending chunks for this export id; a cancelled dialog or a provider failure cancels the
     * export natively and in the page.
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                String id = exportId;
                try {
                    // exportId is null when closeExport already ran, for example from onDestroy,
                    // so a stale result does nothing.
                    if (id == null) {
                        return;
                    }
                    // No result data or no URI means the user backed out of the save dialog.
                    Uri uri = result.getResultCode() == RESULT_OK && result.getData() != null
                            ? result.getData().getData() : null;
                    if (uri == null) {
                        cancelExport(id);
                        return;
                    }
                    // The stream stays open across many chunk prompts and is closed only by
                    // finish, abort, an error or onDestroy through closeExport.
                    exportOutput = getContentResolver().openOutputStream(uri, "w");
                    if (exportOutput == null) throw new IOException("Document provider returned no stream");
                    WebView target = webView;
                    if (target != null) {
                        target.evaluateJavascript(
                                "window.__aryaNativeExport?.write(" + JSONObject.quote(id) + ")",
                                null
                        );
                    }
                } catch (IOException ignored) {
                    cancelExport(id);
                    Toast.makeText(this, "Could not save the file", Toast.LENGTH_SHORT).show();
                }
            }
    );

    /**
     * The splash screen must be installed before super.onCreate. The order of steps matters: views
     * are looked up before configureSystemInsets and configureWebView use them, and
     * acceptWidgetIntent runs before the first load so widgetOrigin can choose the start URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        configureEdgeToEdgeWindow();
        setContentView(R.layout.activity_main);
        appRoot = findViewById(R.id.app_root);
        webView = findViewById(R.id.company_web_view);
        // Remote debugging of the web content follows the debuggable flag of the installed build.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        offlineView = findViewById(R.id.offline_view);
        findViewById(R.id.retry_connection).setOnClickListener(view -> retryConnection());
        // Purges day-old camera temp files left by earlier sessions before any new capture can
        // start.
        removeOldCameraCaptures();
        bundledUi = new BundledUi(getAssets());
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        configureSystemInsets();
        configureWebView();
        acceptWidgetIntent(getIntent());
        configureBackNavigation();
        observeConnectivity();
        directUpdateManager = new DirectUpdateManager(this);
        // The update check starts after the WebView is set up, and onResume and the settings
        // message also reach this manager.
        directUpdateManager.checkAfterStartup();

        // restoreState returns null when nothing was restored, so a fresh load happens on first
        // launch or after a failed restore. Start URL precedence: accepted deep link, then the
        // widget origin's /login, then initialUrl().
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            String deepLink = acceptedDeepLink(getIntent());
            webView.loadUrl(deepLink != null ? deepLink : widgetOrigin == null ? initialUrl() : widgetOrigin + "/login");
        }
        // Sets the overlay's first state before any network callback has arrived.
        refreshConnectivity();
    }

    /**
     * setIntent keeps getIntent current for later reads. An accepted deep link wins and skips
     * widget handling; otherwise a widget intent updates the widget fields and the route is
     * delivered at once if the current page allows it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String deepLink = acceptedDeepLink(intent);
        if (deepLink != null) {
            webView.loadUrl(deepLink);
            return;
        }
        acceptWidgetIntent(intent);
        deliverWidgetRoute();
    }

    private String acceptedDeepLink(Intent intent) {
        // Only VIEW intents carrying data are considered, and HostedNavigation.acceptedDeepLink
        // decides whether that URI string is used; any other intent yields null.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            return HostedNavigation.acceptedDeepLink(intent.getData().toString());
        }
        return null;
    }

    private void acceptWidgetIntent(Intent intent) {
        if (intent == null) return;
        // The widget id comes from the extra, or -1 when absent, and all other widget data is
        // looked up through WidgetBridge by that id.
        int widgetId = intent.getIntExtra("arya_widget_id", -1);
        String route = intent.getStringExtra("arya_widget_route");
        String origin = WidgetBridge.widgetOrigin(this, widgetId);
        int book = WidgetBridge.widgetBook(this, widgetId);
        String user = WidgetBridge.widgetUserId(this, widgetId);
        // The fields change only when origin, a positive book, user, an allowed route and a widget
        // session are all present, so an invalid intent leaves an earlier target unchanged.
        if (origin == null || book <= 0 || user == null || route == null
                || !WidgetBridge.allowedRoute(route) || !WidgetBridge.hasWidgetSession(this, widgetId)) {
            return;
        }
        widgetOrigin = origin; widgetBookId = book; widgetUserId = user; widgetRoute = route;
    }

    private void deliverWidgetRoute() {
        // Delivery needs a pending route, a known origin and a WebView currently on an allowed
        // HTTPS URL.
        if (webView == null || widgetRoute == null || widgetOrigin == null) return;
        String currentUrl = webView.getUrl();
        if (!HostedNavigation.isAllowedHttpsUrl(currentUrl)) return;
        try {
            java.net.URI current = new java.net.URI(currentUrl);
            java.net.URI expected = new java.net.URI(widgetOrigin);
            // When the current host differs from the widget host (compared case-insensitively),
            // the widget's /login page is loaded and the route stays pending, so the
            // onPageFinished call for that page can deliver it. A URL that fails to parse, or a
            // null host, ends up in the catch and drops delivery for now.
            if (!current.getHost().equalsIgnoreCase(expected.getHost())) {
                webView.loadUrl(widgetOrigin + "/login");
                return;
            }
        } catch (Exception ignored) { return; }
        String route = widgetRoute;
        int book = widgetBookId;
        String user = widgetUserId;
        // Cleared before injecting, so one widget tap delivers its route once.
        widgetRoute = null;
        // The script reads the signed-in user from sessionStorage and acts only for a native
        // session; a different user id is sent to / instead. Otherwise it stores the book under a
        // key scoped by origin and user id, removes the unscoped key and navigates to the route.
        // With no user yet, it listens for accounting:user:changed and retries 400 ms after each
        // event until open succeeds.
        webView.evaluateJavascript(
                "(function(){var path=" + JSONObject.quote(route) + ",book=" + book
                        + ",owner=" + JSONObject.quote(user) + ";"
                        + "function open(){try{var u=JSON.parse(sessionStorage.getItem('accounting.currentUser.v1')||'null');"
                        + "if(!u||u.sessionTransport!=='native')return false;"
                        + "if(String(u.id)!==owner){window.location.assign('/');return true;}"
                        + "var origin=String(window.location.origin||'').trim();if(!origin||origin==='null')origin=String(window.location.protocol||'app:');"
                        + "var key='accounting.activeContainerBook.v1:'+encodeURIComponent(origin)+':user:'+encodeURIComponent(String(u.id));"
                        + "localStorage.setItem(key,String(book));localStorage.removeItem('accounting.activeContainerBook.v1');"
                        + "window.location.assign(path);return true}catch(e){return false}}"
                        + "if(!open()){var onLogin=function(){setTimeout(function(){if(open())window.removeEventListener('accounting:user:changed',onLogin)},400)};"
                        + "window.addEventListener('accounting:user:changed',onLogin)}})()",
                null
        );
    }

    /**
     * Tells the page it is in the foreground, then rechecks connectivity and re-reads the page
     * theme so the overlay and bar icons match anything that changed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (directUpdateManager != null) directUpdateManager.onResume();
        if (webView != null) {
            webView.evaluateJavascript("document.dispatchEvent(new Event('arya:app-resume'))", null);
        }
        refreshConnectivity();
        updateSystemBarAppearance();
    }

    @Override
    protected void onPause() {
        // The background event is dispatched before super.onPause.
        if (webView != null) {
            webView.evaluateJavascript("document.dispatchEvent(new Event('arya:app-background'))", null);
        }
        super.onPause();
    }

    /**
     * Lets content draw behind the system bars and into short-edge cutouts. Bars start with dark
     * icons (light appearance) until updateSystemBarAppearance reads the page theme, and on Q and
     * later the contrast scrims are turned off so the page colour shows behind the bars.
     */
    private void configureEdgeToEdgeWindow() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    private void configureSystemInsets() {
        // Pads the root by the bar and cutout insets, and at the bottom by whichever is larger,
        // the bar or the keyboard; for example a 48 px navigation bar with a 900 px keyboard gives
        // 900 px. Returning CONSUMED keeps children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(appRoot, (view, insets) -> {
            Insets system = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                    system.left,
                    system.top,
                    system.right,
                    Math.max(system.bottom, ime.bottom)
            );
            updateSystemBarAppearance();
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests a first inset pass so the padding is set before any inset change happens.
        ViewCompat.requestApplyInsets(appRoot);
    }

    private void updateSystemBarAppearance() {
        WebView source = webView;
        if (source == null) return;
        // Asks the page for its data-theme attribute and its theme-color meta value and applies
        // them when the result arrives.
        source.evaluateJavascript(
                "(function(){var root=document.documentElement;var meta=document.querySelector('meta[name=\"theme-color\"]');return {dark:!!root&&root.getAttribute('data-theme')==='dark',color:meta?meta.content:''};})()",
                json -> {
                    // The result arrives later, so it is dropped if the WebView was destroyed or
                    // replaced, or if the activity is finishing or destroyed.
                    if (webView != source || isFinishing() || isDestroyed()) return;
                    try {
                        // The result arrives as JSON text; an unparsable result lands in the
                        // catch. Light bars, meaning dark icons, are used unless the page reports
                        // dark.
                        JSONObject appearance = new JSONObject(json);
                        boolean dark = appearance.optBoolean("dark", false);
                        boolean lightBars = !dark;
                        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                                getWindow(),
                                getWindow().getDecorView()
                        );
                        controller.setAppearanceLightStatusBars(lightBars);
                        controller.setAppearanceLightNavigationBars(lightBars);
                        String color = appearance.optString("color", "");
                        // Only a #rrggbb colour is applied to the root behind the bars; forms such
                        // as #fff or rgb() are ignored and the previous background stays.
                        if (color.matches("#[0-9a-fA-F]{6}")) {
                            appRoot.setBackgroundColor(Color.parseColor(color));
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                            getWindow().setStatusBarColor(Color.TRANSPARENT);
                            getWindow().setNavigationBarColor(Color.TRANSPARENT);
                        }
                        // The offline overlay uses a fixed dark or light colour set that follows
                        // the page theme.
                        offlineView.setBackgroundColor(Color.parseColor(dark ? "#111C1C" : "#F5F8F4"));
                        ((TextView) findViewById(R.id.offline_title))
                                .setTextColor(Color.parseColor(dark ? "#F3FAF5" : "#19342D"));
                        ((TextView) findViewById(R.id.offline_message))
                                .setTextColor(Color.parseColor(dark ? "#C1D2C8" : "#53665D"));
                    } catch (Exception ignored) {
                        // Keep the last verified system-bar appearance.
                    }
                }
        );
    }

    /**
     * JavaScript and DOM storage are on; file and content access, file-URL access, mixed content,
     * geolocation, pop-ups and multiple windows are off. The user-agent suffix carries the
     * installed version name.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString(
                settings.getUserAgentString() + " AryaLedgerAndroid/" + installedVersionName()
        );
        // Resolved before the runtime script is built, because its result becomes the passkeys
        // capability.
        boolean webAuthentication = configureWebAuthentication(settings);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted, but third-party cookies are refused for this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new CompanyWebViewClient());
        webView.setWebChromeClient(new HostedWebChromeClient());

        // Without WEB_MESSAGE_LISTENER none of the bridges or listeners below are created, and the
        // runtime object reports updates, widgets, nativeAuth, secureSession and biometricUnlock
        // as false.
        boolean messaging = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        Configuration configuration = getResources().getConfiguration();
        String formFactor = RuntimeDeviceProfile.formFactor(configuration.smallestScreenWidthDp);
        boolean touch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        boolean hardwareKeyboard = configuration.keyboard != Configuration.KEYBOARD_NOKEYS;
        // HTTPS on the base host and on any of its subdomains; only these origins get the
        // document-start script and can post to the listeners.
        Set<String> allowedOrigins = new HashSet<>(Arrays.asList(
                "https://" + HostedNavigation.BASE_HOST, "https://*." + HostedNavigation.BASE_HOST));
        // The script defines a frozen, non-writable, non-configurable runtime descriptor on window
        // before page scripts run, then dispatches an event announcing it. Capabilities are
        // inlined as literal booleans, and the version code as a number.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            String script = "Object.defineProperty(window,'aryaRuntime',{configurable:false,writable:false,value:Object.freeze({"
                    + "native:true,platform:'android',formFactor:" + JSONObject.quote(formFactor)
                    + ",versionName:" + JSONObject.quote(installedVersionName())
                    + ",versionCode:" + installedVersionCode()
                    + ",capabilities:Object.freeze({notifications:false,updates:" + messaging
                    + ",widgets:" + messaging + ",fileExport:true,print:true,touch:" + touch
                    + ",hardwareKeyboard:" + hardwareKeyboard + ",nativeAuth:" + messaging
                    + ",secureSession:" + messaging + ",biometricUnlock:" + messaging
                    + ",passkeys:" + webAuthentication + "})})});"
                    + "window.dispatchEvent(new Event('arya:runtime-platform'));";
            WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOrigins);
        }
        if (messaging) {
            // Both bridges get an origin check that accepts an origin only when it matches the
            // WebView's current URL, read at check time, so a later navigation changes what
            // passes.
            nativeAuthBridge = new NativeAuthBridge(
                    this,
                    webAuthentication,
                    origin -> {
                        WebView current = webView;
                        return current != null && HostedNavigation.isSameAllowedOrigin(origin, current.getUrl());
                    }
            );
            nativeSessionBridge = new NativeSessionBridge(
                    this,
                    origin -> {
                        WebView current = webView;
                        return current != null && HostedNavigation.isSameAllowedOrigin(origin, current.getUrl());
                    }
            );
            // Each listener first applies isTrustedMainFrameMessage. The theme listener reacts
            // only to the text refresh and posts the re-read to the WebView's queue.
            WebViewCompat.addWebMessageListener(
                    webView,
                    "AryaNativeTheme",
                    allowedOrigins,
                    (view, data, origin, main, reply) -> {
                        if (isTrustedMainFrameMessage(view, origin, main)
                                && "refresh".equals(data.getData())) {
                            view.post(this::updateSystemBarAppearance);
                        }
                    }
            );
            // Widget messages are passed on raw, together with their origin, to
            // WidgetBridge.receive.
            WebViewCompat.addWebMessageListener(
                    webView,
                    "AryaNativeWidgets",
                    allowedOrigins,
                    (view, data, origin, main, reply) -> {
                        if (isTrustedMainFrameMessage(view, origin, main)) {
                            WidgetBridge.receive(this, origin.toString(), data.getData());
                        }
                    }
            );
            WebViewCompat.addWebMessageListener(
                    webView,
                    "AryaNativeSettings",
                    allowedOrigins,
                    (view, data, origin, main, reply) -> {
                        if (isTrustedMainFrameMessage(view, origin, main)) {
                            handleNativeSettingsMessage(data.getData());
                        }
                    }
            );
            // The auth and session listeners also null-check their bridge, which onDestroy clears.
            WebViewCompat.addWebMessageListener(
                    webView,
                    "AryaNativeAuth",
                    allowedOrigins,
                    (view, data, origin, main, reply) -> {
                        if (nativeAuthBridge != null && isTrustedMainFrameMessage(view, origin, main)) {
                            nativeAuthBridge.receive(data.getData(), origin.toString(), reply);
                        }
                    }
            );
            WebViewCompat.addWebMessageListener(
                    webView,
                    "AryaNativeSession",
                    allowedOrigins,
                    (view, data, origin, main, reply) -> {
                        if (nativeSessionBridge != null && isTrustedMainFrameMessage(view, origin, main)) {
                            nativeSessionBridge.receive(data.getData(), origin.toString(), reply);
                        }
                    }
            );
        }
    }

    private boolean configureWebAuthentication(WebSettings settings) {
        // True only when the feature exists and the setting reads back as FOR_APP after being set;
        // missing support or a rejected value gives false.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) return false;
        try {
            WebSettingsCompat.setWebAuthenticationSupport(
                    settings,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
            );
            return WebSettingsCompat.getWebAuthenticationSupport(settings)
                    == WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP;
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            return false;
        }
    }

    private boolean isTrustedMainFrameMessage(WebView view, Uri origin, boolean isMainFrame) {
        // Only a main-frame message whose origin matches the origin of the WebView's current URL
        // passes, so subframes and messages sent after a navigation to another origin are ignored.
        return isMainFrame && origin != null && view != null
                && HostedNavigation.isSameAllowedOrigin(origin.toString(), view.getUrl());
    }

    private void handleNativeSettingsMessage(String message) {
        // The message is JSON with an action field. Unknown actions do nothing, and bad JSON or a
        // missing settings screen is swallowed by the catch.
        try {
            String action = new JSONObject(message).optString("action", "");
            if ("checkForUpdates".equals(action) && directUpdateManager != null) {
                directUpdateManager.checkNow();
            } else if ("openNotificationSettings".equals(action)) {
                // O and later open the notification settings for this package; older versions fall
                // back to the app details screen.
                Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else if ("openInstallPermission".equals(action)) {
                // O and later open the install-unknown-apps screen for this package; older
                // versions fall back to the app details screen.
                Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()))
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    private String installedVersionName() {
        try {
            // TIRAMISU and later need the PackageInfoFlags overload; the result is unknown when
            // the name is null or the lookup fails.
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? getPackageManager().getPackageInfo(
                            getPackageName(),
                            PackageManager.PackageInfoFlags.of(0L)
                    )
                    : getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName != null ? packageInfo.versionName : "unknown";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "unknown";
        }
    }

    private long installedVersionCode() {
        try {
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? getPackageManager().getPackageInfo(
                            getPackageName(),
                            PackageManager.PackageInfoFlags.of(0L)
                    )
                    : getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from P on; older versions read the int field, and a failed
            // lookup gives 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    private void configureBackNavigation() {
        // Back first asks the page's handler. The callback receives the JSON text of the return
        // value, so only a literal true means the page handled it; otherwise WebView history is
        // used, and otherwise the default back action.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // After onDestroy the WebView is gone, so back goes straight to the default
                // handling.
                if (webView == null) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    return;
                }
                webView.evaluateJavascript(
                        "(function(){return typeof window.aryaHandleBack==='function' && window.aryaHandleBack();})()",
                        value -> {
                            if ("true".equals(value)) return;
                            if (webView != null && webView.canGoBack()) {
                                webView.goBack();
                                return;
                            }
                            // Disabling this callback around onBackPressed lets the dispatcher
                            // reach the next handler instead of calling back here; re-enabling
                            // keeps page handling for later presses.
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                );
            }
        });
    }

    private String initialUrl() {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The remembered URL is used only while it still passes the allowed HTTPS check; otherwise
        // the start is the entry URL.
        String remembered = preferences.getString(LAST_COMPANY_URL, null);
        return HostedNavigation.isAllowedHttpsUrl(remembered) ? remembered : HostedNavigation.ENTRY_URL;
    }

    private void rememberCompany(String url) {
        // Runs on every finished page: a company login URL is stored, an apex HTTPS URL clears the
        // stored value so the next fresh start uses the entry URL, and any other URL leaves it as
        // it is.
        String company = HostedNavigation.companyLoginUrl(url);
        if (company != null) {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(LAST_COMPANY_URL, company)
                    .apply();
        } else if (HostedNavigation.isApexHttpsUrl(url)) {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .remove(LAST_COMPANY_URL)
                    .apply();
        }
    }

    /**
     * Set by main-frame load errors and SSL errors, cleared when a page starts or resumeOnline
     * runs; while true the overlay stays visible even with working internet.
     */
    private boolean connectionFailed;

    private void showOfflinePage() {
        connectionFailed = true;
        // The flag is set at once, while the visibility change is posted to the view's queue.
        if (offlineView != null) offlineView.post(() -> offlineView.setVisibility(View.VISIBLE));
    }

    /**
     * Set when a manual retry reached the health endpoint over a usable transport; it lets
     * hasInternet report online on a network the system has not validated, and a lost network
     * clears it.
     */
    private boolean backendReachable;
    /**
     * Guards against overlapping retry probes while one is in flight.
     */
    private boolean retryingConnection;

    private void observeConnectivity() {
        if (connectivityManager == null) return;
        // Network callbacks are delivered off the main thread, so each hops to the UI thread
        // before touching fields and views.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { runOnUiThread(MainActivity.this::refreshConnectivity); }
            @Override public void onLost(Network network) { runOnUiThread(() -> { backendReachable = false; refreshConnectivity(); }); }
            @Override public void onCapabilitiesChanged(
                    Network network, NetworkCapabilities capabilities
            ) { runOnUiThread(MainActivity.this::refreshConnectivity); }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private boolean hasNetworkTransport() {
        if (connectivityManager == null) return false;
        // The active network must offer INTERNET; a null network gives null capabilities and thus
        // offline.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }
        // For a VPN, some non-VPN network with INTERNET over Wi-Fi, cellular or Ethernet must also
        // exist; for example a VPN whose only other network is a Bluetooth tether counts as
        // offline.
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
        // Do not mark the app online for a tunnel with no viable underlying network.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities candidate = connectivityManager.getNetworkCapabilities(network);
            if (candidate != null
                    && !candidate.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && candidate.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (candidate.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || candidate.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || candidate.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasInternet() {
        // Beyond a usable transport, the active network must be VALIDATED by the system or have
        // passed a manual health check.
        if (!hasNetworkTransport()) return false;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return capabilities != null
                && (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        || backendReachable);
    }

    private void refreshConnectivity() {
        // The text tells a missing network apart from a network on which loading failed. The
        // overlay hides only when online and no main-frame error is pending.
        if (offlineView == null) return;
        boolean online = hasInternet();
        ((TextView) findViewById(R.id.offline_title))
                .setText(online ? "Connection unavailable" : "No Internet Connection");
        ((TextView) findViewById(R.id.offline_message)).setText(online
                ? "Arya Ledger could not connect securely. Check the connection and try again."
                : "Connect to Wi-Fi or mobile data to use Arya Ledger.");
        offlineView.setVisibility(online && !connectionFailed ? View.GONE : View.VISIBLE);
    }

    private void retryConnection() {
        // Three outcomes: if already online the page reloads; with no transport the text just
        // refreshes; otherwise /healthz is probed on a background thread.
        if (retryingConnection || webView == null) return;
        if (hasInternet()) {
            resumeOnline();
            return;
        }
        if (!hasNetworkTransport()) {
            refreshConnectivity();
            return;
        }
        retryingConnection = true;
        findViewById(R.id.retry_connection).setEnabled(false);
        new Thread(() -> {
            boolean backendAvailable = false;
            HttpURLConnection connection = null;
            try {
                // Connect and read each time out after 4000 ms; only HTTP 200 counts, and any
                // IOException counts as unreachable.
                connection = (HttpURLConnection) new URL("https://" + HostedNavigation.BASE_HOST + "/healthz").openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setUseCaches(false);
                backendAvailable = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (IOException ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            boolean available = backendAvailable;
            // The flag is cleared before the finishing check so it can't stay stuck; the transport
            // is checked again because the network may have dropped during the probe.
            runOnUiThread(() -> {
                retryingConnection = false;
                if (isFinishing() || isDestroyed()) return;
                findViewById(R.id.retry_connection).setEnabled(true);
                backendReachable = available && hasNetworkTransport();
                if (backendReachable) resumeOnline();
                else refreshConnectivity();
            });
        }, "arya-connectivity-check").start();
    }

    private void resumeOnline() {
        // The error flag is cleared before reloading so that the refresh run by the new page's
        // events does not bring the overlay back.
        connectionFailed = false;
        webView.reload();
        offlineView.setVisibility(View.GONE);
    }

    private void removeOldCameraCaptures() {
        // Deletes files in cache/camera older than 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms);
        // with no such directory listFiles gives null and nothing happens.
        File[] captures = new File(getCacheDir(), "camera").listFiles();
        if (captures == null) return;
        long oneDay = 24L * 60L * 60L * 1_000L;
        long cutoff = System.currentTimeMillis() - oneDay;
        for (File capture : captures) {
            if (capture.isFile() && capture.lastModified() < cutoff) capture.delete();
        }
    }

    private void printCurrentPage() {
        // Prints what the WebView currently shows through the system print service with default
        // attributes; it is reached from the print prompt after being posted.
        if (webView == null || isFinishing() || isDestroyed()) return;
        PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        if (manager == null) return;
        PrintAttributes attributes = new PrintAttributes.Builder().build();
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter("Arya Ledger");
        manager.print("Arya Ledger", adapter, attributes);
    }

    private void cancelExport(String id) {
        // Native state is closed first, then the page is told to cancel the export with that id.
        closeExport();
        WebView target = webView;
        if (target != null) target.evaluateJavascript("window.__aryaNativeExport?.cancel(" + JSONObject.quote(id) + ")", null);
    }

    /** Returns false when the stream failed to close, so the document was not written out. */
    private boolean closeExport() {
        // Both fields are cleared even when close fails, so a new export can open afterwards; with
        // nothing open it returns true.
        boolean closed = true;
        if (exportOutput != null) {
            try { exportOutput.close(); } catch (IOException error) { closed = false; }
            exportOutput = null;
        }
        exportId = null;
        return closed;
    }

    private String handleExportPrompt(String message) {
        try {
            // Protocol: open, any number of chunk calls, then finish or abort, each carrying a 1
            // to 12 digit id; the ok or error text becomes the prompt's return value in the page.
            JSONObject request = new JSONObject(message);
            String id = request.optString("id", "");
            if (!id.matches("[0-9]{1,12}")) return "error";
            String operation = request.optString("op", "");
            if ("open".equals(operation)) {
                // Only one export at a time; a second open while an id is pending fails.
                if (exportId != null) return "error";
                // Control characters and path or reserved characters become underscores, so
                // a/b:c.csv becomes a_b_c.csv; names longer than 120 characters keep the last 120,
                // which keeps the extension.
                String name = request.optString("name", "export.bin")
                        .replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_");
                if (name.isBlank()) name = "export.bin";
                if (name.length() > 120) name = name.substring(name.length() - 120);
                // Parameters after the first semicolon are dropped, so text/csv; charset=utf-8
                // becomes text/csv; anything not shaped like type/subtype falls back to
                // application/octet-stream.
                String mime = request.optString("mime", "application/octet-stream").split(";", 2)[0];
                if (!mime.matches("[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_-]+")) {
                    mime = "application/octet-stream";
                }
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_TITLE, name);
                // The id is set before launching so exportLauncher can tie the result to this
                // export.
                exportId = id;
                exportLauncher.launch(intent);
                return "ok";
            }
            // Every later step needs the open id and an open stream; until the save dialog
            // returns, exportOutput is null and chunks are refused.
            if (!id.equals(exportId) || exportOutput == null) return "error";
            if ("chunk".equals(operation)) {
                String data = request.optString("data", "");
                // Chunks over 50,000 Base64 characters (about 37,500 bytes) are refused; invalid
                // Base64 throws, and the catch closes the export.
                if (data.length() > 50_000) return "error";
                exportOutput.write(Base64.decode(data, Base64.DEFAULT));
                return "ok";
            }
            if ("finish".equals(operation)) {
                // Closing writes the document out; a provider that fails there has not saved it.
                if (!closeExport()) {
                    Toast.makeText(this, "Could not save the file", Toast.LENGTH_SHORT).show();
                    return "error";
                }
                Toast.makeText(this, "File saved", Toast.LENGTH_SHORT).show();
                return "ok";
            }
            if ("abort".equals(operation)) {
                // Abort closes without cancelling in the page and still answers ok, while the user
                // is told the save failed.
                closeExport();
                Toast.makeText(this, "Could not save the file", Toast.LENGTH_SHORT).show();
                return "ok";
            }
        } catch (Exception ignored) {
            // Any failure, including bad JSON or a write error, closes the export; the method then
            // answers error.
            closeExport();
        }
        // Reached by an unknown op after the id check, or after a caught failure.
        return "error";
    }

    private String nativeExportScript() {
        // Reads native_export_bridge.js from assets on each call; a read failure gives an empty
        // string, so the rest of the injected script still runs.
        StringBuilder script = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("native_export_bridge.js"),
                StandardCharsets.UTF_8
        ))) {
            String line;
            while ((line = reader.readLine()) != null) script.append(line).append('\n');
        } catch (IOException ignored) {
            return "";
        }
        return script.toString();
    }

    private boolean handleNavigation(String url, boolean isMainFrame) {
        // Returns true to cancel the WebView load. Allowed HTTPS URLs load in place and other
        // subframe URLs are cancelled. Main-frame links to app hosts over a non-HTTPS scheme are
        // cancelled, and the rest go to an external app only if canOpenExternally allows; the
        // WebView load is cancelled either way.
        if (HostedNavigation.isAllowedHttpsUrl(url)) {
            return false;
        }
        if (!isMainFrame) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (HostedNavigation.isAryaHost(uri.getHost()) && !"https".equalsIgnoreCase(scheme)) {
            return true;
        }
        if (!HostedNavigation.canOpenExternally(url)) {
            return true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // Cancel the WebView navigation even when no handler exists.
        }
        return true;
    }

    /**
     * The saved WebView state is what onCreate later hands to restoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Releases in-flight work: the export stream, the auth bridge, the network callback, a pending
     * file chooser (answered with null) and an unused camera file. WebView clients are detached
     * before destroy, and the null field is what later callbacks check.
     */
    @Override
    protected void onDestroy() {
        closeExport();
        if (nativeAuthBridge != null) {
            nativeAuthBridge.destroy();
            nativeAuthBridge = null;
        }
        nativeSessionBridge = null;
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (cameraCaptureFile != null) cameraCaptureFile.delete();
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Applies the navigation rules to every load and ties page start and finish to the native
     * state.
     */
    private final class CompanyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // A new page start clears the last failure and cancels any pending native sign-in.
            connectionFailed = false;
            if (nativeAuthBridge != null) nativeAuthBridge.cancelForNavigation();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
        ) {
            String url = request.getUrl().toString();
            // Main-frame requests outside the allowed HTTPS set get an empty 403 response instead
            // of a fetch; this also covers loads started by loadUrl, which do not pass through
            // shouldOverrideUrlLoading.
            if (request.isForMainFrame() && !HostedNavigation.isAllowedHttpsUrl(url)) {
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        403,
                        "Blocked navigation",
                        Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0])
                );
            }
            // A response from bundledUi is served as is; null lets the request go to the network.
            WebResourceResponse bundled = bundledUi.intercept(request);
            if (bundled != null) {
                return bundled;
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleNavigation(request.getUrl().toString(), request.isForMainFrame());
        }

        /**
         * The older overload carries no frame information, so every URL is treated as a main-frame
         * load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleNavigation(url, true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            rememberCompany(url);
            refreshConnectivity();
            updateSystemBarAppearance();
            // Only allowed HTTPS pages get the origin update, the injected hooks and widget
            // delivery. The hooks replace window.print with the print prompt and add a sign-in
            // opener that throws unless the native reply is opened.
            if (HostedNavigation.isAllowedHttpsUrl(url)) {
                WidgetBridge.originChanged(MainActivity.this, url);
                view.evaluateJavascript(
                        "window.aryaNativeAuthBrowser={open:function(url){"
                                + "var r=window.prompt('arya-native-auth-browser-v1',String(url||''));"
                                + "if(r!=='opened')throw new Error('Could not open the sign-in browser.');"
                                + "return {opened:true};}};"
                                + "window.print=function(){window.prompt('arya-native-print-v1','')};"
                                + nativeExportScript(),
                        null
                );
                deliverWidgetRoute();
            }
        }

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            super.onReceivedError(view, request, error);
            // Only main-frame errors show the overlay; failed subresources leave the page in
            // place.
            if (request.isForMainFrame()) {
                showOfflinePage();
            }
        }

        @Override
        public void onReceivedSslError(
                WebView view,
                SslErrorHandler handler,
                SslError error
        ) {
            // Every certificate error cancels the load and shows the overlay.
            handler.cancel();
            showOfflinePage();
        }
    }

    private final class HostedWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsPrompt(
                WebView view,
                String url,
                String message,
                String defaultValue,
                JsPromptResult result
        ) {
            // Sign-in prompt: the prompt's page must match the current origin and the target must
            // pass isNativeAuthBrowserUrl. The reply is blocked, opened or unavailable, and the
            // injected opener accepts only opened.
            if ("arya-native-auth-browser-v1".equals(message)) {
                if (!HostedNavigation.isSameAllowedOrigin(url, view.getUrl())
                        || !HostedNavigation.isNativeAuthBrowserUrl(defaultValue, view.getUrl())) {
                    result.confirm("blocked");
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(defaultValue)));
                    result.confirm("opened");
                } catch (ActivityNotFoundException ignored) {
                    result.confirm("unavailable");
                }
                return true;
            }
            // The theme, export and print prompts are honoured only from allowed HTTPS pages;
            // anything else falls to the default prompt handling.
            if (THEME_PROMPT.equals(message) && HostedNavigation.isAllowedHttpsUrl(url)) {
                result.confirm("");
                // The prompt is answered first and the work is posted, so the page is not blocked
                // while it runs.
                view.post(MainActivity.this::updateSystemBarAppearance);
                return true;
            }
            if (EXPORT_PROMPT.equals(message) && HostedNavigation.isAllowedHttpsUrl(url)) {
                result.confirm(handleExportPrompt(defaultValue));
                return true;
            }
            if (PRINT_PROMPT.equals(message) && HostedNavigation.isAllowedHttpsUrl(url)) {
                result.confirm("");
                view.post(MainActivity.this::printCurrentPage);
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> callback,
                FileChooserParams params
        ) {
            // A new request answers the previous pending callback with null before replacing it.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            boolean captureRequested = params.isCaptureEnabled();
            boolean imageOnly = false;
            for (String type : params.getAcceptTypes()) {
                if (type == null || type.isEmpty()) continue;
                if (type.startsWith("image/")) imageOnly = true;
                else captureRequested = false;
            }
            if (captureRequested && imageOnly) {
                try {
                    File cameraCache = new File(getCacheDir(), "camera");
                    if (!cameraCache.isDirectory() && !cameraCache.mkdirs()) {
                        throw new IllegalStateException("Camera cache unavailable");
                    }
                    // The photo goes to a temp file in cache/camera shared through the
                    // FileProvider authority ending in .updates; the ClipData and read and write
                    // grants let the camera app write to that URI.
                    cameraCaptureFile = File.createTempFile("arya-photo-", ".jpg", cameraCache);
                    cameraCaptureUri = FileProvider.getUriForFile(
                            MainActivity.this,
                            MainActivity.this.getPackageName() + ".updates",
                            cameraCaptureFile
                    );
                    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureUri);
                    capture.setClipData(ClipData.newUri(getContentResolver(), "Arya Ledger photo", cameraCaptureUri));
                    capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    fileChooserLauncher.launch(capture);
                    return true;
                } catch (Exception ignored) {
                    // Any setup or launch failure removes the temp file and falls through to the
                    // regular chooser.
                    if (cameraCaptureFile != null) cameraCaptureFile.delete();
                    cameraCaptureFile = null;
                    cameraCaptureUri = null;
                }
            }
            try {
                // The regular chooser's result is converted by parseResult in fileChooserLauncher.
                fileChooserLauncher.launch(params.createIntent());
                return true;
            } catch (ActivityNotFoundException error) {
                // The field is cleared so that onDestroy does not answer this callback a second
                // time, and true tells the WebView that the callback has been answered.
                filePathCallback = null;
                callback.onReceiveValue(null);
                return true;
            }
        }
    }
}
