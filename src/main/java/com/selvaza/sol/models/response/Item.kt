package com.selvaza.sol.models.response

/**
 * Equality covers all eight fields, so copies differing only in updatedAt are unequal.
 */
data class Item(val id: Int,
                val name: String,
                val description: String,
                val warehouseItemID: Int,
                val price: Double,
                val hasMultipleOptions: Boolean,
                val updatedAt: String,
                val optionName: String)
