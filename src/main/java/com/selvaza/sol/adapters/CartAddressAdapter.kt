/*
 * Lists addresses for the cart to choose from. Each card shows the address name and, when present,
 * its details. Tapping a card records that address id in UserSession.cartAddressID and pops the
 * parent fragment manager's back stack to go back one screen.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selvaza.sol.R
import com.selvaza.sol.models.response.Address
import com.selvaza.sol.session.UserSession

class CartAddressAdapter(
    private val addresses : ArrayList<Address>,
    val context : Context,
    val fragment: Fragment
) : RecyclerView.Adapter<CartAddressAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.card_cart_address, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(addresses[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        fun bindItem(address: Address){
            val details = itemView.findViewById<TextView>(R.id.addressDetails)
            itemView.findViewById<TextView>(R.id.addressName).text = address.name
            details.text = address.details

            // Null or blank details hide the line. The explicit VISIBLE branch undoes a GONE left
            // behind on a recycled holder.
            if (address.details.isNullOrBlank()) details.visibility = View.GONE
            else details.visibility = View.VISIBLE

            itemView.setOnClickListener {
                // The id is stored before the pop, so the choice is already in the session when
                // the previous screen comes back.
                UserSession.cartAddressID = address.id
                fragment.parentFragmentManager.popBackStack()
            }
        }
    }
}
