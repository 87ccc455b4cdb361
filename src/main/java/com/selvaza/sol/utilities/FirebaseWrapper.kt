/*
 * Turns catalog, cart and order models into Firebase Analytics e-commerce events. Each function
 * builds one Bundle per product with its id, plus name, price or quantity where the model has
 * them, then wraps those bundles with the event-level values in a ParametersBuilder and logs a
 * single event. The only shared state is the analytics handle held in the companion, so callers
 * use the functions without creating anything. Every function except viewItemList sets the
 * currency to SAR, and no function depends on another having been called first.
 */
package com.selvaza.sol.utilities

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.selvaza.sol.models.request.OrderCreationModel
import com.selvaza.sol.models.response.DetailedCartItem
import com.selvaza.sol.models.response.DetailedItem
import com.selvaza.sol.models.response.Item
import com.selvaza.sol.models.response.OrderPaymentModel

class FirebaseWrapper {

    companion object{
        /**
         * The event functions live on the companion, so they are reached without going through
         * this instance.
         */
        val instance = FirebaseWrapper()

        /**
         * Read once, when the companion is first used, and reused by every event below.
         */
        private var analytics = Firebase.analytics
        /**
         * The list id is the subcategory id as a string, and each product takes the subcategory
         * name as its category; an empty list still logs an event with an empty ITEMS array.
         */
        fun viewItemList(list: List<Item>, subcategoryName: String, subcategoryId: Int) {
            val itemsBundle = list.map { item ->
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, item.warehouseItemID.toString())
                    putString(FirebaseAnalytics.Param.ITEM_NAME, item.name)
                    putString(FirebaseAnalytics.Param.ITEM_CATEGORY, subcategoryName)
                    putDouble(FirebaseAnalytics.Param.PRICE, item.price)
                }
            }.toTypedArray()

            val params = ParametersBuilder().apply {
                    param(FirebaseAnalytics.Param.ITEM_LIST_ID, subcategoryId.toString())
                    param(FirebaseAnalytics.Param.ITEM_LIST_NAME, subcategoryName)
                    param(FirebaseAnalytics.Param.ITEMS, itemsBundle)
            }
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params.bundle)
        }

        fun viewItemDetails(warehouseItemId: Int, item: DetailedItem) {
            val itemBundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, warehouseItemId.toString())
                putString(FirebaseAnalytics.Param.ITEM_NAME, item.name)
                // Price and VALUE both come from the first option in the list, so an empty options
                // list throws NoSuchElementException and nothing is logged.
                putDouble(FirebaseAnalytics.Param.PRICE, item.options.first().price)
            }
            val params = ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.CURRENCY, "SAR")
                param(FirebaseAnalytics.Param.VALUE, item.options.first().price)
                param(FirebaseAnalytics.Param.ITEMS, arrayOf(itemBundle))
            }
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params.bundle)
        }

        fun addToCart(warehouseItemId: Int, item: DetailedItem, quantity: Int) {
            val itemBundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, warehouseItemId.toString())
                putString(FirebaseAnalytics.Param.ITEM_NAME, item.name)
                // Finds the option whose warehouse id matches, and it is searched again for VALUE
                // below; if nothing matches, first throws here, before any event is built.
                putDouble(FirebaseAnalytics.Param.PRICE, item.options.first { it.warehouseItemID == warehouseItemId }.price)
                putInt(FirebaseAnalytics.Param.QUANTITY, quantity)
            }

            val params = ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.CURRENCY, "SAR")
                // VALUE is the chosen option's line total, e.g. price 12.5 with quantity 3 gives
                // 37.5. An id that matches no option throws here.
                param(FirebaseAnalytics.Param.VALUE, item.options.first { it.warehouseItemID == warehouseItemId }.price * quantity)
                param(FirebaseAnalytics.Param.ITEMS, arrayOf(itemBundle))
            }

            analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params.bundle)
        }

        /**
         * Uses the cart item's own price, so VALUE is a line total, e.g. price 8.0 with quantity 2
         * gives 16.0.
         */
        fun removeFromCart(warehouseItemId: Int, item: DetailedCartItem, quantity: Int) {
            val itemBundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, warehouseItemId.toString())
                putString(FirebaseAnalytics.Param.ITEM_NAME, item.name)
                putDouble(FirebaseAnalytics.Param.PRICE, item.price)
                putInt(FirebaseAnalytics.Param.QUANTITY, quantity)
            }

            val params = ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.CURRENCY, "SAR")
                param(FirebaseAnalytics.Param.VALUE, item.price * quantity)
                param(FirebaseAnalytics.Param.ITEMS, arrayOf(itemBundle))
            }
            analytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, params.bundle)
        }

        fun viewCart(list: List<DetailedCartItem>){
            val itemsBundle = list.map { item ->
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, item.warehouseItemID.toString())
                    // Cart products carry only id and quantity, with no name or price per item.
                    putInt(FirebaseAnalytics.Param.QUANTITY, item.selectedQuantity)
                }
            }.toTypedArray()

            val params = ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.CURRENCY, "SAR")
                // Cart total, e.g. items (10.0 × 2) and (5.5 × 1) give 25.5; an empty cart sums to
                // 0.0.
                param(FirebaseAnalytics.Param.VALUE, list.map { it.price * it.selectedQuantity }.sum())
                param(FirebaseAnalytics.Param.ITEMS, itemsBundle)
            }

            analytics.logEvent(FirebaseAnalytics.Event.VIEW_CART, params.bundle)
        }

        /**
         * Sends the same items and total as viewCart, but under the begin-checkout event.
         */
        fun startCheckout(list: List<DetailedCartItem>){
            val itemsBundle = list.map { item ->
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, item.warehouseItemID.toString())
                    putInt(FirebaseAnalytics.Param.QUANTITY, item.selectedQuantity)
                }
            }.toTypedArray()

            val params = ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.CURRENCY, "SAR")
                param(FirebaseAnalytics.Param.VALUE, list.map { it.price * it.selectedQuantity }.sum())
                param(FirebaseAnalytics.Param.ITEMS, itemsBundle)
            }

            analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params.bundle)
        }

        fun checkout(creationModel: OrderCreationModel, paymentModel: OrderPaymentModel) {
            val itemsBundle = creationModel.items.map { item ->
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, item.warehouseItemId.toString())
                    putInt(FirebaseAnalytics.Param.QUANTITY, item.quantity)
                }
            }.toTypedArray()

            val params = ParametersBuilder().apply { 
                param(FirebaseAnalytics.Param.CURRENCY, "SAR")
                // VALUE is the items price alone; tax and shipping go in their own parameters and
                // are not added to it.
                param(FirebaseAnalytics.Param.VALUE, paymentModel.itemsPrice.toDouble())
                param(FirebaseAnalytics.Param.TAX, paymentModel.valueAddedTax.toDouble())
                param(FirebaseAnalytics.Param.SHIPPING, paymentModel.deliveryPrice.toDouble())
                // The coupon code is passed on as the order model holds it.
                param(FirebaseAnalytics.Param.COUPON, creationModel.couponCode)
                param(FirebaseAnalytics.Param.ITEMS, itemsBundle)
            }
            analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params.bundle)
        }
    }
}
