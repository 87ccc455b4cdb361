/*
 * Shows the delivery addresses passed in for the cart as a vertical list, with a button that opens
 * AddressFragment to add one. The list comes in through the constructor and is held by the
 * argument() delegate. onAttach keeps the context that onCreateView and onStart then use, so it
 * must run before them. The list is set up in onStart only when UserSession reports a login, and
 * it is set up again each time the fragment starts, such as on coming back from AddressFragment.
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
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.adapters.CartAddressAdapter
import com.selvaza.sol.models.response.Address
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.redirectToLogin
import com.selvaza.sol.utilities.setActionBar

import java.util.ArrayList

class CartAddressFragment() : Fragment() {

    private var addresses: ArrayList<Address> by argument()

    /**
     * Callers use this constructor, while the empty one stays for the framework, which recreates
     * fragments without arguments.
     */
    constructor(addresses: ArrayList<Address>) : this() {
        this.addresses = addresses
    }

    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Casts the stored context to AppCompatActivity to set the title with a back arrow, so any
     * other kind of host throws ClassCastException here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        (mContext as AppCompatActivity).setActionBar(
            getString(R.string.delivery_address),
            true
        )
        return inflater.inflate(R.layout.fragment_addresses, container, false)
    }

    override fun onStart() {
        super.onStart()

        // A logged-out user goes to redirectToLogin, and neither the button nor the list is set
        // up.
        if (UserSession.isLoggedIn.not()) redirectToLogin()
        else {
            requireView().findViewById<Button>(R.id.addAddress)
                .setOnClickListener {
                    parentFragmentManager.beginTransaction().apply {
                        replace(R.id.fragment, AddressFragment())
                        // Keeping this screen on the back stack lets Back return here, which runs
                        // onStart again and builds a new adapter from the same addresses.
                        addToBackStack(null)
                        commit()
                    }
                }
            requireView().findViewById<RecyclerView>(R.id.addressList).adapter =
                CartAddressAdapter(addresses, mContext, this)
            requireView().findViewById<RecyclerView>(R.id.addressList).layoutManager =
                LinearLayoutManager(
                    mContext, LinearLayoutManager.VERTICAL, false
                )
            // One divider, however often the screen starts again.
            if (requireView().findViewById<RecyclerView>(R.id.addressList).itemDecorationCount == 0)
                requireView().findViewById<RecyclerView>(R.id.addressList)
                    .addItemDecoration(
                        DividerItemDecoration(
                            mContext, LinearLayoutManager.VERTICAL
                        )
                    )
        }
    }
}
