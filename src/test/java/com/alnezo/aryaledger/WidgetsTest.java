/*
 * Renders the home-screen widgets from data served by LedgerStandIn and checks their rows, status
 * lines, setup screen and tap routes. place() binds a widget and saves its config, and signIn()
 * writes an unlocked session. refresh() sends the update broadcast, and settle() waits until
 * WidgetRuntime's pool and the main looper are idle. text() reads a row, or null when the row is
 * hidden. WidgetStore in the application context is shared by all steps, and the static id counter
 * is shared by all tests.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    static final String COMPANY = MainActivityTest.COMPANY;
    static final String TOKEN = "acme-token-0123456789abcdef";
    private Application context;
    private AppWidgetManager manager;

    @Before
    public void standIn() throws Exception {
        LedgerStandIn.start();
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
    }

    /**
     * Static, so ids keep increasing across tests in one run and never reuse a widget id left from
     * an earlier test; the first id is 41.
     */
    private static int nextId = 40;

    /** Binds a widget as the launcher does: to its provider, with the given height in dp. */
    static int bindFor(Application context, Class<? extends AppWidgetProvider> provider, int height) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = ++nextId;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        // The provider must be registered as installed and binding must be allowed, or
        // bindAppWidgetIdIfAllowed returns false and the assertion fails.
        shadowOf(manager).addInstalledProvider(info);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        assertTrue(manager.bindAppWidgetIdIfAllowed(id, info.provider, options));
        return id;
    }

    int place(Class<? extends AppWidgetProvider> provider, String kind, int book, String currency, String choices, int height) throws Exception {
        int id = bindFor(context, provider, height);
        WidgetStore.INSTANCE.save(context, new WidgetConfig(id, kind, COMPANY, "u-100", book, "Main books",
                false, false, true, 90, "auto", currency, choices));
        // Waits here so that render work started by the save is finished before the test sends its
        // own broadcast.
        settle();
        return id;
    }

    void signIn(String token) {
        WidgetStore.INSTANCE.setSession(context, new WidgetSession(COMPANY, "u-100", token, 7));
        // Unlocking matters: a locked store makes the renders show the unlock prompt instead of
        // data.
        WidgetStore.INSTANCE.setLocked(context, false);
    }

    /** Sends the update broadcast, as AppWidgetManager does, and waits until every render is done. */
    View refresh(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        // The explicit class sends the broadcast only to this provider, with only this widget's
        // id.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        settle();
        return shadowOf(manager).getViewFor(id);
    }

    /**
     * Delivers pending broadcasts, then waits until every render handed to WidgetRuntime's pool is
     * done: one task per pool thread can meet the test at the barrier only once all threads are free.
     */
    static void settle() throws Exception {
        // Reads WidgetRuntime's private static "executor" by reflection. Renaming that field, or
        // changing it to something other than a ThreadPoolExecutor, breaks every widget test.
        java.lang.reflect.Field field = WidgetRuntime.class.getDeclaredField("executor");
        field.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) field.get(null);
        MainActivityTest.idle();
        // The barrier has pool size + 1 parties: one blocking task per core thread, plus the test
        // thread. If a render is still running, one task stays queued and the barrier trips only
        // after the render ends. Otherwise the 10-second await throws TimeoutException.
        CyclicBarrier barrier = new CyclicBarrier(executor.getCorePoolSize() + 1);
        for (int thread = 0; thread < executor.getCorePoolSize(); thread++) {
            executor.execute(() -> { try { barrier.await(); } catch (Exception ignored) { } });
        }
        barrier.await(10, TimeUnit.SECONDS);
        // The second idle delivers the main-thread work the finished renders posted, such as
        // pushing views to the manager.
        MainActivityTest.idle();
    }

    static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Hidden rows read as null so a test can assert that a row is absent.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void drawsTheFinancialBalances() throws Exception {
        signIn(TOKEN);
        int id = place(FinancialWidget.class, "financial", 7, "", "", 300);
        View view = refresh(FinancialWidget.class, id);
        // The status text doubles as the failure message, so a mismatch shows what was actually
        // drawn.
        assertTrue(text(view, R.id.widget_status), text(view, R.id.widget_status).startsWith("Main books · EUR · Updated"));
        assertEquals("Cash  ·  159.5 EUR", text(view, R.id.widget_row_1));
        assertEquals("Bank  ·  680 EUR", text(view, R.id.widget_row_2));
        assertEquals("Receivables  ·  1,200 EUR", text(view, R.id.widget_row_3));
        assertEquals("Payables  ·  300 EUR", text(view, R.id.widget_row_4));
        assertEquals("Safe EUR  ·  159.5 EUR", text(view, R.id.widget_row_5));
        assertEquals("Safe USD  ·  40 USD", text(view, R.id.widget_row_6));
        // Six rows are filled and the seventh stays hidden.
        assertNull(text(view, R.id.widget_row_7));
    }

    @Test
    public void fallsBackToTheDashboardSummaryOnAnOlderServer() throws Exception {
        signIn(TOKEN);
        // Book 9 with only receivables and payables chosen must still fill two rows, in USD.
        int id = place(FinancialWidget.class, "financial", 9, "", "receivables,payables", 300);
        View view = refresh(FinancialWidget.class, id);
        assertEquals("Receivables  ·  500 USD", text(view, R.id.widget_row_1));
        assertEquals("Payables  ·  0 USD", text(view, R.id.widget_row_2));
        assertNull(text(view, R.id.widget_row_3));
    }

    @Test
    public void listsTheNewestActivityInTheChosenCurrency() throws Exception {
        signIn(TOKEN);
        // The chosen currency and kinds filter the list: only EUR receipts and invoices appear,
        // newest first.
        int id = place(ActivityWidget.class, "activity", 7, "EUR", "receipt,invoice", 300);
        View view = refresh(ActivityWidget.class, id);
        assertEquals("Receipt · 250 EUR · paid", text(view, R.id.widget_row_1));
        assertEquals("Receipt · 800 EUR · paid", text(view, R.id.widget_row_2));
        assertEquals("Invoice · 1,200 EUR · open", text(view, R.id.widget_row_3));
        assertNull(text(view, R.id.widget_row_4));
    }

    @Test
    public void showsTheChosenActionsEvenWhenSignedOut() throws Exception {
        // With no session the status asks for sign-in, yet the chosen actions are still drawn.
        int id = place(ActionsWidget.class, "actions", 7, "", "payment,cash", 300);
        View view = refresh(ActionsWidget.class, id);
        assertEquals("Sign in to use actions", text(view, R.id.widget_status));
        assertEquals("Make payment", text(view, R.id.widget_row_1));
        // Rows are not packed: with payment and cash chosen, row two stays hidden and cash appears
        // in row three.
        assertNull(text(view, R.id.widget_row_2));
        assertEquals("Cash book", text(view, R.id.widget_row_3));
    }

    @Test
    public void redrawsOnResizeAndConfigurationChange() throws Exception {
        signIn(TOKEN);
        int id = place(FinancialWidget.class, "financial", 7, "", "", 120);
        // At 120dp the third row is hidden. The resize to 200dp below must redraw and show it.
        assertNull(text(refresh(FinancialWidget.class, id), R.id.widget_row_3));
        Bundle taller = new Bundle();
        taller.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        manager.updateAppWidgetOptions(id, taller);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, FinancialWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, taller));
        settle();
        assertEquals("Receivables  ·  1,200 EUR", text(shadowOf(manager).getViewFor(id), R.id.widget_row_3));
        WidgetStore.INSTANCE.setLocked(context, true);
        // A configuration change without a target class must still redraw the widget, and here it
        // shows the locked status.
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        settle();
        assertEquals("Unlock Arya Ledger to view", text(shadowOf(manager).getViewFor(id), R.id.widget_status));
    }

    @Test
    public void showsSignedOutLockedRefusedAndOfflineStates() throws Exception {
        int id = place(FinancialWidget.class, "financial", 7, "", "", 300);
        assertEquals("Open Arya Ledger to sign in", text(refresh(FinancialWidget.class, id), R.id.widget_status));
        signIn(TOKEN);
        WidgetStore.INSTANCE.setLocked(context, true);
        assertEquals("Unlock Arya Ledger to view", text(refresh(FinancialWidget.class, id), R.id.widget_status));
        signIn("revoked-token-0123456789");
        // The server refuses this token, and the refusal also clears the stored session.
        assertEquals("Sign in or check access", text(refresh(FinancialWidget.class, id), R.id.widget_status));
        assertNull(WidgetStore.INSTANCE.session(context));
        int offline = place(FinancialWidget.class, "financial", 7, "", "", 300);
        WidgetStore.INSTANCE.save(context, WidgetStore.INSTANCE.config(context, offline).copy(offline, "financial",
                "https://unknown.finapp.example", "u-100", 7, "Main books", false, false, true, 90, "auto", "", ""));
        WidgetStore.INSTANCE.setSession(context, new WidgetSession("https://unknown.finapp.example", "u-100", TOKEN, 7));
        assertEquals("Offline · open app to reconnect", text(refresh(FinancialWidget.class, offline), R.id.widget_status));
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) all.addAll(views(((ViewGroup) root).getChildAt(index)));
        }
        return all;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int index = 0; index < spinner.getAdapter().getCount(); index++) items.add(spinner.getAdapter().getItem(index).toString());
        return items;
    }

    @Test
    public void setsUpAPlacedWidget() throws Exception {
        int id = bindFor(context, FinancialWidget.class, 300);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity signedOut = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        assertTrue(texts(signedOut).contains("Sign in to Arya Ledger"));
        signIn(TOKEN);
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        Button save = null;
        // Polls up to 200 times at 25 ms for an enabled "Add widget" button, since the books load
        // in the background. If the button never appears, save stays null and performClick throws.
        for (int wait = 0; wait < 200 && (save == null || !save.isEnabled()); wait++) {
            Thread.sleep(25);
            MainActivityTest.idle();
            for (View view : views(activity.getWindow().getDecorView())) {
                if (view instanceof Button && "Add widget".contentEquals(((Button) view).getText())) save = (Button) view;
            }
        }
        List<Spinner> spinners = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof Spinner) spinners.add((Spinner) view);
        // The spinners are taken in view-tree order: books first, then currencies.
        assertEquals(List.of("Main books", "Branch books"), items(spinners.get(0)));
        assertEquals(List.of("Book default (EUR)", "EUR", "USD"), items(spinners.get(1)));
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Saving with the defaults stores the first listed book, "Main books", as book id 7.
        assertEquals(7, WidgetStore.INSTANCE.config(context, id).getBookId());
        settle();
        assertTrue(text(shadowOf(manager).getViewFor(id), R.id.widget_status).startsWith("Main books · EUR"));
    }

    @Test
    public void opensTheTappedRouteInTheApp() throws Exception {
        signIn(TOKEN);
        int id = place(ActionsWidget.class, "actions", 7, "", "invoice", 300);
        refresh(ActionsWidget.class, id).findViewById(R.id.widget_row_1).performClick();
        Intent tap = shadowOf(context).getNextStartedActivity();
        MainActivity activity = MainActivityTest.launch(tap);
        // The tap opens the app on the login page first. The route runs as script only after that
        // page finishes, with the path, book 7 and owner u-100 filled in.
        assertEquals(COMPANY + "/login", shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
        MainActivityTest.client(activity).onPageFinished(MainActivityTest.web(activity), COMPANY + "/login");
        assertTrue(shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript().startsWith("(function(){var path=\"\\/ar\\/invoices?new=1\",book=7,owner=\"u-100\";"));
        // A route that the allow-list rejects, given through the same extra, yields no route
        // script.
        MainActivity refused = MainActivityTest.launch(new Intent(tap).putExtra("arya_widget_route", "/admin"));
        MainActivityTest.client(refused).onPageFinished(MainActivityTest.web(refused), COMPANY + "/login");
        assertFalse(shadowOf(MainActivityTest.web(refused)).getLastEvaluatedJavascript().contains("var path="));
    }

    @Test
    public void dropsTheConfigOfARemovedWidget() throws Exception {
        int id = place(ActivityWidget.class, "activity", 7, "", "", 300);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, ActivityWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        MainActivityTest.idle();
        // The deleted broadcast must remove the stored config, so config() returns null.
        assertNull(WidgetStore.INSTANCE.config(context, id));
    }
}
