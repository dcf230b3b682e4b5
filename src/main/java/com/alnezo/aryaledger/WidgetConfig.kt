/*
 * Holds one widget's settings. json() writes them and from() reads them back, with the id kept
 * outside the JSON and passed in by the caller.
 */
package com.alnezo.aryaledger

import org.json.JSONObject

data class WidgetConfig(
    val id: Int,
    val kind: String,
    val origin: String,
    val userId: String,
    val bookId: Int,
    val bookName: String,
    val privacy: Boolean = false,
    val hiddenBalances: Boolean = false,
    val background: Boolean = true,
    val opacity: Int = 90,
    val appearance: String = "auto",
    val currencyCode: String = "",
    val choices: String = "",
) {
    /**
     * The id is not written, and opacity is written unclamped.
     */
    fun json(): JSONObject = JSONObject()
        .put("kind", kind).put("origin", origin).put("userId", userId).put("bookId", bookId)
        .put("bookName", bookName).put("privacy", privacy).put("hiddenBalances", hiddenBalances)
        .put("background", background).put("opacity", opacity).put("appearance", appearance)
        .put("currencyCode", currencyCode).put("choices", choices)

    companion object {
        // Missing keys become "", 0 or false, except background (true), opacity (90) and
        // appearance ("auto"). Opacity is clamped, so 150 reads as 100 and -5 as 0.
        fun from(id: Int, value: JSONObject) = WidgetConfig(
            id,
            value.optString("kind"),
            value.optString("origin"),
            value.optString("userId"),
            value.optInt("bookId"),
            value.optString("bookName"),
            value.optBoolean("privacy"),
            value.optBoolean("hiddenBalances"),
            value.optBoolean("background", true),
            value.optInt("opacity", 90).coerceIn(0, 100),
            value.optString("appearance", "auto"),
            value.optString("currencyCode"),
            value.optString("choices"),
        )
    }
}
