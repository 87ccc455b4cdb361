/*
 * Covers Home's orders tab for a guest and for the logged-in test customer: the in-progress and
 * completed lists, an order's page with its tracker, items and totals, and ordering again into the
 * cart. openOrders opens Home, waits for its lists, then selects the orders item in the bottom
 * bar. Every list read goes through listOf or waitUntil, because each screen fetches from the
 * server after it shows.
 */
package com.selvaza.sol

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvaza.sol.activities.CartActivity
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.LoginActivity
import com.selvaza.sol.fragments.OrderFragment
import com.selvaza.sol.fragments.OrdersFragment
import com.selvaza.sol.models.enums.OrderStatus
import com.selvaza.sol.utilities.getStatusString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J11: the orders, split into in progress and completed, and an order's page. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    @Before
    fun setUp() = startApp()

    /**
     * Takes a controller, so a test can later drive the same activity through its lifecycle.
     */
    private fun openOrders(controller: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()): HomeActivity =
        openHome(controller).also {
        it.findViewById<BottomNavigationView>(R.id.navigationBar).selectedItemId = R.id.navigation_orders
    }

    @Test
    fun `a guest is asked to log in`() {
        val home = openOrders()
        val orders = home.showing<OrdersFragment>().requireView()
        // A guest sees a login message instead of the list, and its button starts the login
        // screen.
        assertEquals(View.VISIBLE, orders.findViewById<TextView>(R.id.loginMessage).visibility)
        assertEquals(View.GONE, orders.findViewById<View>(R.id.ordersList).visibility)
        orders.click(R.id.loginButton)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun `orders are split into in progress and completed, and an order shows its tracker, items and totals`() {
        logIn()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = openOrders(controller)
        var list = home.listOf<OrdersFragment>(R.id.ordersList)
        // The in-progress tab is shown first and holds a single order, number 2, on its way.
        assertEquals(listOf(home.getString(R.string.title_order, 2)), list.texts(R.id.orderNumber))
        assertEquals(listOf(home.getStatusString(OrderStatus.OnTheWay)), list.texts(R.id.orderStatus))

        val tabs = home.shown()!!.requireView()
        // Switching tabs fetches again; the list is looked up and waited on anew, since the old
        // rows may still be laid out.
        tabs.click(R.id.completedOrderButton)
        list = home.listOf<OrdersFragment>(R.id.ordersList)
        waitUntil("the completed order") { list.texts(R.id.orderNumber) == listOf(home.getString(R.string.title_order, 1)) }
        assertEquals(listOf(home.getStatusString(OrderStatus.Delivered)), list.texts(R.id.orderStatus))
        // The selected tab's text turns white and the other's black.
        assertEquals(home.getColor(R.color.white), tabs.findViewById<Button>(R.id.completedOrderButton).currentTextColor)
        assertEquals(home.getColor(R.color.black), tabs.findViewById<Button>(R.id.inProgressOrderButton).currentTextColor)

        // Coming back to the screen fetches again and starts on the in-progress tab, its button marked.
        controller.pause().stop().restart().start().resume()
        waitUntil("the order in progress") { home.listOf<OrdersFragment>(R.id.ordersList).texts(R.id.orderNumber) == listOf(home.getString(R.string.title_order, 2)) }
        assertEquals(home.getColor(R.color.white), tabs.findViewById<Button>(R.id.inProgressOrderButton).currentTextColor)
        assertEquals(home.getColor(R.color.black), tabs.findViewById<Button>(R.id.completedOrderButton).currentTextColor)
        home.listOf<OrdersFragment>(R.id.ordersList).getChildAt(0).performClick()

        // Opens an order's page; its filled items list is the sign that the page has loaded.
        val items = home.listOf<OrderFragment>(R.id.itemsList)
        val order = home.shown()!!.requireView()
        // Only two items are listed at first; more products shows all three.
        assertEquals(2, items.adapter!!.itemCount)
        assertEquals("Olaya branch", order.findViewById<TextView>(R.id.addressName).text)
        assertEquals(home.getString(R.string.number_2dp, 104.07), order.findViewById<TextView>(R.id.totalPrice).text)
        // Robolectric reports the drawable resource each dot was built from: circle_current_status
        // for on the way, circle_black for preparing.
        assertEquals(R.drawable.circle_current_status, shadowOf(order.findViewById<ImageView>(R.id.onTheWayDot).drawable).createdFromResId)
        assertEquals(R.drawable.circle_black, shadowOf(order.findViewById<ImageView>(R.id.preparingDot).drawable).createdFromResId)
        order.click(R.id.moreProducts)
        waitUntil("all items") { items.adapter!!.itemCount == 3 }

        // Ordering again writes the order's lines to the cart and then starts the cart screen.
        order.click(R.id.order_again)
        waitUntil("the cart") { shadowOf(home).nextStartedActivity?.component?.className == CartActivity::class.java.name }
        // Sorted by item id, since the cart rows may come back in any order.
        assertEquals(listOf(1031 to 3, 1071 to 1, 1101 to 2), runBlocking { cartDAO().getAll() }.map { it.warehouseItemId to it.quantity }.sortedBy { it.first })
    }

    @Test
    fun `an order's page can be left before it loads or while it is ordered again, and comes back after a rotation`() {
        logIn()
        val home = openOrders()
        // Leaves the order page before it loads, then again while ordering again; in both cases
        // late answers must not crash.
        home.leaveDuring { home.listOf<OrdersFragment>(R.id.ordersList).getChildAt(0).performClick() }
        home.listOf<OrdersFragment>(R.id.ordersList).getChildAt(0).performClick()
        home.listOf<OrderFragment>(R.id.itemsList)
        home.leaveDuring { home.shown()!!.requireView().click(R.id.order_again) }
        // Ordering again still starts the cart, even though the page was left.
        assertEquals(CartActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Home started with an orderID extra opens that order's page directly.
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("orderID", 2)
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        controller.get().listOf<OrderFragment>(R.id.itemsList)
        val again = controller.recreate().get()
        again.listOf<OrderFragment>(R.id.itemsList)
        assertEquals(again.getString(R.string.title_order, 2), again.title())
        // After the rotation the order's page is restored once: one back-stack entry, not a second
        // copy.
        assertEquals(1, again.supportFragmentManager.backStackEntryCount)
    }
}
