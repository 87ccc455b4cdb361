/*
 * Immutable holder for one order line: item ID, name, price, quantity and warehouse ID.
 */
package com.selvaza.sol.models.response

data class OrderItem(
    val price: Double,
    val itemID: Int,
    val name: String,
    val quantity: Int,
    val warehouseItemID: Int
)
