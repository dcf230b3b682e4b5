/*
 * Makes authenticated HTTPS GET requests to the stored session's origin for widget data. get turns
 * HTTP outcomes into WidgetResult values: Data, Auth, Missing or Offline. overview tries the
 * widget endpoint first and, only on Missing, rebuilds the same fields from the dashboard summary.
 * books fetches the accounting-book list and returns null on any failure. A 401 from either
 * request invalidates the stored session. All response bodies are read through a 256,000-byte cap.
 */
package com.alnezo.aryaledger

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object WidgetApi {
    /**
     * Checks the origin, path and book id first; failing any of them returns Auth, not Offline,
     * without opening a connection.
     */
    fun get(
        context: Context,
        session: WidgetSession,
        bookId: Int,
        path: String
    ): WidgetResult {
        if (
            !HostedNavigation.isAllowedHttpsUrl(session.origin) ||
            !path.startsWith("/") ||
            path.startsWith("//") ||
            bookId <= 0
        ) {
            return WidgetResult.Auth
        }

        val url = try {
            URL("${session.origin}$path")
        } catch (_: Exception) {
            return WidgetResult.Offline
        }
        val connection = try {
            (url.openConnection() as HttpsURLConnection)
        } catch (_: Exception) {
            return WidgetResult.Offline
        }
        return try {
            // Redirects are not followed, so a 3xx falls to the else branch as Offline and the
            // bearer token is sent only to the session origin.
            connection.instanceFollowRedirects = false
            // Connect or read timeouts of 4 seconds throw and are caught below as Offline.
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            connection.setRequestProperty("Authorization", "Bearer ${session.token}")
            connection.setRequestProperty("X-Accounting-Book-Id", bookId.toString())
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Arya-Client-Platform", "android")

            // Reading responseCode sends the request; network errors here land in the catch.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val body = connection.inputStream.use { input ->
                        readLimited(input)
                    }
                    // A body that is too large or not a JSON object throws and becomes Offline.
                    WidgetResult.Data(JSONObject(body))
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // Only 401 drops the stored session; 403 returns Auth but keeps it.
                    WidgetStore.invalidate(context)
                    WidgetResult.Auth
                }
                HttpURLConnection.HTTP_FORBIDDEN -> WidgetResult.Auth
                HttpURLConnection.HTTP_NOT_FOUND -> WidgetResult.Missing
                else -> WidgetResult.Offline
            }
        } catch (_: Exception) {
            WidgetResult.Offline
        } finally {
            // disconnect runs for every outcome once the connection exists, including the returns
            // inside the try.
            connection.disconnect()
        }
    }

    fun overview(
        context: Context,
        session: WidgetSession,
        bookId: Int
    ): WidgetResult {
        val direct = get(context, session, bookId, "/android/widgets/overview")
        // Only Missing (a 404) triggers the fallback; Data, Auth and Offline are returned as they
        // are.
        if (direct !is WidgetResult.Missing) return direct

        // Fall back to the dashboard summary and copy the widget fields locally.
        val legacy = get(context, session, bookId, "/dashboard/summary")
        // Auth, Missing or Offline from the fallback request is passed straight to the caller.
        if (legacy !is WidgetResult.Data) return legacy
        val source = legacy.json
        // Example: {"liquidity":{"safeBalanceDefault":12.5}} gives 12.5. A missing section gives
        // JSON null. A missing field gives NaN from optDouble, which isFinite also turns into JSON
        // null.
        fun section(name: String, field: String): Any {
            val value = source.optJSONObject(name)?.optDouble(field) ?: return JSONObject.NULL
            return if (value.isFinite()) value else JSONObject.NULL
        }
        // currencyCode becomes an empty string when the summary lacks it.
        return WidgetResult.Data(
            JSONObject()
                .put("currencyCode", source.optString("currencyCode"))
                .put("cash", section("liquidity", "safeBalanceDefault"))
                .put("bank", section("liquidity", "bankBalanceDefault"))
                .put("receivables", section("receivables", "totalOutstanding"))
                .put("payables", section("smartCashflow", "suppliersWeOwe"))
        )
    }

    /**
     * Every failure returns null: a disallowed origin, a bad URL, a timeout, a non-200 status, an
     * oversized body or a body that is not a JSON array. Timeouts are 8 seconds, and no book
     * header is sent.
     */
    fun books(context: Context, session: WidgetSession): JSONArray? {
        if (!HostedNavigation.isAllowedHttpsUrl(session.origin)) return null
        val connection = try {
            URL("${session.origin}/accounting-books").openConnection() as HttpsURLConnection
        } catch (_: Exception) {
            return null
        }
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Authorization", "Bearer ${session.token}")
            connection.setRequestProperty("Accept", "application/json")
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> JSONArray(
                    connection.inputStream.use(::readLimited)
                )
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    WidgetStore.invalidate(context)
                    null
                }
                else -> null
            }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun readLimited(input: InputStream): String {
        // The size check runs before each write, so the buffer never exceeds 256,000 bytes.
        // Example: 250,000 bytes held plus an 8,192-byte read gives 258,192 and throws. The
        // caller's catch then turns this into Offline or null. The bytes are decoded as UTF-8.
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (output.size() + read > 256_000) {
                throw IllegalStateException("Widget response too large")
            }
            output.write(buffer, 0, read)
        }
        return output.toString(Charsets.UTF_8.name())
    }
}
