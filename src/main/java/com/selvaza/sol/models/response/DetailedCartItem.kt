package com.selvaza.sol.models.response

/**
 * selectedQuantity is the only var; changing it changes equals and hashCode.
 */
data class DetailedCartItem(
    val name: String,
    val optionName: String,
    val price: Double,
    var selectedQuantity: Int,
    val warehouseItemID: Int,
    val parentItemID: Int,
    val availableQuantity: Int,
    val availableInWarehouse: Boolean
)
