/*
 * Shows the signed-in user's orders under two tabs, in progress and completed, or a login prompt
 * when no one is signed in. onAttach keeps the context and onCreateView sets the action bar and
 * inflates the layout. Each onStart switches which views are visible and, for a signed-in user,
 * fetches orders on an IO coroutine, then handles the result on the main thread. A successful
 * fetch splits the orders by status into two lists, which updateDisplayedOrders and displayOrders
 * show according to the shared inProgressSelected flag, and onStop cancels the fetch.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvaza.sol.R
import com.selvaza.sol.adapters.OrderAdapter
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.enums.OrderStatus
import com.selvaza.sol.models.response.OrderSummary
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.OrderRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.redirectToLogin
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrdersFragment : Fragment()
{
    /**
     * Holds the fetch started in onStart so onStop can cancel it; each signed-in start replaces it
     * with a new job.
     */
    private var ordersJob : Job? = null
    /**
     * Set in onAttach, so it is ready before onCreateView casts it, which needs the host to be an
     * AppCompatActivity.
     */
    private lateinit var mContext : Context
    /**
     * Starts true, so the first updateDisplayedOrders(false) leaves both buttons styled as
     * inflated and only binds the list.
     */
    private var inProgressSelected = true

    /**
     * Assigned only after a successful, non-empty fetch, the same step that sets up the tab
     * listeners that read these lists.
     */
    private lateinit var inProgressOrders : List<OrderSummary>
    private lateinit var completedOrders : List<OrderSummary>

    override fun onAttach(context : Context)
    {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_orders),false, true)
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onStart()
    {
        super.onStart()

        // Checked on every start, so signing in elsewhere and returning shows the order views and
        // starts a fetch.
        if(!UserSession.isLoggedIn)
        {
            requireView().findViewById<TextView>(R.id.loginMessage).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.loginButton).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.ordersList).visibility = View.GONE
            requireView().findViewById<Button>(R.id.inProgressOrderButton).visibility = View.GONE
            requireView().findViewById<Button>(R.id.completedOrderButton).visibility = View.GONE

            requireView().findViewById<Button>(R.id.loginButton).setOnClickListener()
            {
               redirectToLogin()
            }
        }
        else
        {
            requireView().findViewById<TextView>(R.id.loginMessage).visibility = View.GONE
            requireView().findViewById<Button>(R.id.loginButton).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.ordersList).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.inProgressOrderButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.completedOrderButton).visibility = View.VISIBLE

            // The scope is not tied to the fragment's lifecycle, so the only cancellation is
            // through ordersJob in onStop.
            ordersJob = CoroutineScope(Dispatchers.IO).launch()
            {
                // With no connection the repository is skipped and a local ResponseModel carries
                // NoInternetConnection, so one when handles both cases.
                val response = if(isInternetConnected())
                {
                    OrderRepository().orders()
                }
                else
                {
                    ResponseModel(errorCode = ErrorCode.NoInternetConnection)
                }

                // View lookups, adapter changes and toasts must run on the main thread, so the
                // result is handled there.
                withContext(Dispatchers.Main)
                {
                    when(response.errorCode)
                    {
                        ErrorCode.NoError ->
                        {
                            val orders = response.data
                            // A null or empty list leaves the list view and both order lists
                            // untouched and shows no message.
                            if(orders!=null && orders.count() > 0)
                            {
                                // Orders that have not reached Delivered yet count as in progress
                                inProgressOrders = orders.filter{it.status < OrderStatus.Delivered}
                                // Compares by OrderStatus ordering, so Delivered and every status
                                // after it land here; each order goes into exactly one list.
                                completedOrders = orders.filter{it.status >= OrderStatus.Delivered}
                                // Each successful fetch starts on the in-progress tab, its
                                // button marked again.
                                updateDisplayedOrders(false)

                                // Listeners are set only here, so until a fetch succeeds with
                                // orders the tab buttons do nothing.
                                requireView().findViewById<Button>(R.id.inProgressOrderButton).setOnClickListener()
                                {
                                    updateDisplayedOrders(false)
                                }

                                requireView().findViewById<Button>(R.id.completedOrderButton).setOnClickListener()
                                {
                                    updateDisplayedOrders(true)
                                }
                            }
                        }
                        ErrorCode.NoInternetConnection ->
                        {
                            showNoConnectionPopup(mContext, this@OrdersFragment)
                        }
                        else ->
                        {
                            // Every other error code becomes a message through getErrorString and
                            // is shown as a long toast.
                            Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }
            }
        }
    }

    override fun onStop()
    {
        super.onStop()
        // Null-safe because a signed-out start never creates a job; cancelling keeps a late result
        // from reaching a stopped fragment.
        ordersJob?.cancel()
    }

    /**
     * Restyles the buttons only when the requested tab differs from the current one, then always
     * rebinds the list. Example: on the in-progress tab, a call with true sets the flag to false
     * and gives the completed button the solid background with white text and the other the faint
     * one with black text.
     */
    private fun updateDisplayedOrders(displayCompleted: Boolean)
    {
        val activeButtonBg = ResourcesCompat.getDrawable(resources, R.drawable.rounded_orange_solid, null)
        val inactiveButtonBg  = ResourcesCompat.getDrawable(resources, R.drawable.rounded_opaque_20_orange, null)

        val activeButtonTextColor = getResources().getColor(R.color.white, null)
        val inactiveButtonTextColor = getResources().getColor(R.color.black, null)

        // A request for the tab already shown skips both blocks, so tapping the active tab only
        // rebinds its list.
        if(!displayCompleted && !inProgressSelected)
        {
            inProgressSelected = true
            requireView().findViewById<Button>(R.id.inProgressOrderButton).background = activeButtonBg
            requireView().findViewById<Button>(R.id.inProgressOrderButton).setTextColor(activeButtonTextColor)

            requireView().findViewById<Button>(R.id.completedOrderButton).background = inactiveButtonBg
            requireView().findViewById<Button>(R.id.completedOrderButton).setTextColor(inactiveButtonTextColor)
        }

        if(displayCompleted && inProgressSelected)
        {
            inProgressSelected = false
            requireView().findViewById<Button>(R.id.completedOrderButton).background = activeButtonBg
            requireView().findViewById<Button>(R.id.completedOrderButton).setTextColor(activeButtonTextColor)

            requireView().findViewById<Button>(R.id.inProgressOrderButton).background = inactiveButtonBg
            requireView().findViewById<Button>(R.id.inProgressOrderButton).setTextColor(inactiveButtonTextColor)
        }

        displayOrders()
    }

    private fun displayOrders()
    {
        // Uses the nullable view, so a call with no view does nothing instead of throwing.
        val orderList = view?.findViewById<RecyclerView>(R.id.ordersList)
        if(orderList != null)
        {
            // Picks the list from the flag set just before in updateDisplayedOrders, so each
            // switch builds a new adapter over that list.
            if (inProgressSelected) {
                orderList.adapter = OrderAdapter(inProgressOrders, this)
            } else {
                orderList.adapter = OrderAdapter(completedOrders, this)

            }
            // The layout manager is also replaced on each call, giving a vertical, top-to-bottom
            // list.
            orderList.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        }
    }

}
