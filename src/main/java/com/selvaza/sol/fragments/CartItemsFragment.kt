/*
 * Shows the detailed cart items in a two-column grid, with a review-order button that leaves the
 * screen by popping the back stack. The items come in through the constructor and are held by the
 * argument() delegate. onAttach stores the context and gets a CartItemDAO from RoomSingleton
 * before any view exists. onViewCreated then builds the grid.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.adapters.CartItemAdapter
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.models.database.CartItemDAO
import com.selvaza.sol.models.response.DetailedCartItem
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.setActionBar

import java.util.ArrayList

class CartItemsFragment() : Fragment() {

    var items: ArrayList<DetailedCartItem> by argument()

    /**
     * Callers use this constructor, while the empty one stays for the framework, which recreates
     * fragments without arguments.
     */
    constructor(items: ArrayList<DetailedCartItem>) : this() {
        this.items = items
    }

    private lateinit var mContext: Context

    private var cartItemDAO: CartItemDAO? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        cartItemDAO = RoomSingleton.getCartItemDAO(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        (mContext as AppCompatActivity).setActionBar(
            getString(R.string.items),
            true
        )

        return inflater.inflate(R.layout.fragment_cart_items, container, false)
    }

    /**
     * This runs once for each view created, so the grid gets a new layout manager and adapter only
     * when the view is rebuilt.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.cartItemList).apply {
            layoutManager = GridLayoutManager(
                mContext, 2
            )
            adapter = CartItemAdapter(items, mContext)
        }

        requireView().findViewById<Button>(R.id.reviewOrder)
            .setOnClickListener {
                // Goes back to the screen that added this one to the back stack.
                parentFragmentManager.popBackStack()
            }
    }
}
