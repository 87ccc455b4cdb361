/*
 * Shows a fixed list of order items in a RecyclerView, one card_order_item card per item. The
 * adapter inflates a card for each holder and passes the item at the bound position to that
 * holder. The holder fills in the name, price and quantity text, then starts an image load through
 * Coil. The card's progress bar stays visible until that load succeeds.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.LoadRequestBuilder

import com.selvaza.sol.R
import com.selvaza.sol.models.response.OrderItem

class OrderItemAdapter(private val items: List<OrderItem>, val context: Context):
    RecyclerView.Adapter<OrderItemAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(
                context
            ).inflate(R.layout.card_order_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }


    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        fun bindItem(item: OrderItem) {
            itemView.findViewById<TextView>(R.id.oiItemName).text = item.name
            // The price is formatted through the number_2dp string resource, with item.price as
            // its format argument.
            itemView.findViewById<TextView>(R.id.oiItemPrice).text = context.getString(R.string.number_2dp, item.price)
            itemView.findViewById<TextView>(R.id.oiItemQuantity).text = item.quantity.toString()

            val itemImgTarget: ImageView = itemView.findViewById(R.id.itemImage)
            val loader = itemView.findViewById<ProgressBar>(R.id.loader)
            // The image URL comes from the item_default_image resource, formatted with the item ID
            // as text and null as the second argument.
            val itemImgUrl = context.getString(R.string.item_default_image, item.itemID.toString(), null)

            val imageLoader: ImageLoader = Coil.loader()
            val request = LoadRequestBuilder(itemImgTarget.context, imageLoader.defaults)
                .data(itemImgUrl)
            request.target(itemImgTarget)
            // Hide the loader and show the image once it has loaded
            request.target(
                onSuccess = {
                    loader.visibility = View.GONE
                    itemImgTarget.setImageDrawable(it)
                    itemImgTarget.visibility = View.VISIBLE
                },
                onError = {},
                onStart = {}
            )
            // A new load starts on every bind, including when a recycled holder is rebound.
            // onError and onStart do nothing, so a failed load leaves the progress bar showing and
            // the image view unchanged.
            imageLoader.load(request.build())
        }
    }
}
