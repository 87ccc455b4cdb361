/*
 * Holds the detailed cart items together with a minimumOrder amount.
 */
package com.selvaza.sol.models.response

data class DetailedCart(
    val items: ArrayList<DetailedCartItem>,
    val minimumOrder: Double
)
