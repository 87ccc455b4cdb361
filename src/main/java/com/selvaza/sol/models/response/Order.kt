/*
 * Immutable holder for one order: its status, price breakdown, address and the OrderItem lines it
 * contains.
 */
package com.selvaza.sol.models.response

import com.selvaza.sol.models.enums.OrderStatus

/**
 * Only specialInstructions and addressDetails may be null; the items list itself stays mutable
 * although its reference is val.
 */
data class Order(val id: Int,
                 val status: OrderStatus,
                 val itemsPrice: Double,
                 val deliveryPrice: Double,
                 val discount: Double,
                 val totalPrice: Double,
                 val valueAddedTax: Double,
                 val specialInstructions: String?,
                 val items: ArrayList<OrderItem>,
                 val addressName: String,
                 val addressDetails: String?)
