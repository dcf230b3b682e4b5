/*
 * Stored session: origin, user, token and book.
 */
package com.alnezo.aryaledger

data class WidgetSession(
    val origin: String,
    val userId: String,
    val token: String,
    val bookId: Int,
)
