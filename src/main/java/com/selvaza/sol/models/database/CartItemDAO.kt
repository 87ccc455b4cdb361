/*
 * Room access to the locally stored cart, with one row per warehouseItemId. Every call is a
 * suspend function, so it must run inside a coroutine.
 */
package com.selvaza.sol.models.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selvaza.sol.models.request.CartItem

@Dao
interface CartItemDAO {

    /**
     * REPLACE overwrites an existing row that has the same warehouseItemId, so inserting quantity
     * 2 over a stored 3 leaves 2, not 5.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(cartItem: CartItem)

    @Query("SELECT * FROM CartItem")
    suspend fun getAll(): List<CartItem>

    @Query("SELECT COUNT(*) FROM CartItem")
    suspend fun count(): Int

    @Query("DELETE FROM CartItem")
    suspend fun clear()

    @Delete
    suspend fun delete(cartItem: CartItem)

    @Query("SELECT * FROM CartItem where warehouseItemId = :warehouseItemId")
    suspend fun findOne(warehouseItemId : Int): CartItem?

    @Query("UPDATE CartItem set quantity = quantity + :increment where warehouseItemId = :warehouseItemId")
    suspend fun incrementQuantity(warehouseItemId : Int, increment : Int): Int
}
