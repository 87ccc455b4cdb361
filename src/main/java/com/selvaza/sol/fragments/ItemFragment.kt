/*
 * Shows one item's detail screen. The item is fetched by ID on the IO dispatcher, and then, on the
 * main thread, the fragment fills the carousel, the text fields, the related-item list and the
 * option picker, or it shows a no-connection popup or an error toast. The selected option sets
 * shared state (warehouseItemID, isAddedToCart, inCartQuantity, quantity), which the add-to-cart
 * listener reads and updates against the local cart table. The stepper changes quantity between
 * taps, and each add writes it to the cart and then resets it to 1.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.api.load

import com.selvaza.sol.R
import com.selvaza.sol.adapters.ItemAdapter
import com.selvaza.sol.adapters.ItemOptionAdapter
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.models.database.CartItemDAO
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.CartItem
import com.selvaza.sol.models.response.DetailedItem
import com.selvaza.sol.models.response.Item
import com.selvaza.sol.models.response.ItemOption
import com.selvaza.sol.network.repositories.ItemRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.FirebaseWrapper
import com.selvaza.sol.utilities.applyDim
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.clearDim
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import com.selvaza.sol.utilities.updateCartBadge
import com.synnapps.carouselview.CarouselView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ItemFragment() : Fragment() {

    private var ID: Int by argument()
    var name: String by argument()

    /**
     * Sets both properties through the argument() delegate; the no-argument primary constructor
     * leaves them to whatever that delegate already holds.
     */
    constructor(ID: Int, name: String) : this() {
        this.ID = ID
        this.name = name
    }

    private lateinit var cartItemDAO: CartItemDAO
    /**
     * True when the selected option already has a cart row, so the next add increments that row
     * instead of inserting a new one.
     */
    private var isAddedToCart = false
    /**
     * Warehouse ID of the selected option and the key every cart write uses; it stays 0 until
     * setOptionValues runs.
     */
    private var warehouseItemID = 0
    var selectedOptionID = 0
    /**
     * Units of the selected option already in the cart, loaded from its row and raised by each
     * add.
     */
    private var inCartQuantity = 0
    /**
     * Units the next add will write; the decrement listener keeps it at 1 or more.
     */
    private var quantity = 1

    private lateinit var mContext: Context

    /**
     * Caches the context and the DAO here, because onCreateView, onViewCreated and the click
     * listeners all use them later.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context

        cartItemDAO = RoomSingleton.getCartItemDAO(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(name, true, true)
        return inflater.inflate(R.layout.fragment_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle, so the request ends with the view; the network call runs on
        // IO and every view access switches back to Main.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val response = ItemRepository().itemDetails(ID)
            withContext(Dispatchers.Main) {
                when (response.errorCode) {
                    ErrorCode.NoError -> {
                        val item = response.data!!
                        // When the fragment was built with an empty name, the title falls back to
                        // the fetched item name.
                        if (name.isEmpty()) {
                            (mContext as AppCompatActivity).setActionBar(item.name, true, true)
                        }

                        // Each image entry is formatted into the item_image_url string resource to
                        // build the URL the carousel loads.
                        populateCarousel(item.images.map { getString(R.string.item_image_url, it) })

                        requireView().findViewById<TextView>(R.id.itemName).text = item.name
                        requireView().findViewById<TextView>(R.id.itemID).text = ID.toString()
                        requireView().findViewById<TextView>(R.id.itemDescription).text = item.description
                        // Expects at least one option; populateOptionPopup also reads options[0].
                        FirebaseWrapper.viewItemDetails(item.options.first().warehouseItemID, item)

                        // Non-inventory items hide the whole stock row: title, count and units.
                        if (item.isNonInventory) {
                            requireView().findViewById<TextView>(R.id.itemQuantityTitle).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.itemQuantity).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.itemQuantityUnits).visibility = View.GONE
                        }

                        // The listeners read option state at click time; populateOptionPopup fills
                        // that state via setOptionValues for the first option.
                        addToCart(item)
                        incrementAndDecrementQuantity()
                        populateRelatedItems(item.relatedItems)
                        populateOptionPopup(item.options)
                    }

                    ErrorCode.NoInternetConnection -> {
                        showNoConnectionPopup(mContext, this@ItemFragment)
                    }

                    else -> {
                        Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Public so ItemOptionAdapter, which is given this fragment, can apply a picked option; it
     * also runs once for the first option.
     */
    fun setOptionValues(option: ItemOption) {
        selectedOptionID = option.warehouseItemID

        requireView().findViewById<TextView>(R.id.selectedOption).text = option.name
        requireView().findViewById<TextView>(R.id.itemPrice).text = getString(R.string.number_2dp, option.price)
        requireView().findViewById<TextView>(R.id.itemQuantity).text = option.quantity.toString()

        // Assumes the option is not in the cart until the lookup below finds a row; a found row
        // sets the flag, loads its count and resets quantity, e.g. 3 in cart gives inCartQuantity
        // 3 and quantity 1.
        isAddedToCart = false
        warehouseItemID = option.warehouseItemID
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val item = cartItemDAO.findOne(option.warehouseItemID)
            withContext(Dispatchers.Main) {
                item?.let {
                    quantity = 1
                    isAddedToCart = true
                    inCartQuantity = it.quantity
                    requireView().findViewById<TextView>(R.id.addedQuantity).text = quantity.toString()
                }
            }
        }
    }

    private fun addToCart(item: DetailedItem) {
        requireView().findViewById<Button>(R.id.addToCartButton).setOnClickListener {
            // Off until this add is written, so a quick second tap cannot insert the row again.
            it.isEnabled = false
            // Runs in its own scope, not the view lifecycle scope, so the database write is not
            // cancelled with the view.
            CoroutineScope(Dispatchers.IO).launch {
                // An existing row is raised by quantity; otherwise a row is inserted and the flag
                // is set so later taps increment. Example: not in cart, quantity 2 inserts (id,
                // 2); a next tap with 1 increments to 3, and inCartQuantity becomes 3.
                if (isAddedToCart) {
                    cartItemDAO.incrementQuantity(warehouseItemID, quantity)
                } else {
                    cartItemDAO.insert(CartItem(warehouseItemID, quantity))
                    isAddedToCart = true
                }
                FirebaseWrapper.addToCart(warehouseItemID, item, quantity)

                // Back on Main: the quantity is reset to 1, the button is re-enabled and the cart
                // badge is refreshed after the write.
                withContext(Dispatchers.Main) {
                    Toast.makeText(mContext, getString(R.string.added_to_cart, item.name), Toast.LENGTH_LONG).show()
                    inCartQuantity += quantity
                    quantity = 1
                    requireView().findViewById<TextView>(R.id.addedQuantity).text = quantity.toString()
                    requireView().findViewById<Button>(R.id.addToCartButton).isEnabled = true

                    (mContext as AppCompatActivity).updateCartBadge()
                }
            }
        }
    }

    private fun incrementAndDecrementQuantity() {
        requireView().findViewById<TextView>(R.id.incrementItem).setOnClickListener {
            quantity += 1
            requireView().findViewById<TextView>(R.id.addedQuantity).text = quantity.toString()
        }

        requireView().findViewById<TextView>(R.id.decrementItem).setOnClickListener {
            // Keeps quantity from going below 1.
            if (quantity > 1) {
                quantity -= 1
                requireView().findViewById<TextView>(R.id.addedQuantity).text = quantity.toString()
            }
        }
    }

    private fun populateRelatedItems(items: ArrayList<Item>) {
        val relatedItemList = requireView().findViewById<RecyclerView>(R.id.relatedItemList)
        val layoutManager = LinearLayoutManager(
            mContext,
            LinearLayoutManager.HORIZONTAL, false
        )
        // Combined with scrollToPosition(0) below, this sets where the horizontal list starts
        // showing its related items.
        layoutManager.stackFromEnd = true
        relatedItemList.layoutManager = layoutManager
        relatedItemList.scrollToPosition(0)
        relatedItemList.adapter = ItemAdapter(items, mContext)
    }

    private fun populateOptionPopup(options: ArrayList<ItemOption>) {
        // The first option is shown by default.
        setOptionValues(options[0])

        // Only an item with two or more options gets the arrow and a tappable selector; with a
        // single option, tapping does nothing.
        if (options.size > 1) {
            requireView().findViewById<ImageView>(R.id.optionArrow).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.selectedOption).setOnClickListener {
                val displayMetrics = mContext.resources.displayMetrics
                val rootView = (mContext as AppCompatActivity).window.decorView.rootView as ViewGroup
                val view = View.inflate(mContext, R.layout.pop_item_options, null)

                val width = displayMetrics.widthPixels
                // The popup spans the full width and 55% of the screen height, e.g. 1100px on a
                // 2000px-tall screen.
                val height = (displayMetrics.heightPixels * 0.55).toInt()
                val itemOptionPopup = PopupWindow(view, width, height)
                // Focusable, so the popup takes key input, including back to dismiss.
                itemOptionPopup.isFocusable = true
                // The dim is cleared on every dismiss path, whether by button, back or outside
                // touch.
                itemOptionPopup.setOnDismissListener {
                    clearDim(rootView)
                }

                val dismissButton = view.findViewById<ImageButton>(R.id.dismissButton)
                // Mirror the dismiss button for left-to-right layouts
                if (!UserSession.isRTL) {
                    dismissButton.rotationY = 180F
                }
                dismissButton.setOnClickListener {
                    itemOptionPopup.dismiss()
                }

                val optionsList = view.findViewById<RecyclerView>(R.id.optionsList)
                optionsList.layoutManager = GridLayoutManager(mContext, 2)
                // The adapter receives this fragment so a picked option can go to setOptionValues.
                optionsList.adapter = ItemOptionAdapter(options, this)

                // The window behind is dimmed at 0.5 before the popup is shown.
                applyDim(rootView, 0.5F)
                itemOptionPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0)
            }
        }
    }

    private fun populateCarousel(images: List<String>) {
        // The carousel asks this listener for each page; a failed load shows the placeholder
        // drawable.
        requireView().findViewById<CarouselView>(R.id.carouselView).setImageListener { position, imageView ->
            imageView.load(
                images[position]
            ) {
                error(ResourcesCompat.getDrawable(resources, R.drawable.image_item_placeholder, null))
            }
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        // The page count equals the number of URLs, so each position the listener receives indexes
        // a valid entry in images.
        requireView().findViewById<CarouselView>(R.id.carouselView).pageCount = images.size
    }
}
