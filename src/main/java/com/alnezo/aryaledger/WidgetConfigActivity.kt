/*
 * Configures one home-screen widget belonging to this app and records the choices before the
 * widget is added. onCreate accepts the widget only if its provider is in this package, then maps
 * the provider class to a kind: "financial", "actions" or "activity". onResume shows either a
 * sign-in or unlock prompt, or a form whose fields depend on that kind. Books, and then
 * currencies, are fetched on a single background thread and applied on the UI thread. commit
 * stores a WidgetConfig, refreshes the widget and returns RESULT_OK with the widget id.
 */
package com.alnezo.aryaledger

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors
import org.json.JSONArray

class WidgetConfigActivity : AppCompatActivity() {
    /**
     * A single thread runs the book and currency requests one at a time, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var session: WidgetSession
    private lateinit var root: LinearLayout
    private lateinit var bookSpinner: Spinner
    /**
     * currencySpinner exists only for non-"actions" kinds, and hiddenBalances only for
     * "financial". commit checks kind before reading either one, so it never touches an
     * uninitialized lateinit.
     */
    private lateinit var currencySpinner: Spinner
    private lateinit var themeSpinner: Spinner
    private lateinit var background: CheckBox; private lateinit var opacity: SeekBar
    private lateinit var privacy: CheckBox; private lateinit var hiddenBalances: CheckBox
    private lateinit var save: Button
    private var widgetId = 0; private var kind = ""; private var books = emptyList<Book>()
    /**
     * Parallels the currency spinner's entries. Index 0 is "", meaning the book default or all
     * currencies, and the later entries are currency codes.
     */
    private var currencyValues = emptyList<String>()
    /**
     * The map keeps insertion order, so the saved comma-joined choices follow the order in which
     * the options were listed.
     */
    private val choices = mutableMapOf<String, CheckBox>()

