/*
 * Turns each OrderSummary into a card_order row showing the number, status text, total, a
 * pluralised item count and the order date. A tap asks the hosting fragment to start an
 * OrderFragment for that order's id. The adapter only reads the list it was given. Showing changed
 * orders needs a new list or a notify call.
 */
package com.selvaza.sol.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.fragments.OrderFragment
import com.selvaza.sol.models.response.OrderSummary
import com.selvaza.sol.utilities.getStatusString
import com.selvaza.sol.utilities.startFragment

import org.joda.time.DateTime

/**
 * One row per order summary. A tap opens the order from the fragment that shows the list.
 */
class OrderAdapter(
    private val orders: List<OrderSummary>,
    private val fragment: Fragment
): RecyclerView.Adapter<OrderAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.card_order, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return this.orders.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(this.orders[position])
    }

    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        fun bindItem(order: OrderSummary) {
            val context = itemView.context

            itemView.findViewById<TextView>(R.id.orderNumber).text = context.getString(R.string.title_order, order.id)
            // getStatusString is a Context extension that maps the status value to display text.
            itemView.findViewById<TextView>(R.id.orderStatus).text = context.getStatusString(order.status)
            itemView.findViewById<TextView>(R.id.orderTotal).text = context.getString(R.string.number_2dp, order.totalPrice)
            // itemCount is passed twice: once to choose the plural form and once as the number in
            // the text. In English, 1 picks the "one" form and 3 picks "other".
            itemView.findViewById<TextView>(R.id.orderItemCount).text =
                context.resources.getQuantityString(R.plurals.cart_item_count, order.itemCount, order.itemCount)
            // The date is ISO-8601 text, shown as its day.
            itemView.findViewById<TextView>(R.id.orderDate).text = DateTime(order.date).toString("dd/MM/yyyy")

            itemView.setOnClickListener {
                // startFragment is called on the fragment that owns the list, not on the activity.
                fragment.startFragment(OrderFragment(order.id))
            }
        }
    }
}
