/*
 * Holds one Room database named sol-db, built lazily on first use, and hands out its cart item
 * DAO.
 */
package com.selvaza.sol.database

import android.content.Context

import androidx.room.Room

import com.selvaza.sol.models.database.CartItemDAO

class RoomSingleton {
    companion object {

        private var db: AppDatabase? = null

        private fun setDBInstance(applicationContext: Context) {
            db = Room.databaseBuilder(
                applicationContext, AppDatabase::class.java,
                "sol-db"
            ).build()
        }

        /**
         * The first call builds the database from the given context; later calls reuse it and
         * ignore their context argument.
         */
        fun getCartItemDAO(applicationContext: Context): CartItemDAO {
            if (db == null) {
                setDBInstance(applicationContext)
            }
            return db!!.cartItemDAO()
        }
    }
}
