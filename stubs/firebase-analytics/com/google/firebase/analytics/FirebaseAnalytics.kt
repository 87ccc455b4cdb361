// Stand-in for Firebase Analytics, which is a remote service and not served here: the event and
// parameter names FirebaseWrapper uses, and logEvent, which writes each event to the log (tag
// "FirebaseAnalytics") instead of sending it.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {

    object Event {
        const val VIEW_ITEM_LIST = "view_item_list"
        const val VIEW_ITEM = "view_item"
        const val ADD_TO_CART = "add_to_cart"
        const val REMOVE_FROM_CART = "remove_from_cart"
        const val VIEW_CART = "view_cart"
        const val BEGIN_CHECKOUT = "begin_checkout"
        const val PURCHASE = "purchase"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_LIST_ID = "item_list_id"
        const val ITEM_LIST_NAME = "item_list_name"
        const val ITEMS = "items"
        const val PRICE = "price"
        const val QUANTITY = "quantity"
        const val CURRENCY = "currency"
        const val VALUE = "value"
        const val TAX = "tax"
        const val SHIPPING = "shipping"
        const val COUPON = "coupon"
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params?.let(::describe)}")
    }

    @Suppress("DEPRECATION")
    private fun describe(bundle: Bundle): String =
        bundle.keySet().sorted().joinToString(", ", "{", "}") { key ->
            when (val value = bundle.get(key)) {
                is Array<*> -> "$key=" + value.joinToString(", ", "[", "]") { describe(it as Bundle) }
                else -> "$key=$value"
            }
        }
}
