/*
 * Checks connectivity by blocking the caller until a DNS lookup ends, and converts between dp and
 * px.
 */
package com.selvaza.sol.utilities

import android.content.Context

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun isInternetConnected(): Boolean {
    return try {
        runBlocking(Dispatchers.IO) {
            InetAddress.getByName("www.shop.example")
        }
        true
    } catch (e: Exception) {
        false
    }
}

fun dpFromPx(context: Context, px: Int): Int {
    // Truncates toward zero: 5 px at density 2.0 gives 2 dp.
    return (px / context.resources.displayMetrics.density).toInt()
}

fun pxFromDp(context: Context, dp: Int): Int {
    return (dp * context.resources.displayMetrics.density).toInt()
}
