/*
 * Loads one order by its id and shows it: a status tracker, the ordered items, the delivery
 * address and the price breakdown, plus an "order again" button that copies the items into the
 * local cart and opens the cart screen. onAttach must run first, because it stores the context and
 * the cart DAO that every later step uses. onCreateView sets the action bar title, and onStart
 * fetches the order on an IO coroutine and fills the views on the main thread. The expanded flag
 * is the only state shared between the load and the "more" toggle.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvaza.sol.R
import com.selvaza.sol.activities.CartActivity
import com.selvaza.sol.adapters.OrderItemAdapter
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.models.database.CartItemDAO
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.enums.OrderStatus
import com.selvaza.sol.models.request.CartItem
import com.selvaza.sol.models.response.OrderItem
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.OrderRepository
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import com.selvaza.sol.utilities.updateCartBadge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The host must be an AppCompatActivity, because the stored context is cast to one for the action
 * bar and for the cart badge.
 */
class OrderFragment() : Fragment() {

    /**
     * Used for the action bar title and for the repository request, so it must be set before the
     * view is created.
     */
    private var orderID: Int by argument()

    /**
     * Assigns through the argument delegate instead of a plain field.
     */
    constructor(orderID: Int) : this() {
        this.orderID = orderID
    }

    /**
     * Set in onAttach and only used by addToCart, off the main thread.
     */
    private lateinit var cartItemDAO: CartItemDAO

    /**
     * True while the full item list is shown, false while only the first two are shown. It is
     * reset on every successful load that has more than two items.
     */
    private var expanded: Boolean = false

