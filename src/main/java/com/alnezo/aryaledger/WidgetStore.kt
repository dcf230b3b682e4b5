/*
 * Keeps widget state in one app-private SharedPreferences file: the session as a JSON string under
 * one key, a lock flag, and one JSON config per widget id under a key built from that id. Readers
 * parse on every call and return null for a missing key or unreadable JSON. Session writes and
 * invalidate use commit and report the outcome, while lock and config writes use apply and return
 * nothing.
 */
package com.alnezo.aryaledger

import android.content.Context
import org.json.JSONObject

/**
 * The widgets' state in app-private preferences: the server session that the page stored, the lock
 * flag and one config per placed widget. The Boolean answers say whether the write was stored.
 */
object WidgetStore {
    private fun preferences(context: Context) = context.getSharedPreferences("arya_widgets", Context.MODE_PRIVATE)

    fun session(context: Context): WidgetSession? {
        val value = preferences(context).getString("session", null) ?: return null
        // runCatching also catches a stored object that lacks any of the four fields or has a
        // non-integer bookId, so no partial session is returned.
        return runCatching {
            val json = JSONObject(value)
            WidgetSession(json.getString("origin"), json.getString("userId"), json.getString("token"), json.getInt("bookId"))
        }.getOrNull()
    }

    fun setSession(context: Context, session: WidgetSession): Boolean = preferences(context).edit().putString(
        "session",
        JSONObject().put("origin", session.origin).put("userId", session.userId)
            .put("token", session.token).put("bookId", session.bookId).toString()
    ).commit()

    fun invalidate(context: Context): Boolean = preferences(context).edit().remove("session").commit()

    fun locked(context: Context): Boolean = preferences(context).getBoolean("locked", false)

    fun setLocked(context: Context, locked: Boolean) {
        preferences(context).edit().putBoolean("locked", locked).apply()
    }

    fun config(context: Context, id: Int): WidgetConfig? = preferences(context).getString("config_$id", null)
        ?.let { value -> runCatching { WidgetConfig.from(id, JSONObject(value)) }.getOrNull() }

    fun save(context: Context, config: WidgetConfig) {
        preferences(context).edit().putString("config_${config.id}", config.json().toString()).apply()
    }

    fun delete(context: Context, id: Int) {
        preferences(context).edit().remove("config_$id").apply()
    }
}
