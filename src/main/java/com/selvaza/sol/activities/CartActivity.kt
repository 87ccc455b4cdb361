package com.selvaza.sol.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.selvaza.sol.R
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.fragments.CartFragment
import com.selvaza.sol.fragments.EmptyCartFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CartActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_empty)

        // Room queries may not run on the main thread, so the count runs on IO and only the
        // fragment transaction switches back to Main. A recreated activity keeps the fragments
        // it had, so none is added then.
        if (savedInstanceState == null) CoroutineScope(Dispatchers.IO).launch {

            val cartItemDAO  = RoomSingleton.getCartItemDAO(applicationContext)

            val cartCount = cartItemDAO.count()

            withContext(Dispatchers.Main) {

                val fragTransaction = this@CartActivity.supportFragmentManager.beginTransaction()

                // A count of zero shows the empty-cart screen; any other count shows the cart
                // list.
                if(cartCount == 0) {
                    fragTransaction.add(R.id.fragment, EmptyCartFragment())
                }
                else {
                    fragTransaction.add(R.id.fragment, CartFragment())
                }

                fragTransaction.commit()
            }
        }
    }
}
