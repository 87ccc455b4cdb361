package com.selvaza.sol.models.request

/**
 * Stored by CartItemDAO and sent for cart validation and order creation.
 */
data class CartItem(
    val warehouseItemId: Int,
    var quantity: Int
)
