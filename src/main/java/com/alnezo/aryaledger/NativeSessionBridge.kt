/*
 * Receives JSON requests that a web page posts over a WebView message channel. It checks size,
 * JSON syntax, request id, protocol version, action and origin in that order, then sends the
 * request to store, restore, clear or book-update handling. These handlers read and write the
 * single WidgetSession held by WidgetStore, keyed by the canonical origin. Handlers that change
 * stored state call WidgetRuntime.refreshAll after a successful write. Replies go back through the
 * same JavaScriptReplyProxy as an envelope of version, id, action, status and either data or
 * error.
 */
package com.alnezo.aryaledger

import androidx.webkit.JavaScriptReplyProxy
import java.util.function.Predicate
import org.json.JSONObject

/**
 * activity serves as the Context for WidgetStore and WidgetRuntime; isCurrentOrigin decides
 * whether the raw sourceOrigin belongs to the page allowed to talk to the bridge.
 */
class NativeSessionBridge(
    private val activity: MainActivity,
    private val isCurrentOrigin: Predicate<String>
) {
    fun receive(
        rawMessage: String?,
        sourceOrigin: String?,
        replyProxy: JavaScriptReplyProxy
    ) {
        // The length cap is checked before parsing, so oversized input is rejected without
        // building a JSONObject.
        if (rawMessage == null || rawMessage.length > NativeSessionProtocol.MAX_MESSAGE_CHARS) {
            postError(replyProxy, null, null, "invalid_request", "The native-session request is invalid.")
            return
        }
        // runCatching turns a parse failure, such as a JSON array or plain text, into null.
        val message = runCatching { JSONObject(rawMessage) }.getOrNull()
        if (message == null) {
            postError(replyProxy, null, null, "invalid_request", "The native-session request is invalid.")
            return
        }
        val id = message.optString("id")
        val action = message.optString("action")
        // A missing version defaults to the current one, so only an explicit mismatch is rejected.
        val version = message.optInt("version", NativeSessionProtocol.VERSION)
        // The canonical form is the key stored with the session and compared by every handler;
        // null means the origin is not allowed.
        val origin = sourceOrigin?.let(NativeSessionProtocol::canonicalAllowedOrigin)
        if (
            !NativeSessionProtocol.isValidRequestId(id) ||
            version != NativeSessionProtocol.VERSION ||
            !NativeSessionProtocol.isKnownAction(action) ||
            origin == null ||
            !isCurrentOrigin.test(sourceOrigin)
        ) {
            // The id and action are echoed only when they are themselves valid, otherwise the
            // reply carries JSON null for them.
            postError(
                replyProxy,
                if (NativeSessionProtocol.isValidRequestId(id)) id else null,
                if (NativeSessionProtocol.isKnownAction(action)) action else null,
                "invalid_request",
                "The native-session request is invalid."
            )
            return
        }

        when (action) {
            NativeSessionProtocol.ACTION_STORE -> store(message, origin, id, action, replyProxy)
            NativeSessionProtocol.ACTION_RESTORE -> restore(origin, id, action, replyProxy)
            NativeSessionProtocol.ACTION_CLEAR -> clear(origin, id, action, replyProxy)
            NativeSessionProtocol.ACTION_UPDATE_BOOK -> updateBook(message, origin, id, action, replyProxy)
        }
    }

    private fun store(
        message: JSONObject,
        origin: String,
        id: String,
        action: String,
        replyProxy: JavaScriptReplyProxy
    ) {
        val token = message.optString("token")
        val userId = message.optString("userId")
        // A missing bookId becomes 0 and is then judged by isValidBookId like any other value.
        val bookId = message.optInt("bookId", 0)
        if (
            !NativeSessionProtocol.isValidToken(token) ||
            !NativeSessionProtocol.isValidUserId(userId) ||
            !NativeSessionProtocol.isValidBookId(bookId)
        ) {
            postError(replyProxy, id, action, "invalid_session", "The server session could not be stored.")
            return
        }

        // The old session is read before the write so the lock decision below compares against
        // what was stored before.
        val previous = WidgetStore.session(activity)
        val session = WidgetSession(origin, userId, token, bookId)
        if (!WidgetStore.setSession(activity, session)) {
            postError(replyProxy, id, action, "secure_storage_failed", "Android secure storage is unavailable.")
            return
        }

        // Lock the widgets when the origin or the user changed.
        if (previous?.origin != origin || previous.userId != userId) {
            // With no previous session, previous?.origin is null and differs from origin, so the
            // very first store also locks the widgets.
            WidgetStore.setLocked(activity, true)
        }
        WidgetRuntime.refreshAll(activity)
        postSuccess(replyProxy, id, action, JSONObject().put("stored", true))
    }

    private fun restore(
        origin: String,
        id: String,
        action: String,
        replyProxy: JavaScriptReplyProxy
    ) {
        // A session stored under another origin is treated as absent, so the reply is just
        // {"present":false} and reveals nothing about it.
        val session = WidgetStore.session(activity)?.takeIf { it.origin == origin }
        val data = JSONObject().put("present", session != null)
        if (session != null) {
            data.put("token", session.token)
            data.put("userId", session.userId)
            data.put("bookId", session.bookId)
        }
        postSuccess(replyProxy, id, action, data)
    }

    private fun clear(
        origin: String,
        id: String,
        action: String,
        replyProxy: JavaScriptReplyProxy
    ) {
        // Different origin yields ok with cleared false and leaves storage untouched; the same
        // origin or no session at all goes on to invalidate and lock.
        val previous = WidgetStore.session(activity)
        if (previous != null && previous.origin != origin) {
            // A page from a different origin must not erase another page's credential.
            postSuccess(replyProxy, id, action, JSONObject().put("cleared", false))
            return
        }
        if (!WidgetStore.invalidate(activity)) {
            postError(replyProxy, id, action, "secure_storage_failed", "Android secure storage could not be cleared.")
            return
        }
        WidgetStore.setLocked(activity, true)
        WidgetRuntime.refreshAll(activity)
        // cleared is true only when a session existed; with none, storage is still invalidated and
        // the widgets locked, but the reply says false.
        postSuccess(replyProxy, id, action, JSONObject().put("cleared", previous != null))
    }

    private fun updateBook(
        message: JSONObject,
        origin: String,
        id: String,
        action: String,
        replyProxy: JavaScriptReplyProxy
    ) {
        val userId = message.optString("userId")
        // Unlike store, a missing bookId here defaults to -1.
        val bookId = message.optInt("bookId", -1)
        if (!NativeSessionProtocol.isValidUserId(userId) || !NativeSessionProtocol.isValidBookId(bookId)) {
            postError(replyProxy, id, action, "invalid_session", "The accounting-book selection is invalid.")
            return
        }
        val current = WidgetStore.session(activity)
        // A session that is missing or belongs to another origin or user is not an error: the
        // reply is ok with updated false.
        if (current == null || current.origin != origin || current.userId != userId) {
            postSuccess(replyProxy, id, action, JSONObject().put("updated", false))
            return
        }
        // copy keeps origin, user and token and replaces only the book id.
        if (!WidgetStore.setSession(activity, current.copy(bookId = bookId))) {
            postError(replyProxy, id, action, "secure_storage_failed", "The accounting-book selection could not be stored.")
            return
        }
        WidgetRuntime.refreshAll(activity)
        postSuccess(replyProxy, id, action, JSONObject().put("updated", true))
    }

    private fun postSuccess(
        replyProxy: JavaScriptReplyProxy,
        id: String?,
        action: String?,
        data: JSONObject
    ) {
        post(replyProxy, baseResponse(id, action, "ok").put("data", data))
    }

    private fun postError(
        replyProxy: JavaScriptReplyProxy,
        id: String?,
        action: String?,
        code: String,
        message: String
    ) {
        post(
            replyProxy,
            baseResponse(id, action, "error")
                .put("error", JSONObject().put("code", code).put("message", message))
        )
    }

    /**
     * Example: an error for an unparseable message yields
     * {"version":VERSION,"id":null,"action":null,"status":"error",...}.
     */
    private fun baseResponse(id: String?, action: String?, status: String): JSONObject = JSONObject()
        .put("version", NativeSessionProtocol.VERSION)
        .put("id", id ?: JSONObject.NULL)
        .put("action", action ?: JSONObject.NULL)
        .put("status", status)

    /**
     * An IllegalStateException from postMessage is swallowed, so the reply is dropped instead of
     * propagating to the caller.
     */
    private fun post(replyProxy: JavaScriptReplyProxy, response: JSONObject) {
        try {
            replyProxy.postMessage(response.toString())
        } catch (_: IllegalStateException) {
        }
    }
}
