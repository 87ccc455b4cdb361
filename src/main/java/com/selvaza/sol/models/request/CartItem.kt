/*
 * Room cart row, one per warehouseItemId because that is its primary key, with a mutable quantity.
 */
package com.selvaza.sol.models.request

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CartItem(
    @PrimaryKey val warehouseItemId: Int,
    var quantity: Int
)
