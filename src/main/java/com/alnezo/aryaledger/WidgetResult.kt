/*
 * Result of a widget data load: a JSON payload or one of three failure kinds.
 */
package com.alnezo.aryaledger

import org.json.JSONObject

sealed class WidgetResult {
    data class Data(val json: JSONObject) : WidgetResult()
    data object Auth : WidgetResult()
    data object Missing : WidgetResult()
    data object Offline : WidgetResult()
}
