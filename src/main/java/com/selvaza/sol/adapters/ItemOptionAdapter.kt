/*
 * Lists an item's options, each row showing its name and its price formatted with the number_2dp
 * resource. A tap hands the option back to the owning ItemFragment through setOptionValues.
 */
package com.selvaza.sol.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.fragments.ItemFragment
import com.selvaza.sol.models.response.ItemOption

/**
 * The options of the item page's popup. A tap makes the option the item page's selection.
 */
class ItemOptionAdapter(
    private val options: ArrayList<ItemOption>,
    private val fragment: ItemFragment
): RecyclerView.Adapter<ItemOptionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.card_item_option, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return this.options.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(this.options[position])
    }

    /**
     * The holder is inner so the click handler can reach the adapter's fragment.
     */
    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        fun bindItem(option: ItemOption) {
            itemView.findViewById<TextView>(R.id.optionName).text = option.name
            // The price is a format argument of a resource string, so how it looks is set by that
            // resource, not here.
            itemView.findViewById<TextView>(R.id.optionPrice).text =
                itemView.context.getString(R.string.number_2dp, option.price)

            itemView.setOnClickListener {
                // The adapter keeps no selection state of its own. The tapped option only goes to
                // the fragment.
                fragment.setOptionValues(option)
            }
        }
    }
}
