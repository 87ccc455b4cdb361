/*
 * Room database version 1 with one table for CartItem, exporting its schema and exposing the cart
 * item DAO.
 */
package com.selvaza.sol.database

import androidx.room.Database
import androidx.room.RoomDatabase

import com.selvaza.sol.models.request.CartItem
import com.selvaza.sol.models.database.CartItemDAO

@Database(entities = [CartItem::class], version = 1, exportSchema = true)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cartItemDAO(): CartItemDAO
}
