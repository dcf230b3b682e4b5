package com.alnezo.aryaledger

import android.content.Context
import java.net.URI
import org.json.JSONObject

object WidgetBridge {
    @JvmStatic
    fun receive(context: Context, sourceOrigin: String, message: String) {
        if (!HostedNavigation.isAllowedHttpsUrl(sourceOrigin)) return
        val origin = runCatching {
            val u = URI(sourceOrigin); "https://${u.host}"
        }.getOrNull() ?: return
        val obj = runCatching { JSONObject(message) }.getOrNull() ?: return
        // Only "lock" events count, and a message without "locked" is treated as locked.
        if (obj.optString("event") != "lock") return
        if (WidgetStore.session(context)?.origin != origin) return
        WidgetStore.setLocked(context, obj.optBoolean("locked", true))
        WidgetRuntime.refreshAll(context)
    }

    @JvmStatic
    fun originChanged(context: Context, sourceUrl: String) {
        if (!HostedNavigation.isAllowedHttpsUrl(sourceUrl)) return
        val origin = runCatching { val u = URI(sourceUrl); "https://${u.host}" }.getOrNull() ?: return
        val current = WidgetStore.session(context) ?: return
        // Moving to another origin drops the session and forces lock before the refresh. The same
        // origin, or no session at all, changes nothing.
        if (current.origin != origin) {
            WidgetStore.invalidate(context)
            WidgetStore.setLocked(context, true)
            WidgetRuntime.refreshAll(context)
        }
    }

    @JvmStatic fun widgetOrigin(context: Context, id: Int): String? = WidgetStore.config(context, id)?.origin
    @JvmStatic fun widgetBook(context: Context, id: Int): Int = WidgetStore.config(context, id)?.bookId ?: 0
    @JvmStatic fun widgetUserId(context: Context, id: Int): String? = WidgetStore.config(context, id)?.userId
    /**
     * True only when both config and session exist and their origin and userId match. bookId is
     * not compared.
     */
    @JvmStatic fun hasWidgetSession(context: Context, id: Int): Boolean = WidgetStore.config(context, id)?.let { WidgetStore.session(context)?.let { s -> s.origin == it.origin && s.userId == it.userId } } == true
    @JvmStatic fun allowedRoute(route: String): Boolean = WidgetRoutes.allowed(route)
}
