/*
 * Checks the pure validation rules of the session and auth protocols, widget routes, widget config
 * parsing and form-factor choice by calling each static check with values on both sides of its
 * limits. No test shares state with another, so they can run in any order.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the bridges, the widgets and the runtime profile rest on. */
public class ProtocolRulesTest {
    @Test
    public void sessionTokensAreBoundedAndFreeOfControlCharacters() {
        // A token passes only at a length from 16 to 8192; the four repeat calls sit one step
        // inside and one step outside each bound.
        assertTrue(NativeSessionProtocol.isValidToken("a".repeat(16)));
        assertTrue(NativeSessionProtocol.isValidToken("a".repeat(8192)));
        assertFalse(NativeSessionProtocol.isValidToken("a".repeat(15)));
        assertFalse(NativeSessionProtocol.isValidToken("a".repeat(8193)));
        // A valid 16-character token followed by a newline must fail, so the control-character
        // check is separate from the length check.
        assertFalse(NativeSessionProtocol.isValidToken("a".repeat(16) + "\n"));
        assertFalse(NativeSessionProtocol.isValidToken(null));
    }

    @Test
    public void sessionIdsFollowTheirPatterns() {
        assertTrue(NativeSessionProtocol.isValidUserId("user:42@acme"));
        // A short id with a colon and an at-sign passes, while 129 characters or an embedded space
        // fail.
        assertFalse(NativeSessionProtocol.isValidUserId("u".repeat(129)));
        assertFalse(NativeSessionProtocol.isValidUserId("user 42"));
        assertTrue(NativeSessionProtocol.isValidRequestId("req-1.a_b"));
        // A colon is accepted in user ids but not in request ids, and an empty request id fails.
        assertFalse(NativeSessionProtocol.isValidRequestId("req:1"));
        assertFalse(NativeSessionProtocol.isValidRequestId(""));
        // Zero counts as a valid book id; only negatives are rejected here.
        assertTrue(NativeSessionProtocol.isValidBookId(0));
        assertFalse(NativeSessionProtocol.isValidBookId(-1));
        // The canonical form drops the path and the default port 443 and lowercases the host, so
        // "ACME...:443/x" becomes the bare scheme and host. An origin outside the allowed domain
        // gives null rather than throwing.
        assertEquals("https://acme.finapp.example", NativeSessionProtocol.canonicalAllowedOrigin("https://ACME.finapp.example:443/x"));
        assertNull(NativeSessionProtocol.canonicalAllowedOrigin("https://acme.elsewhere.example"));
    }

    @Test
    public void widgetRoutesAreStaticOrDetailPagesWithoutLeadingZeros() {
        assertTrue(WidgetRoutes.INSTANCE.allowed("/ar/invoices?new=1"));
        // A static route allows only its own query: one extra parameter makes it fail.
        assertFalse(WidgetRoutes.INSTANCE.allowed("/ar/invoices?new=1&x=2"));
        assertTrue(WidgetRoutes.INSTANCE.allowed("/ap/expenses?expenseId=1234567890"));
        // Detail ids may have up to ten digits. Eleven digits, a leading zero, zero itself, or a
        // parameter name that belongs to another page all fail.
        assertFalse(WidgetRoutes.INSTANCE.allowed("/ap/expenses?expenseId=12345678901"));
        assertFalse(WidgetRoutes.INSTANCE.allowed("/ar/receipts?receiptId=042"));
        assertFalse(WidgetRoutes.INSTANCE.allowed("/ar/receipts?receiptId=0"));
        assertFalse(WidgetRoutes.INSTANCE.allowed("/ar/receipts?invoiceId=4"));
    }

    @Test
    public void widgetConfigsReadDefaultsAndClampTheOpacity() throws Exception {
        // An empty JSON object must produce exactly this all-default config, compared through
        // WidgetConfig's equals.
        WidgetConfig empty = WidgetConfig.Companion.from(5, new JSONObject());
        assertEquals(new WidgetConfig(5, "", "", "", 0, "", false, false, true, 90, "auto", "", ""), empty);
        // Opacity is clamped to 0..100: 250 reads as 100 and -3 reads as 0.
        assertEquals(100, WidgetConfig.Companion.from(5, new JSONObject().put("opacity", 250)).getOpacity());
        assertEquals(0, WidgetConfig.Companion.from(5, new JSONObject().put("opacity", -3)).getOpacity());
        WidgetConfig stored = new WidgetConfig(7, "actions", "https://acme.finapp.example", "u-1", 3, "Main", true, false, false, 40, "dark", "EUR", "cash");
        // Writing with json() and reading back with the same id must give an equal config, so
        // every field has to be both written and read.
        assertEquals(stored, WidgetConfig.Companion.from(7, stored.json()));
    }

    @Test
    public void authRequestsNeedAnIdAndAKnownAction() {
        // Auth request ids may have up to 64 characters. Empty and null ids are rejected rather
        // than throwing.
        assertTrue(NativeAuthProtocol.isValidRequestId("a".repeat(64)));
        assertFalse(NativeAuthProtocol.isValidRequestId("a".repeat(65)));
        assertFalse(NativeAuthProtocol.isValidRequestId(""));
        assertFalse(NativeAuthProtocol.isValidRequestId(null));
        assertTrue(NativeAuthProtocol.isKnownAction("authenticate"));
        // "store" is a session-bridge action, not an auth action, so it is unknown here.
        assertFalse(NativeAuthProtocol.isKnownAction("store"));
        assertFalse(NativeAuthProtocol.isKnownAction(null));
    }

    @Test
    public void tabletsStartAt600dp() {
        // The cut is at 600dp: 599 is still a phone.
        assertEquals("phone", RuntimeDeviceProfile.formFactor(599));
        assertEquals("tablet", RuntimeDeviceProfile.formFactor(600));
    }
}