    /**
     * Captured in onAttach and used for adapters, toasts and casts to the host activity.
     */
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onCreateView and onStart, so both lateinit fields are ready by the
        // time they are read.
        cartItemDAO = RoomSingleton.getCartItemDAO(context)
        mContext = context
    }

    /**
     * The title is formatted with the order id. The layout is inflated unattached (false), because
     * the fragment manager adds the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        (mContext as AppCompatActivity).setActionBar(
            getString(R.string.title_order, orderID),
            true,
            true
        )

        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onStart() {
        super.onStart()

        // onStart runs each time the fragment becomes visible again, so the order is reloaded each
        // time. The view lifecycle scope cancels this work when the view is destroyed, which keeps
        // the requireView calls below from running without a view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // With no network, a response carrying NoInternetConnection is built locally, so the
            // same `when` below handles it like a server error.
            val response = if (!isInternetConnected())
                ResponseModel(ErrorCode.NoInternetConnection)
            else
                OrderRepository().order(orderID)

            // Every view change must happen on the main thread.
            withContext(Dispatchers.Main) {
                when (response.errorCode) {
                    ErrorCode.NoError -> {

                        // A NoError response is expected to carry data; if it is null, this
                        // assertion throws.
                        val order = response.data!!
                        setupStatus(order.status)
                        val items = order.items

                        // The listener captures this load's items, and a later reload replaces it
                        // with that load's items.
                        requireView().findViewById<Button>(R.id.order_again).setOnClickListener {
                            addToCart(items)
                        }

                        val recycler = requireView().findViewById<RecyclerView>(R.id.itemsList)

                        recycler.layoutManager = LinearLayoutManager(mContext)

                        // With more than two items, only the first two are shown and the toggle
                        // appears. For example, with 5 items, subList(0, 2) yields items 0 and 1,
                        // and the toggle switches to all 5. toList copies the sublist, so the
                        // adapter does not hold a view into `items`.
                        if (items.size > 2) {
                            val list = items.subList(0, 2).toList()

                            recycler.adapter = OrderItemAdapter(list, mContext)
                            // A reload starts collapsed, whatever was shown before.
                            expanded = false
                            // The toggle starts by offering more.
                            requireView().findViewById<TextView>(R.id.moreProducts).text = getString(R.string.more)

                            requireView().findViewById<TextView>(R.id.moreProducts).visibility =
                                View.VISIBLE

                            // Toggles between the first two items and the full list
                            requireView().findViewById<TextView>(R.id.moreProducts)
                                .setOnClickListener {
                                    // Each click builds a new adapter for the chosen list, swaps
                                    // the label, and then flips the flag. Collapsed shows two
                                    // items with "more"; expanded shows all items with "show
                                    // less".
                                    if (expanded) {
                                        requireView().findViewById<RecyclerView>(R.id.itemsList).adapter =
                                            OrderItemAdapter(items.subList(0, 2).toList(), mContext)
                                        requireView().findViewById<TextView>(R.id.moreProducts).text =
                                            getString(R.string.more)
                                    } else {
                                        requireView().findViewById<RecyclerView>(R.id.itemsList).adapter =
                                            OrderItemAdapter(items, mContext)
                                        requireView().findViewById<TextView>(R.id.moreProducts).text =
                                            getString(R.string.show_less)
                                    }
                                    expanded = !expanded
                                }
                        } else {
                            // Two or fewer items are all shown, and this branch leaves the
                            // toggle's visibility as it is.
                            recycler.adapter = OrderItemAdapter(items, mContext)
                        }

                        requireView().findViewById<TextView>(R.id.addressName).text =
                            order.addressName
                        requireView().findViewById<TextView>(R.id.addressDetails).text =
                            order.addressDetails
                        // The text is set first; the details row is hidden only when there are no
                        // details at all.
                        if (order.addressDetails.isNullOrEmpty())
                            requireView().findViewById<TextView>(R.id.addressDetails).visibility =
                                View.GONE

                        // Every price goes through the same number_2dp format string.
                        requireView().findViewById<TextView>(R.id.itemsTotal).text =
                            getString(R.string.number_2dp, order.itemsPrice)
                        requireView().findViewById<TextView>(R.id.shippingCost).text =
                            getString(R.string.number_2dp, order.deliveryPrice)
                        requireView().findViewById<TextView>(R.id.valueAddedTax).text =
                            getString(R.string.number_2dp, order.valueAddedTax)
                        requireView().findViewById<TextView>(R.id.totalPrice).text =
                            getString(R.string.number_2dp, order.totalPrice)

                        requireView().findViewById<TextView>(R.id.discount).text =
                            getString(R.string.number_2dp, order.discount)

                        // The discount is hidden only when it equals exactly 0.0; any other value
                        // keeps the value, currency and title visible.
                        if (order.discount == 0.0) {
                            requireView().findViewById<TextView>(R.id.discount).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.discountCurrency).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.discountTitle).visibility =
                                View.GONE
                        }
                    }
                    ErrorCode.NoInternetConnection -> {
                        // Shows the shared no-connection popup, tied to this fragment.
                        showNoConnectionPopup(mContext, this@OrderFragment)
                    }
                    else -> {
                        // Any other error code is mapped to a message and shown as a long toast.
                        Toast.makeText(
                            mContext,
                            mContext.getErrorString(response.errorCode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Marks the current step with circle_current_status, turns every earlier dot black, and
     * colours the progress lines up to the current step black. For example, Preparing makes the
     * pending and accepted dots black, the preparing dot current, and acceptedProgress and
     * preparingProgress black, while later steps keep their layout look. Every status without its
     * own branch hides the whole tracker.
     */
    private fun setupStatus(status: OrderStatus) {
        when (status) {
            // Pending is the first step, so only its dot changes.
            OrderStatus.Pending -> {
                requireView().findViewById<ImageView>(R.id.pendingDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_current_status, null)
                )
            }
            OrderStatus.Accepted -> {
                requireView().findViewById<ImageView>(R.id.pendingDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_black, null)
                )
                requireView().findViewById<ImageView>(R.id.acceptedDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_current_status, null)
                )
                requireView().findViewById<View>(R.id.acceptedProgress).setBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.black, null)
                )
            }
            OrderStatus.Preparing -> {
                requireView().findViewById<ImageView>(R.id.pendingDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_black, null)
                )
                requireView().findViewById<ImageView>(R.id.acceptedDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_black, null)
                )
                requireView().findViewById<ImageView>(R.id.preparingDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_current_status, null)
                )
                requireView().findViewById<View>(R.id.acceptedProgress).setBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.black, null)
                )
                requireView().findViewById<View>(R.id.preparingProgress).setBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.black, null)
                )
            }
            OrderStatus.OnTheWay -> {
                requireView().findViewById<ImageView>(R.id.pendingDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_black, null)
                )
                requireView().findViewById<ImageView>(R.id.acceptedDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_black, null)
                )
                requireView().findViewById<ImageView>(R.id.preparingDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_black, null)
                )
                requireView().findViewById<ImageView>(R.id.onTheWayDot).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.circle_current_status, null)
                )
                requireView().findViewById<View>(R.id.acceptedProgress).setBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.black, null)
                )
                requireView().findViewById<View>(R.id.preparingProgress).setBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.black, null)
                )
                requireView().findViewById<View>(R.id.onTheWayProgress).setBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.black, null)
                )
            }
            else -> {
                // The else branch hides the dots, the title and the image; the progress lines are
                // not touched.
                requireView().findViewById<ImageView>(R.id.pendingDot).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.acceptedDot).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.preparingDot).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.onTheWayDot).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.deliveredDot).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.trackingStatusTitle).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.trackingImage).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Merges the order's items into the local cart, one item at a time: an item not in the cart is
     * inserted with the ordered quantity, and an item already there has its quantity increased by
     * that amount. For example, 1 of item 7 in the cart plus 3 ordered gives 4. The loop runs in
     * order, so a repeated id is inserted once and then incremented. The scope is not tied to the
     * fragment, so the work finishes even if the view is gone.
     */
    private fun addToCart(items: List<OrderItem>) {
        CoroutineScope(Dispatchers.IO).launch {
            for (item in items) {
                // A lookup by warehouse item id decides between insert and increment.
                val found = cartItemDAO.findOne(item.warehouseItemID)
                if (found == null)
                    cartItemDAO.insert(
                        CartItem(
                            warehouseItemId = item.warehouseItemID,
                            quantity = item.quantity
                        )
                    )
                else
                    cartItemDAO.incrementQuantity(
                        warehouseItemId = item.warehouseItemID,
                        increment = item.quantity
                    )
            }
            // Runs only after every database write has finished, so the badge and the cart screen
            // see the updated rows. It goes through the activity, which stays when the user has
            // left this screen meanwhile.
            withContext(Dispatchers.Main) {
                // Confirms the repeat through the stored context, which is the activity.
                Toast.makeText(
                    mContext,
                    mContext.getString(R.string.order_repeated),
                    Toast.LENGTH_LONG
                ).show()
                (mContext as AppCompatActivity).updateCartBadge()
                // Opens the cart screen after the badge shows the new count.
                mContext.startActivity(Intent(mContext, CartActivity::class.java))
            }
        }
    }
}
