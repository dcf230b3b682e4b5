/*
 * Lists the routes a widget may open: exact static paths, or one of four detail pages with an id.
 */
package com.alnezo.aryaledger

object WidgetRoutes {
    private val staticRoutes = setOf(
        "/",
        "/bank/safe-report",
        "/reports/customers-receivables",
        "/reports/vendors-payables",
        "/ar/invoices?new=1",
        "/ap/expenses?new=1",
        "/ar/receipts?new=1",
        "/ap/payments?new=1",
    )
    /**
     * The id takes 1 to 10 digits with no leading zero, so "=42" passes while "=042" and "=0"
     * fail. The whole string is anchored.
     */
    private val detail = Regex(
        "^/(?:ar/invoices\\?invoiceId=|ar/receipts\\?receiptId=|ap/payments\\?paymentId=|ap/expenses\\?expenseId=)[1-9][0-9]{0,9}\$"
    )

    fun allowed(route: String): Boolean = route in staticRoutes || detail.matches(route)
}
