/*
 * Renders three kinds of home-screen widget (financial, actions and activity) into RemoteViews on
 * a small background thread pool. refreshAll sends update broadcasts to each provider class that
 * has placed widgets, and update hands every widget id to the executor. render loads the stored
 * config, checks that it matches the provider kind, and styles the shell. It then shows a sign-in
 * or unlock prompt, or fills up to eight fixed rows from action choices or from JSON fetched
 * through WidgetApi. The header and every filled row get a PendingIntent from click, which opens
 * MainActivity on a route that has passed WidgetRoutes.allowed.
 */
package com.alnezo.aryaledger

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

object WidgetRuntime {
    /**
     * Three threads are shared by every update call, so up to three widgets render at once and
     * further renders queue until a thread is free.
     */
    private val executor = Executors.newFixedThreadPool(3)

    /**
     * A row's index in this array is its row number, and click uses that number plus one as its
     * slot. Every maxRows formula in render keeps the highest index at 7 or below.
     */
    val rowIds = intArrayOf(
        R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4,
        R.id.widget_row_5, R.id.widget_row_6, R.id.widget_row_7, R.id.widget_row_8
    )

    /**
     * The insertion order is the default action order when no configured choice is valid. Each
     * value is a (label, route) pair.
     */
    val actionNames: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
        "invoice" to Pair("New invoice", "/ar/invoices?new=1"),
        "expense" to Pair("New expense", "/ap/expenses?new=1"),
        "receipt" to Pair("Receive payment", "/ar/receipts?new=1"),
        "payment" to Pair("Make payment", "/ap/payments?new=1"),
        "cash" to Pair("Cash book", "/bank/safe-report"),
        "dashboard" to Pair("Dashboard", "/")
    )

    /**
     * Each broadcast is sent explicitly to its target provider class and carries only that
     * provider's ids. Provider classes with no placed widgets are skipped.
     */
    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        listOf(
            FinancialWidget::class.java,
            ActionsWidget::class.java,
            ActivityWidget::class.java
        ).forEach { target ->
            val ids = manager.getAppWidgetIds(ComponentName(context, target))
            if (ids.isNotEmpty()) {
                context.sendBroadcast(Intent(context, target).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
        }
    }

    /**
     * The application context is captured so that queued tasks do not hold on to the caller's
     * context. finished runs once: immediately on the caller's thread for an empty array,
     * otherwise on the thread of whichever render ends last.
     */
    fun update(context: Context, ids: IntArray, finished: (() -> Unit)? = null) {
        val appContext = context.applicationContext
        if (ids.isEmpty()) { finished?.invoke(); return }
        val remaining = AtomicInteger(ids.size)
        for (id in ids) {
            executor.execute {
                try {
                    render(appContext, id)
                } catch (_: Exception) {
                    // Rendering failures are ignored; the widget keeps its previous content.
                } finally {
                    // The decrement sits in finally so that a render that throws still counts. For
                    // example, with three ids the count goes 2, 1, 0 and finished fires only at 0.
                    if (remaining.decrementAndGet() == 0) finished?.invoke()
                }
            }
        }
    }

    /**
     * The kind comes from the provider's class-name suffix. Missing widget info or an unrecognised
     * provider falls through to "activity".
     */
    private fun kindFromManager(context: Context, widgetId: Int): String {
        val provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider?.className.orEmpty()
        return when {
            provider.endsWith("FinancialWidget") -> "financial"
            provider.endsWith("ActionsWidget") -> "actions"
            else -> "activity"
        }
    }

    /**
     * Slot 0 is the header and slots 1 to 8 are rows.
     */
    private fun click(context: Context, config: WidgetConfig, route: String, slot: Int): PendingIntent {
        // A route that WidgetRoutes rejects is replaced by the dashboard route rather than
        // dropped.
        val safeRoute = if (WidgetRoutes.allowed(route)) route else "/"
        val intent = Intent(context, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        // The data URI holds the widget id and slot, so intents for different rows are not treated
        // as equal and cannot share one PendingIntent.
        intent.data = Uri.parse("aryaledger-widget://open/${config.id}/$slot")
        intent.putExtra("arya_widget_id", config.id)
        intent.putExtra("arya_widget_route", safeRoute)
        // These flags reuse a running MainActivity instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The request code id*16+slot is distinct for every (widget, slot) pair because slots stay
        // below 16. For example, widget 5 row index 2 gives slot 3 and code 83. Without distinct
        // codes, FLAG_UPDATE_CURRENT could overwrite another row's route extra.
        return PendingIntent.getActivity(context, config.id * 16 + slot, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * "dark" and "light" force a theme. Any other appearance value follows the system night-mode
     * bit.
     */
    private fun dark(context: Context, config: WidgetConfig): Boolean = when (config.appearance) {
        "dark" -> true
        "light" -> false
        else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Returns null when the background is switched off or fully transparent, and render then hides
     * the background view. The size is clamped to 120–360 px; for example, 200 dp at density 2.75
     * is 550 px, which becomes 360.
     */
    private fun background(context: Context, config: WidgetConfig, widthDp: Int, heightDp: Int, dark: Boolean): Bitmap? {
        if (!config.background || config.opacity == 0) return null
        val scale = context.resources.displayMetrics.density
        val width = (widthDp * scale).toInt().coerceIn(120, 360)
        val height = (heightDp * scale).toInt().coerceIn(120, 360)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // API 31 and later use the system neutral palette. Older versions use fixed colours.
        val rawColor = if (Build.VERSION.SDK_INT >= 31) {
            context.getColor(if (dark) android.R.color.system_neutral1_900 else android.R.color.system_neutral1_10)
        } else {
            Color.parseColor(if (dark) "#182721" else "#F7FAF6")
        }
        // Opacity is a percentage turned into an alpha value with integer maths. For example, 50
        // gives 12750/100 = 127, and anything above 100 clamps to 255.
        val alpha = (255 * config.opacity / 100).coerceIn(0, 255)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(alpha, Color.red(rawColor), Color.green(rawColor), Color.blue(rawColor))
        }
        // The 22 dp corner radius is converted to pixels with the same density factor.
        Canvas(bitmap).drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 22f * scale, 22f * scale, paint)
        return bitmap
    }

    /**
     * In compact mode, amounts of at least 1,000,000 show as millions and amounts of at least
     * 10,000 show as thousands, using Locale.US. So 12,345 becomes "12.3K" and 9,999 stays a full
     * number.
     */
    private fun money(amount: Double, currency: String, compact: Boolean): String {
        val formatted = if (compact && abs(amount) >= 1_000_000) {
            "%.1fM".format(Locale.US, amount / 1_000_000)
        } else if (compact && abs(amount) >= 10_000) {
            "%.1fK".format(Locale.US, amount / 1_000)
        } else {
            // The non-compact branch uses the default locale, with up to two fraction digits.
            NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(amount)
        }
        // trim removes the trailing space when the currency is blank.
        return "$formatted $currency".trim()
    }

    private fun render(context: Context, widgetId: Int) {
        // With no stored config, the widget keeps whatever it last showed.
        val config = WidgetStore.config(context, widgetId) ?: return
        val manager = AppWidgetManager.getInstance(context)
        // A config whose kind differs from the provider's kind is not rendered.
        if (kindFromManager(context, widgetId) != config.kind) return
        val options = manager.getAppWidgetOptions(widgetId)
        // These are the minimum sizes in dp. Defaults of 150 and 120 apply when the option is
        // absent, and neither value goes below 110.
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150).coerceAtLeast(110)
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120).coerceAtLeast(110)
        val dark = dark(context, config)
        val foreground = if (dark) Color.WHITE else Color.rgb(24, 44, 36)
        val muted = if (dark) Color.rgb(215, 232, 218) else Color.rgb(70, 93, 78)
        val layout = if (config.kind == "actions") R.layout.arya_actions_widget else R.layout.arya_widget
        val views = RemoteViews(context.packageName, layout)
        // setImageViewBitmap returns Unit, so the elvis branch runs only when background returned
        // null.
        background(context, config, width, height, dark)?.let { views.setImageViewBitmap(R.id.widget_background, it) }
            ?: views.setViewVisibility(R.id.widget_background, android.view.View.GONE)
        // The accent colour applies only on API 31+ and only when a background is drawn. Otherwise
        // the header uses the plain foreground colour.
        views.setTextColor(R.id.widget_header, if (Build.VERSION.SDK_INT >= 31 && config.background) context.getColor(if (dark) android.R.color.system_accent1_200 else android.R.color.system_accent1_700) else foreground)
        views.setTextColor(R.id.widget_status, muted)
        views.setTextViewText(R.id.widget_header, when (config.kind) {
            "financial" -> "Financial overview"
            "actions" -> "Quick actions"
            else -> "Recent activity"
        })
        views.setOnClickPendingIntent(R.id.widget_header, click(context, config, "/", 0))
        // Every row starts hidden. Only rows filled below are made visible again.
        rowIds.forEach {
            views.setViewVisibility(it, android.view.View.GONE)
            views.setTextColor(it, foreground)
        }

        // A stored session counts only if it belongs to the same origin and user as this widget's
        // config.
        val session = WidgetStore.session(context)?.takeIf { it.origin == config.origin && it.userId == config.userId }
        // The actions widget is exempt from this prompt and renders its buttons even with no
        // session.
        if (session == null && config.kind != "actions") {
            views.setTextViewText(R.id.widget_status, "Open Arya Ledger to sign in")
            views.setViewVisibility(rowIds[0], android.view.View.VISIBLE)
            views.setTextViewText(rowIds[0], "Sign in to view this book")
            views.setOnClickPendingIntent(rowIds[0], click(context, config, "/", 1))
            manager.updateAppWidget(widgetId, views)
            return
        }
        // The lock check likewise blocks every kind except actions.
        if (WidgetStore.locked(context) && config.kind != "actions") {
            views.setTextViewText(R.id.widget_status, "Unlock Arya Ledger to view")
            views.setViewVisibility(rowIds[0], android.view.View.VISIBLE)
            views.setTextViewText(rowIds[0], "Open app")
            views.setOnClickPendingIntent(rowIds[0], click(context, config, "/", 1))
            manager.updateAppWidget(widgetId, views)
            return
        }

        // Actions widgets use two columns when the width is at least 210 dp.
        val columns = if (config.kind == "actions") if (width < 210) 1 else 2 else 1
        // Worked example: for actions at 200 dp high, (200-56)/36 = 4, clamped to 3, then doubled
        // to 6 when two columns are used. For other kinds at 200 dp high, (200-54)/30 = 4 rows,
        // and at 110 dp high there is 1 row.
        val maxRows = if (config.kind == "actions") ((height - 56) / 36).coerceIn(1, 3) * columns else ((height - 54) / 30).coerceIn(1, 8)
        when (config.kind) {
            "actions" -> {
                views.setTextViewText(R.id.widget_status, when {
                    session == null -> "Sign in to use actions"
                    WidgetStore.locked(context) -> "Unlock app to use actions"
                    config.privacy -> "Private workspace"
                    else -> config.bookName
                })
                // Unknown keys are dropped. If none remain, all six actions are shown in map
                // order.
                val selected = config.choices.split(',').filter { it in actionNames }.ifEmpty { actionNames.keys.toList() }
                selected.take(maxRows).forEachIndexed { index, key ->
                    val (label, route) = actionNames.getValue(key)
                    // Narrow layouts use every other row.
                    val row = if (width < 210) index * 2 else index
                    views.setViewVisibility(rowIds[row], android.view.View.VISIBLE)
                    views.setTextViewText(rowIds[row], label)
                    // The slot is row+1 so that it never collides with the header's slot 0.
                    views.setOnClickPendingIntent(rowIds[row], click(context, config, route, row + 1))
                }
            }
            "financial" -> {
                // session is non-null here because a missing session already returned early for
                // every kind other than actions.
                val overview = WidgetApi.overview(context, requireNotNull(session), config.bookId)
                when (overview) {
                    is WidgetResult.Data -> {
                        val json = overview.json
                        // A configured currency overrides the book currency reported by the
                        // server.
                        val currency = config.currencyCode.ifBlank { json.optString("currencyCode", "") }
                        val safes = json.optJSONObject("safeByCurrency")
                        views.setTextViewText(R.id.widget_status, "${if (config.privacy) "Private" else config.bookName} · $currency · Updated ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())}")
                        // A blank choices string keeps all four metrics. Otherwise only the listed
                        // keys remain, in this fixed order.
                        val selected = listOf(
                            Triple("Cash", "cash", "/bank/safe-report"),
                            Triple("Bank", "bank", "/bank/safe-report"),
                            Triple("Receivables", "receivables", "/reports/customers-receivables"),
                            Triple("Payables", "payables", "/reports/vendors-payables")
                        ).filter { config.choices.isBlank() || it.second in config.choices.split(',') }
                        var index = 0
                        selected.take(maxRows).forEach { (label, key, route) ->
                            val row = index++
                            val cur = if (key == "cash") currency else json.optString("currencyCode", "")
                            // Cash in a currency other than the book's comes from safeByCurrency.
                            // A missing object or entry yields NaN, which shows as "Unavailable".
                            // The other metrics always read the top-level field in the book
                            // currency.
                            val value = if (key == "cash" && currency != json.optString("currencyCode", "")) safes?.optDouble(currency, Double.NaN) ?: Double.NaN else json.optDouble(key, Double.NaN)
                            views.setViewVisibility(rowIds[row], android.view.View.VISIBLE)
                            // Privacy and hidden balances both mask the amount, even when it is
                            // unavailable.
                            val formatted = if (config.privacy || config.hiddenBalances) "••••••" else if (value.isFinite()) money(value, cur, width < 210) else "Unavailable"
                            views.setTextViewText(rowIds[row], "$label  ·  $formatted")
                            views.setOnClickPendingIntent(rowIds[row], click(context, config, route, row + 1))
                        }
                        // Rows left over go to safe balances that are not zero, sorted by currency
                        // code. For example, with maxRows 6 and four metric rows, two safes are
                        // shown.
                        if (maxRows > index && safes != null) {
                            safes.keys().asSequence().filter { safes.optDouble(it) != 0.0 }.toList().sorted().take(maxRows - index).forEach { cur ->
                                val row = index++
                                views.setViewVisibility(rowIds[row], android.view.View.VISIBLE)
                                val formatted = if (config.privacy || config.hiddenBalances) "••••••" else money(safes.optDouble(cur), cur, width < 210)
                                views.setTextViewText(rowIds[row], "Safe $cur  ·  $formatted")
                                views.setOnClickPendingIntent(rowIds[row], click(context, config, "/bank/safe-report", row + 1))
                            }
                        }
                    }
                    is WidgetResult.Auth -> views.setTextViewText(R.id.widget_status, "Sign in or check access")
                    is WidgetResult.Missing -> views.setTextViewText(R.id.widget_status, "Widget data is not available yet")
                    is WidgetResult.Offline -> views.setTextViewText(R.id.widget_status, "Offline · open app to reconnect")
                }
            }
            else -> {
                // The currency query is added only when a currency is configured.
                val requestedCurrency = config.currencyCode.takeIf { it.isNotBlank() }?.let { "?currency=$it" }.orEmpty()
                val path = "/android/widgets/activity$requestedCurrency"
                when (val result = WidgetApi.get(context, requireNotNull(session), config.bookId, path)) {
                    is WidgetResult.Data -> {
                        views.setTextViewText(R.id.widget_status, "${if (config.privacy) "Private" else config.bookName} · Updated ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())}")
                        val items = result.json.optJSONArray("items")
                        val filters = config.choices.split(',').filter { it.isNotBlank() }.toSet()
                        var shown = 0
                        val size = items?.length() ?: 0
                        for (index in 0 until size) {
                            val item = items?.optJSONObject(index) ?: continue
                            val kind = item.optString("kind")
                            // Items are filtered by configured kinds and currency before the row
                            // limit is checked. Filtered items never use up a row.
                            if (filters.isNotEmpty() && kind !in filters) continue
                            if (config.currencyCode.isNotBlank() && item.optString("currencyCode") != config.currencyCode) continue
                            if (shown >= maxRows) break
                            val route = item.optString("route")
                            // Items with a disallowed route are skipped entirely instead of
                            // opening the dashboard.
                            if (!WidgetRoutes.allowed(route)) continue
                            val row = shown++
                            val label = kind.replaceFirstChar { it.toString().uppercase(Locale.ROOT) }
                            // money receives a double read from the JSON item.
                            val amount = if (config.privacy) "••••••" else money(item.optDouble("amount"), item.optString("currencyCode"), width < 210)
                            val status = item.optString("status")
                            val time = item.optString("date").take(10)
                            // The literal text "null" counts as no status, and the first ten
                            // characters of the date are shown instead.
                            val detail = if (status.isNotBlank() && status != "null") status else time
                            views.setViewVisibility(rowIds[row], android.view.View.VISIBLE)
                            views.setTextViewText(rowIds[row], if (config.privacy) "$label · ••••••" else "$label · $amount · $detail")
                            views.setOnClickPendingIntent(rowIds[row], click(context, config, route, row + 1))
                        }
                        // This also covers the case where items exist but none pass the filters.
                        if (shown == 0) views.setTextViewText(R.id.widget_status, "No recent activity for this book")
                    }
                    is WidgetResult.Auth -> views.setTextViewText(R.id.widget_status, "Sign in or check access")
                    is WidgetResult.Missing -> views.setTextViewText(R.id.widget_status, "Widget data is not available yet")
                    is WidgetResult.Offline -> views.setTextViewText(R.id.widget_status, "Offline · open app to reconnect")
                }
            }
        }
        // One push applies everything set above. For Auth, Missing and Offline results, only the
        // status text changes and every row stays hidden.
        manager.updateAppWidget(widgetId, views)
    }
}
