/*
 * Immutable holder for one option's name, price, quantity and warehouse ID.
 */
package com.selvaza.sol.models.response

data class ItemOption(
    val name: String,
    val price: Double,
    val quantity: Int,
    val warehouseItemID: Int
)
