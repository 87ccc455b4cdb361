/*
 * Shows the cart's items as RecyclerView rows and keeps the Room cart table in step with taps on
 * each row. Plus and remove first write to the DAO on an IO coroutine, then switch to the main
 * thread to change the shared in-memory list and refresh the row. Minus lowers the in-memory count
 * at tap time and then writes to the DAO, or removes the item at a count of 1. After each change,
 * updateInformation hands the whole list to the optional CartFragment.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.LoadRequestBuilder

import com.selvaza.sol.R
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.fragments.CartFragment
import com.selvaza.sol.models.database.CartItemDAO
import com.selvaza.sol.models.request.CartItem
import com.selvaza.sol.models.response.DetailedCartItem
import com.selvaza.sol.utilities.FirebaseWrapper

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The items list is mutated in place by quantity changes and deletions, so whoever passed it in
 * sees the same changes.
 */
class CartItemAdapter(
    private val items: ArrayList<DetailedCartItem>,
    private val context: Context,
    val fragment: CartFragment? = null
) : RecyclerView.Adapter<CartItemAdapter.ViewHolder>() {
    /**
     * One DAO is fetched per adapter and shared by every row; all of its calls here run on
     * Dispatchers.IO.
     */
    val cartItemDAO: CartItemDAO = RoomSingleton.getCartItemDAO(context)

    /**
     * With no fragment this does nothing; otherwise the fragment gets the list as it stands after
     * the latest change.
     */
    fun updateInformation() {
        fragment?.updateInformation(items)
    }

    /**
     * ### CartItemAdapter#ViewHolder
     * Handles all the necessary functions for the individual items of the CartItemAdapter.
     *
     * @param view the [View] of a single cart item card.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Listeners are set again on every bind, so a recycled row always acts on the item it now
         * shows, not the one it showed before.
         */
        fun bindItem(item: DetailedCartItem, position: Int) {
            val quantityTextView = itemView.findViewById<TextView>(R.id.quantityTextView)
            val minus = itemView.findViewById<TextView>(R.id.decreaseQuantity)
            val add = itemView.findViewById<TextView>(R.id.increaseQuantity)
            itemView.findViewById<TextView>(R.id.itemName).text = item.name
            itemView.findViewById<TextView>(R.id.optionName).text = item.optionName
            quantityTextView.text = item.selectedQuantity.toString()
            itemView.findViewById<TextView>(R.id.itemPrice).text = context.getString(R.string.number_2dp, item.price)
            // The URL comes from a string resource filled with the parent item ID and an empty
            // second argument.
            val imageUrl = context.resources.getString(
                R.string.item_default_image,
                item.parentItemID.toString(),
                ""
            )
            val image = itemView.findViewById<ImageView>(R.id.itemImage)
            val loader = itemView.findViewById<ProgressBar>(R.id.loader)
            image.apply {
                // The request targets this ImageView and falls back to the placeholder drawable if
                // loading fails; the color filter tints the image whether or not it loads.
                val imageLoader: ImageLoader = Coil.loader()
                val request = LoadRequestBuilder(context, imageLoader.defaults).data(imageUrl)
                request.target(this)
                request.error(
                    ResourcesCompat.getDrawable(
                        this@CartItemAdapter.context.resources,
                        R.drawable.image_item_placeholder,
                        null
                    )
                )
                setColorFilter(
                    ContextCompat.getColor(
                        this@CartItemAdapter.context,
                        R.color.blackOpacity20
                    )
                )
                imageLoader.load(request.build())
            }

            // The stored quantity is raised before the in-memory one, so the row shows the new
            // count only after the write. For example, a count of 2 becomes 3 in the database and
            // then on screen. Each tap launches its own coroutine, so three quick taps add 3.
            add.setOnClickListener {
                CoroutineScope(Dispatchers.IO).launch {
                    cartItemDAO.incrementQuantity(item.warehouseItemID, 1)
                    withContext(Dispatchers.Main) {
                        item.selectedQuantity += 1
                        updateInformation()
                        quantityTextView.text = item.selectedQuantity.toString()
                    }
                }
            }
            minus.setOnClickListener {
                // Minus never takes the quantity below 1; at 1 it removes the item from the cart
                // instead. The count drops at the tap, so a quick second tap sees it.
                if (item.selectedQuantity > 1) {
                    item.selectedQuantity -= 1
                    CoroutineScope(Dispatchers.IO).launch {
                        cartItemDAO.incrementQuantity(item.warehouseItemID, -1)
                        withContext(Dispatchers.Main) {
                            updateInformation()
                            quantityTextView.text = item.selectedQuantity.toString()
                        }
                    }
                } else
                    deleteItem(item, position)
            }
            itemView.findViewById<ImageButton>(R.id.removeCartItem).setOnClickListener {
                deleteItem(item, position)
            }
        }

        private fun deleteItem(item: DetailedCartItem, position: Int) {
            CoroutineScope(Dispatchers.IO).launch {
                // The row is deleted using the current quantity, and the same quantity is passed
                // to FirebaseWrapper.removeFromCart along with the item.
                cartItemDAO.delete(CartItem(item.warehouseItemID, item.selectedQuantity))
                FirebaseWrapper.removeFromCart(item.warehouseItemID, item, item.selectedQuantity)
                withContext(Dispatchers.Main) {
                    // The item itself is removed, not the position captured when this row was
                    // bound, which an earlier removal may have shifted.
                    items.remove(item)
                    updateInformation()
                    // A full refresh rebinds every remaining row, which gives each one current
                    // positions and listeners after the list shrinks.
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        val view = LayoutInflater.from(context).inflate(R.layout.card_cart_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The bound position is forwarded to deleteItem, which removes the item by identity
        // instead.
        holder.bindItem(items[position], position)
    }
}
