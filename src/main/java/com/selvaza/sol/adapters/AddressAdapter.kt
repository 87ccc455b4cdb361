/*
 * Shows a list of addresses as cards, each with a label that either marks the default address or
 * offers to make it the default. Tapping that label calls the repository on a background thread,
 * then switches to the main thread to reload the first fragment of the hosting HomeActivity.
 * Tapping the card itself swaps in an AddressFragment for that address on a back-stacked
 * transaction. Both handlers cast the adapter's context to HomeActivity, so it must be one.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.fragments.AddressFragment
import com.selvaza.sol.models.response.Address
import com.selvaza.sol.network.repositories.AddressRepository
import com.selvaza.sol.utilities.reload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddressAdapter(
    private val addresses : ArrayList<Address>,
    val context : Context
) : RecyclerView.Adapter<AddressAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.card_address, parent, false)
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
            itemView.findViewById<TextView>(R.id.addressName).text = address.name

            val setDefault = itemView.findViewById<TextView>(R.id.setDefault)
            // Both branches set the text, because a recycled holder would otherwise keep the label
            // of the address it showed before.
            if(address.isDefault) setDefault.text = context.resources.getString(R.string.default_address)
            else setDefault.text = context.resources.getString(R.string.set_as_default)
            setDefault.setOnClickListener {
                CoroutineScope(Dispatchers.IO).launch {
                    AddressRepository().setAddressAsDefault(address.id)

                    // Refresh the visible fragment so the new default shows up
                    withContext(Dispatchers.Main){
                        // Reloads whichever fragment is first in the manager's list, and first()
                        // requires that list to be non-empty.
                        val fragment = (context as HomeActivity).supportFragmentManager.fragments.first()
                        fragment.reload()
                    }
                }
            }

            itemView.setOnClickListener {
                val fragmentTransaction = (context as HomeActivity).supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.fragment, AddressFragment(address))
                // A null back-stack name still records the transaction, so the back button returns
                // to this list.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        }
    }
}
