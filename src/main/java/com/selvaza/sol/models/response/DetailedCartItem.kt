/*
 * Describes one cart line with its price, chosen quantity and stock availability.
 */
package com.selvaza.sol.models.response

import java.io.Serializable

data class DetailedCartItem(
    val name: String,
    val optionName: String,
    val price: Double,
    var selectedQuantity: Int,
    val warehouseItemID: Int,
    val parentItemID: Int,
    val availableQuantity: Int,
    val availableInWarehouse: Boolean
) : Serializable
