/*
 * Immutable value holder for one item's fields; implementing java.io.Serializable lets instances
 * go through Java object serialization.
 */
package com.selvaza.sol.models.response

import java.io.Serializable

data class Item(val id: Int,
                val name: String,
                val description: String,
                val warehouseItemID: Int,
                val price: Double,
                val hasMultipleOptions: Boolean,
                val updatedAt: String,
                val optionName: String) : Serializable
