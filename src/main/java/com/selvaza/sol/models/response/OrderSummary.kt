/*
 * Holds one order's id, status, total price, item count and date string.
 */
package com.selvaza.sol.models.response

import com.selvaza.sol.models.enums.OrderStatus

data class OrderSummary(
    val id: Int,
    val status: OrderStatus,
    val totalPrice: Double,
    val itemCount: Int,
    val date: String
)
