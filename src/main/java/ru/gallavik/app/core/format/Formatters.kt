/*
 * Formats whole ruble amounts as Russian-locale currency strings, callable either as a plain
 * function or as an Int extension.
 */
package ru.gallavik.app.core.format

import java.text.NumberFormat
import java.util.Locale

fun formatRubles(value: Int): String =
    NumberFormat.getCurrencyInstance(Locale("ru", "RU")).apply {
        // A fresh formatter is built on every call, and fraction digits are dropped so an amount
        // such as 1290 prints without a kopeck part.
        maximumFractionDigits = 0
    }.format(value)

/**
 * A distinct JVM name is needed because the extension and the top-level function would otherwise
 * compile to the same static formatRubles(int) signature.
 */
@JvmName("formatRublesExtension")
fun Int.formatRubles(): String = formatRubles(this)
