/*
 * A home-screen widget provider that takes all its behavior from BaseAryaWidget.
 */
package com.alnezo.aryaledger

class FinancialWidget : BaseAryaWidget()
