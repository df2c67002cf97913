/*
 * Divides by 1024 once per unit step and stops below 1024 or at TiB. For example, 5 * 1024^3 bytes
 * prints 5.00 GiB, and counts under 1024 print as whole bytes.
 */
package com.wireguard.android.util

import java.util.Locale

/**
 * Byte counts for people: 1536 reads "1.50 KiB".
 */
object QuantityFormatter {
    private val units = arrayOf("KiB", "MiB", "GiB", "TiB")

    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ENGLISH, "%.2f %s", value, units[unit])
    }
}
