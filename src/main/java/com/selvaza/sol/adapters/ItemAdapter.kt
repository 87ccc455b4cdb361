/*
 * Binds a list of shop items into RecyclerView cards, each showing name, option, price and a
 * remotely loaded image, and lets the user add the item to a locally stored cart or change its
 * quantity. Every card reads and writes the cart through one DAO taken from the Room singleton,
 * with database calls on the IO dispatcher and view updates back on Main. The card's quantity text
 * is the working count: plus and minus read and rewrite it after each database change instead of
 * re-reading the row. The cart badge and the tap-to-open item detail both cast the context to
 * HomeActivity, so the adapter must be created with that activity.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.LoadRequestBuilder

import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.fragments.ItemFragment
import com.selvaza.sol.models.database.CartItemDAO
import com.selvaza.sol.models.request.CartItem
import com.selvaza.sol.models.response.Item
import com.selvaza.sol.utilities.updateCartBadge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ItemAdapter(private val items: ArrayList<Item>, val context: Context): RecyclerView.Adapter<ItemAdapter.ViewHolder>() {
    /**
     * One DAO shared by every row, obtained when the adapter is constructed.
     */
    val cartItemDAO: CartItemDAO = RoomSingleton.getCartItemDAO(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.card_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        fun bindItem(item: Item){
            itemView.findViewById<TextView>(R.id.itemName).text = item.name

            itemView.findViewById<TextView>(R.id.optionName).text = item.optionName

            // The price is passed as the argument of the number_2dp string resource, which does
            // the formatting.
            itemView.findViewById<TextView>(R.id.itemPrice).text = context.getString(R.string.number_2dp, item.price)

            // Load item image

            val imageUrl = context.resources.getString(R.string.item_default_image, item.id.toString(), item.updatedAt)
            val itemImage = itemView.findViewById<ImageView>(R.id.itemImage)
            val loader = itemView.findViewById<ProgressBar>(R.id.loader)

            // The URL is filled from a string resource with the item id and updatedAt, so a
            // changed updatedAt gives a different URL. If the load fails, the placeholder drawable
            // is shown instead.
            val imageLoader = Coil.loader()
            val request = LoadRequestBuilder(itemImage.context, imageLoader.defaults)
                .data(imageUrl)
                .target(itemImage)
                .error(ResourcesCompat.getDrawable(context.resources, R.drawable.image_item_placeholder, null))
                .build()
            // The tint is set on the view itself, so it applies to both the loaded image and the
            // placeholder.
            itemImage.setColorFilter(ContextCompat.getColor(context, R.color.blackOpacity20))
            imageLoader.load(request)

            val quantityEdit = itemView.findViewById<TextView>(R.id.cartQuantityEdit)
            val addToCartButton = itemView.findViewById<Button>(R.id.button_addToCart)
            val cartQuantity = itemView.findViewById<CardView>(R.id.quantityCard)

            // Room work runs on IO, and the views are touched only after switching back to Main.
            // The quantity card replaces the add button only when a cart row exists for this
            // warehouse item; otherwise the add button shows.
            CoroutineScope(Dispatchers.IO).launch {
                // Cart rows are looked up by warehouseItemID, not item.id. A null result means the
                // item is not in the cart.
                val cartItem = cartItemDAO.findOne(item.warehouseItemID)

                withContext(Dispatchers.Main){
                    if(cartItem != null){
                        quantityEdit.text = cartItem.quantity.toString()
                        addToCartButton.visibility = View.GONE
                        cartQuantity.visibility = View.VISIBLE
                    } else {
                        // A reused row may still show the card of an item that was in the cart.
                        addToCartButton.visibility = View.VISIBLE
                        cartQuantity.visibility = View.GONE
                    }
                }
            }

            // Setting listeners on each bind replaces those left by the row's previous item, so
            // taps always act on the item currently bound.
            addToCartButton.setOnClickListener{
                CoroutineScope(Dispatchers.IO).launch {
                    // New rows start at quantity 1, matching the "1" written to the counter below.
                    cartItemDAO.insert(CartItem(item.warehouseItemID,1))

                    // The badge refresh and toast run only after the insert has finished on IO.
                    withContext(Dispatchers.Main){
                        // Rewire count and make plus button available
                        (context as HomeActivity).updateCartBadge()
                        quantityEdit.text = "1"
                        cartQuantity.visibility = View.VISIBLE
                        addToCartButton.visibility = View.GONE
                        Toast.makeText(context, context.getString(R.string.added_to_cart,item.name), Toast.LENGTH_LONG).show()
                    }
                }
            }

            val plusButton = itemView.findViewById<TextView>(R.id.cartPlus)
            plusButton.setOnClickListener {
                CoroutineScope(Dispatchers.IO).launch {
                    //Add one to quantity
                    cartItemDAO.incrementQuantity(item.warehouseItemID, 1)

                    // The new value comes from the displayed count rather than the database, e.g.
                    // "3" becomes "4", so the text must hold an integer that matches the stored
                    // quantity.
                    withContext(Dispatchers.Main){
                        // Rewire counter
                        quantityEdit.text = (quantityEdit.text.toString().toInt()+1).toString()
                    }
                }
            }

            val minusButton = itemView.findViewById<TextView>(R.id.cartMinus)
            minusButton.setOnClickListener {
                // The count is read on Main before launching, so the coroutine works from this
                // snapshot. For example, 1 deletes the row and brings back the add button, while 3
                // is decremented to 2.
                val currentQuantity = quantityEdit.text.toString().toInt()

                // At 0 a tap does nothing, so the count never goes below zero.
                if (currentQuantity > 0) {
                    CoroutineScope(Dispatchers.IO).launch {
                        // Subtract one from entry
                        // Delete if it's one

                        if (currentQuantity == 1) {
                            // The row to delete is identified by a CartItem built from the
                            // warehouse id and the current quantity.
                            cartItemDAO.delete(CartItem(item.warehouseItemID,currentQuantity))
                        } else {
                            cartItemDAO.incrementQuantity(item.warehouseItemID, -1)
                        }

                        withContext(Dispatchers.Main) {
                            if (currentQuantity == 1) {
                                // Wipe count, disable plus button
                                (context as HomeActivity).updateCartBadge()
                                cartQuantity.visibility = View.GONE
                                addToCartButton.visibility = View.VISIBLE
                            }

                            // This runs in both branches, so deleting a row leaves the hidden
                            // counter at "0".
                            quantityEdit.text = (currentQuantity - 1).toString()
                        }
                    }
                }
            }

            itemView.setOnClickListener {
                // ViewHolder is inner, so the adapter's context is named explicitly; it must be a
                // HomeActivity.
                val ft = (this@ItemAdapter.context as HomeActivity).supportFragmentManager.beginTransaction()
                val itemFragment = ItemFragment(item.id, item.name)
                ft.replace(R.id.fragment, itemFragment)
                // Putting the transaction on the back stack lets Back return to this list.
                ft.addToBackStack(null)
                ft.commit()
            }
        }
    }
}
