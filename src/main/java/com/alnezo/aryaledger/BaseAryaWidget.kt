/*
 * Base widget provider shared by the concrete widget classes. A scheduled update, a change to one
 * widget's options and a device configuration change all send the affected widget ids to
 * WidgetRuntime.update. Each of these paths calls goAsync first and finishes the pending result in
 * the completion callback. This keeps the broadcast alive until the asynchronous update reports
 * back. Deleting widgets removes each id's entry through WidgetStore.delete.
 */
package com.alnezo.aryaledger

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

abstract class BaseAryaWidget : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) {
            val manager = AppWidgetManager.getInstance(context)
            // javaClass is the concrete subclass, so each provider refreshes only its own placed
            // widgets.
            val ids = manager.getAppWidgetIds(ComponentName(context, javaClass))
            val pending = goAsync()
            WidgetRuntime.update(context, ids) { pending.finish() }
            // Returning here skips super.onReceive, so AppWidgetProvider does no further dispatch
            // for configuration changes.
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        WidgetRuntime.update(context, ids) { pending.finish() }
    }
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle
    ) {
        val pending = goAsync()
        WidgetRuntime.update(context, intArrayOf(id)) { pending.finish() }
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        ids.forEach { WidgetStore.delete(context, it) }
    }
}