    /**
     * toString returns the name, so the spinner's ArrayAdapter shows book names.
     */
    data class Book(val id: Int, val name: String) { override fun toString() = name }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The result is set to canceled first, so any early finish or back press tells the host
        // not to add the widget.
        setResult(RESULT_CANCELED)
        val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || info?.provider?.packageName != packageName) return finish()
        kind = when (info.provider.className) {
            FinancialWidget::class.java.name -> "financial"
            ActionsWidget::class.java.name -> "actions"
            ActivityWidget::class.java.name -> "activity"
            else -> return finish()
        }
        // root is assigned only on this path, so onResume uses isInitialized to skip drawing when
        // onCreate finished early.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 26, 28, 28) }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        // Runs on every resume, so coming back from MainActivity after signing in or unlocking
        // replaces the prompt with the form.
        super.onResume(); if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || !::root.isInitialized) return
        val current = WidgetStore.session(this)
        if (current == null || WidgetStore.locked(this)) {
            root.removeAllViews(); label(if (current == null) "Sign in to Arya Ledger" else "Unlock Arya Ledger", 21f)
            label("Open the app and sign in or unlock the workspace you want this widget to show. Then return here.")
            root.addView(Button(this).apply { text = "Open Arya Ledger"; setOnClickListener { startActivity(Intent(this@WidgetConfigActivity, MainActivity::class.java)) } })
            return
        }
        session = current; renderForm()
    }

    private fun label(value: String, size: Float = 14f) = TextView(this).apply {
        text = value; textSize = size; setPadding(0, 5, 0, 8); root.addView(this)
    }

    private fun renderForm() {
        root.removeAllViews(); choices.clear()
        // A stored config prefills the form when the widget is reconfigured. Without one, the
        // defaults are System theme, background on, opacity 90 and privacy off.
        val existing = WidgetStore.config(this, widgetId)
        label(when (kind) { "financial" -> "Financial overview"; "actions" -> "Quick actions"; else -> "Recent activity" }, 21f)
        label("Workspace: ${session.origin.removePrefix("https://")}")
        label("Accounting book"); bookSpinner = Spinner(this); root.addView(bookSpinner)
        if (kind != "actions") {
            label(if (kind == "financial") "Cash currency · other totals use the book default" else "Transaction currency")
            currencySpinner = Spinner(this); root.addView(currencySpinner)
        }
        label("Appearance")
        themeSpinner = Spinner(this).also { root.addView(it) }
        themeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("System", "Light", "Dark"))
        // These positions match the list above and the mapping in commit. Any other stored value
        // selects System, which is then saved as "auto".
        themeSpinner.setSelection(when (existing?.appearance) { "light" -> 1; "dark" -> 2; else -> 0 })
        background = CheckBox(this).apply { text = "Show rounded background"; isChecked = existing?.background ?: true; root.addView(this) }
        label("Background opacity")
        opacity = SeekBar(this).apply { max = 100; progress = existing?.opacity ?: 90; root.addView(this) }
        privacy = CheckBox(this).apply { text = "Privacy mode · hide amounts"; isChecked = existing?.privacy ?: false; root.addView(this) }
        if (kind == "financial") hiddenBalances = CheckBox(this).apply { text = "Hide balances"; isChecked = existing?.hiddenBalances ?: false; root.addView(this) }
        label(when (kind) { "actions" -> "Preferred actions"; "financial" -> "Shown balances"; else -> "Transaction types" })
        val options = when (kind) {
            "actions" -> WidgetRuntime.actionNames.mapValues { it.value.first }
            "financial" -> mapOf("cash" to "Cash", "bank" to "Bank", "receivables" to "Receivables", "payables" to "Payables")
            else -> mapOf("receipt" to "Receipts", "payment" to "Payments", "expense" to "Expenses", "invoice" to "Invoices")
        }
        // With no stored config the set is empty, so every option starts checked.
        val selected = existing?.choices?.split(',')?.toSet().orEmpty()
        options.forEach { (key, title) ->
            choices[key] = CheckBox(this).apply { text = title; isChecked = selected.isEmpty() || selected.contains(key); root.addView(this) }
        }
        // Save stays disabled until the data it needs has loaded: books for "actions", and
        // currencies for the other kinds.
        save = Button(this).apply { text = "Add widget"; isEnabled = false; setOnClickListener { commit() }; root.addView(this) }
        label("This widget refreshes about every 30 minutes while online. Signed-out and offline states hide amounts.", 12f)
        // The saved book is preferred. If there is none, the session's book is used.
        loadBooks(existing?.bookId ?: session.bookId)
    }

    private fun loadBooks(preferredId: Int) {
        executor.execute {
            val loaded = parseBooks(WidgetApi.books(this, session))
            runOnUiThread {
                // The activity may have closed while the request ran, so its views are not touched
                // after that.
                if (isFinishing || isDestroyed) return@runOnUiThread
                books = loaded
                // The failure message is added to the form and Save stays disabled.
                if (books.isEmpty()) { label("Could not load books. Check your connection and sign-in."); return@runOnUiThread }
                bookSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, books)
                // indexOfFirst gives -1 when the preferred book is missing. For example, if
                // preferred id 7 is absent, position 0 is selected.
                bookSpinner.setSelection(books.indexOfFirst { it.id == preferredId }.coerceAtLeast(0))
                // This kind has no currency spinner, so Save is enabled as soon as the books have
                // loaded.
                if (kind == "actions") { save.isEnabled = true; return@runOnUiThread }
                bookSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Only the preferred book restores the saved currency. Any other book
                        // starts at the default entry "".
                        loadCurrencies(books[position].id, if (books[position].id == preferredId) existingCurrency() else "")
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) { save.isEnabled = false }
                }
                loadCurrencies(books[bookSpinner.selectedItemPosition].id, existingCurrency())
            }
        }
    }

    /**
     * The config is read from the store again on each call.
     */
    private fun existingCurrency() = WidgetStore.config(this, widgetId)?.currencyCode ?: ""

    private fun loadCurrencies(bookId: Int, preferred: String) {
        // Save is disabled while a new book's currencies load, so an outdated currency list cannot
        // be saved.
        save.isEnabled = false
        executor.execute {
            val result = WidgetApi.get(this, session, bookId, "/android/widgets/currencies") as? WidgetResult.Data
            val array = result?.json?.optJSONArray("currencies")
            val fallback = result?.json?.optString("defaultCurrencyCode").orEmpty()
            val parsed = buildList { for (index in 0 until (array?.length() ?: 0)) {
                // Only codes of 3 to 8 uppercase letters or digits are kept. For example, "USD" is
                // kept and "usd" is dropped.
                val code = array?.optString(index).orEmpty(); if (code.matches(Regex("[A-Z0-9]{3,8}"))) add(code)
            }}
            runOnUiThread {
                // Drop results that arrive after another book was selected
                if (isFinishing || isDestroyed || books.getOrNull(bookSpinner.selectedItemPosition)?.id != bookId) return@runOnUiThread
                if (parsed.isEmpty()) {
                    // The single "" value lines up with the spinner's single label, so commit
                    // saves the default.
                    currencyValues = listOf("")
                    currencySpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(if (kind == "financial") "Book default" else "All currencies"))
                    save.isEnabled = true
                    return@runOnUiThread
                }
                currencyValues = listOf("") + parsed
                // For example, currencies ["USD","EUR"] with default "USD" give the labels "Book
                // default (USD)", "USD", "EUR" and the values "", "USD", "EUR".
                currencySpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(if (kind == "financial") "Book default ($fallback)" else "All currencies") + parsed)
                // A preferred code that is absent or "" falls back to position 0, the default
                // entry.
                currencySpinner.setSelection(currencyValues.indexOf(preferred).coerceAtLeast(0))
                save.isEnabled = true
            }
        }
    }

    /**
     * Books are skipped when their id is not positive (optInt yields 0 when "id" is missing) or
     * when they are archived. Names are cut to 80 characters.
     */
    private fun parseBooks(array: JSONArray?) = buildList {
        for (i in 0 until (array?.length() ?: 0)) array?.optJSONObject(i)?.let { b ->
            val id = b.optInt("id"); if (id > 0 && b.optString("status") != "archived") add(Book(id, b.optString("name").take(80)))
        }
    }

    private fun commit() {
        val book = books.getOrNull(bookSpinner.selectedItemPosition) ?: return
        val selectedChoices = choices.filterValues { it.isChecked }.keys.joinToString(",")
        // Each rejected tap adds another copy of this message to the form.
        if (selectedChoices.isBlank()) { label("Select at least one item."); return }
        val appearance = when (themeSpinner.selectedItemPosition) { 1 -> "light"; 2 -> "dark"; else -> "auto" }
        // getOrElse covers a position with no matching value and falls back to the default "".
        val currency = if (kind == "actions") "" else currencyValues.getOrElse(currencySpinner.selectedItemPosition) { "" }
        // hiddenBalances is read only for "financial". The && stops the check before it reaches
        // the uninitialized field for other kinds.
        WidgetStore.save(this, WidgetConfig(widgetId, kind, session.origin, session.userId, book.id, book.name,
            privacy.isChecked, kind == "financial" && hiddenBalances.isChecked, background.isChecked, opacity.progress, appearance, currency, selectedChoices))
        // The widget is redrawn from the config that was just stored, before the result is
        // returned.
        WidgetRuntime.update(this, intArrayOf(widgetId))
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }

    /**
     * shutdown lets any queued task finish. Its UI callbacks check isDestroyed before touching
     * views.
     */
    override fun onDestroy() { executor.shutdown(); super.onDestroy() }
}
