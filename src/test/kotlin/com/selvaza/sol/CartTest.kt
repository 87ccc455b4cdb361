/*
 * Drives the cart screen under Robolectric: the empty screen, the server's lines with their count
 * and total, quantity changes and removals, and the guest, minimum-order and time-slot checks. It
 * also covers addresses, rotation, the payment invoice with shipping, VAT, coupon and store
 * credit, offline failures and the day validator's parcel. openCart builds a new CartActivity on
 * each call. cartShown waits until the line count text matches a given number and returns the
 * shown fragment's view, and pickSlot drives the Material day picker and the slot spinner. Payment
 * tests chain these in order: log in, fill the cart, open it, pick a slot, press next.
 */
package com.selvaza.sol

import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.datepicker.MaterialDatePicker
import com.selvaza.sol.activities.CartActivity
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.LoginActivity
import com.selvaza.sol.fragments.CartAddressFragment
import com.selvaza.sol.fragments.CartFragment
import com.selvaza.sol.fragments.CartItemsFragment
import com.selvaza.sol.fragments.CartPaymentFragment
import com.selvaza.sol.fragments.EmptyCartFragment
import com.selvaza.sol.fragments.OrderFragment
import com.selvaza.sol.session.UserSession
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J8–J10: the cart, its address and time slot, payment and order; and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class CartTest {
    @Before
    fun setUp() = startApp()

    /**
     * A new activity on each call, so each open reads the cart again.
     */
    private fun openCart(): CartActivity = Robolectric.buildActivity(CartActivity::class.java).setup().get()

    private fun CartActivity.cartShown(lines: Int): View {
        listOf<CartFragment>(R.id.cartItemList)
        // The count text is built through the same plural resource the screen uses, so it matches
        // in any locale.
        waitUntil("$lines cart lines") { shown()!!.requireView().findViewById<TextView>(R.id.cartItemCount).text ==
            resources.getQuantityString(R.plurals.cart_item_count, lines, lines) }
        // shown() is read again after the wait, so the view returned belongs to the fragment shown
        // at that point.
        return shown()!!.requireView()
    }

    /**
     * toString lets the CharSequence be compared with plain strings.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Picks tomorrow, the first day with slots, in the day picker, then the slot at that position. */
    private fun pickSlot(cart: Fragment, position: Int) {
        val change = cart.requireView().findViewById<View>(R.id.changeTimeSlot)
        waitUntil("the time slots") { change.visibility == View.VISIBLE }
        change.performClick()
        lateinit var picker: MaterialDatePicker<*>
        // The picker is a dialog fragment tagged DAY_PICKER under the cart's child fragment
        // manager; it counts only once its dialog is showing.
        waitUntil("the day picker") {
            (cart.childFragmentManager.findFragmentByTag("DAY_PICKER") as? MaterialDatePicker<*>)?.dialog?.isShowing == true
        }
        picker = cart.childFragmentManager.findFragmentByTag("DAY_PICKER") as MaterialDatePicker<*>
        val root = picker.dialog!!.window!!.decorView
        // The grid's day items are matched against tomorrow's start in UTC milliseconds.
        val day = LocalDate.now().plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC).millis
        // The month grid holding that day may not exist yet, so the test waits until one does.
        waitUntil("the month") { root.all().any { view -> view is GridView && (0 until view.count).any { view.adapter.getItem(it) == day } } }
        val grid = root.all().filterIsInstance<GridView>().first { grid -> (0 until grid.count).any { grid.adapter.getItem(it) == day } }
        val cell = (0 until grid.count).first { grid.adapter.getItem(it) == day }
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible one.
        grid.performItemClick(grid.getChildAt(cell - grid.firstVisiblePosition), cell, grid.adapter.getItemId(cell))
        // The picker keeps the day only after its confirm button is pressed.
        root.click(com.google.android.material.R.id.confirm_button)
        val spinner = cart.requireView().findViewById<Spinner>(R.id.timeSlotTime)
        // The spinner must be shown and hold the day's three slots before a selection counts.
        waitUntil("the day's slots") { spinner.isShown && spinner.count == 3 }
        spinner.setSelection(position)
        // The expected id is the day's yyyyMMdd digits times ten plus the position, so position 1
        // gives the day's digits followed by 1; an eight-digit day times ten still fits in an Int.
        waitUntil("the slot") { UserSession.timeSlotID == LocalDate.now().plusDays(1).toString("yyyyMMdd").toInt() * 10 + position }
    }

    @Test
    fun `an empty cart shows the empty-cart screen, whose button goes shopping`() {
        val cart = openCart()
        // With no lines the empty-cart fragment shows, and its button should start HomeActivity.
        cart.showing<EmptyCartFragment>().requireView().click(R.id.startShopping)
        assertEquals(HomeActivity::class.java.name, shadowOf(cart).nextStartedActivity.component!!.className)
    }

    @Test
    fun `the cart shows the server's lines, count and total, plus, minus and remove change them`() {
        // Each pair is item id to quantity.
        fillCart(1011 to 2, 1051 to 1)
        val cart = openCart()
        val screen = cart.cartShown(2)
        // 74 = 2 × 35 for item 1011 plus 4 for item 1051, so one more 1011 gives 109.
        assertEquals(cart.getString(R.string.number_2dp, 74.0), screen.text(R.id.itemsTotal))
        val list = cart.listOf<CartFragment>(R.id.cartItemList)
        assertEquals(listOf("قهوة عربية", "خبز عربي"), list.texts(R.id.itemName))

        list.getChildAt(0).click(R.id.increaseQuantity)
        waitUntil("the new total") { screen.text(R.id.itemsTotal) == cart.getString(R.string.number_2dp, 109.0) }
        // The plus button also reaches the local cart table, where quantity 2 becomes 3.
        assertEquals(3, runBlocking { cartDAO().findOne(1011)!!.quantity })

        // Minus on a quantity of 1 removes the line, on screen and in the table.
        list.getChildAt(1).click(R.id.decreaseQuantity)
        cart.cartShown(1)
        assertEquals(null, runBlocking { cartDAO().findOne(1051) })

        screen.click(R.id.cartItemsMore)
        assertEquals(listOf("قهوة عربية"), cart.listOf<CartItemsFragment>(R.id.cartItemList).texts(R.id.itemName))
        cart.shown()!!.requireView().findViewById<View>(R.id.cartItemList).let { all ->
            (all as androidx.recyclerview.widget.RecyclerView).getChildAt(0).click(R.id.removeCartItem)
        }
        // Removing from the full list empties the table.
        waitUntil("the line removed") { runBlocking { cartDAO().count() } == 0 }
    }

    @Test
    fun `two quick removals take out the two lines tapped`() {
        fillCart(1011 to 1, 1031 to 1, 1051 to 1)
        val cart = openCart()
        cart.cartShown(3)
        val list = cart.listOf<CartFragment>(R.id.cartItemList)
        // Both removals are sent without waiting in between, the second on whatever holds position
        // 1 at that moment.
        for (position in 0..1) list.findViewHolderForAdapterPosition(position)!!.itemView.click(R.id.removeCartItem)
        cart.cartShown(1)
        val left = runBlocking { cartDAO().getAll() }.single().warehouseItemId
        // Whichever line is left in the table, its name is the only one listed.
        assertEquals(listOf(mapOf(1011 to "قهوة عربية", 1031 to "عصير برتقال", 1051 to "خبز عربي")[left]), list.texts(R.id.itemName))
    }

    @Test
    fun `a guest is sent to log in, a small order and a missing slot are refused`() {
        fillCart(1051 to 1)
        var cart = openCart()
        var screen = cart.cartShown(1)
        // A guest's next button reads login and opens LoginActivity.
        assertEquals(cart.getString(R.string.login), (screen.findViewById<Button>(R.id.next)).text)
        screen.click(R.id.next)
        assertEquals(LoginActivity::class.java.name, shadowOf(cart).nextStartedActivity.component!!.className)

        logIn()
        cart = openCart()
        screen = cart.cartShown(1)
        screen.click(R.id.next)
        // Once logged in, one unit of 1051 is refused as too small, with a toast.
        assertEquals(cart.getString(R.string.OrderItemsPriceTooLow), toast())

        // fillCart adds to the cart that already holds 1051, giving two lines; this total passes,
        // but no slot has been picked yet.
        fillCart(1011 to 2)
        cart = openCart()
        screen = cart.cartShown(2)
        screen.click(R.id.next)
        assertEquals(cart.getString(R.string.please_select_time_slot), toast())
    }

    @Test
    fun `the default address can be changed, and a day with slots then a time are picked`() {
        logIn()
        fillCart(1011 to 2)
        val cart = openCart()
        val screen = cart.cartShown(1)
        // The account's default address is filled in after the screen shows.
        waitUntil("the default address") { screen.text(R.id.addressName) == "Main branch" }

        screen.click(R.id.changeAddress)
        val addresses = cart.listOf<CartAddressFragment>(R.id.addressList)
        assertEquals(listOf("Main branch", "Olaya branch"), addresses.texts(R.id.addressName))
        addresses.getChildAt(1).performClick()
        // Safe casts are used because the address list may still be the shown fragment while the
        // test waits.
        waitUntil("the chosen address") { (cart.shown() as? CartFragment)?.view?.findViewById<TextView>(R.id.addressName)?.text == "Olaya branch" }

        // Picks the second slot, then next opens payment.
        pickSlot(cart.shown()!!, 1)
        cart.shown()!!.requireView().click(R.id.next)
        cart.showing<CartPaymentFragment>()

        // Another account lacks the chosen address: none shows, and it can still be changed.
        logIn(newAccount())
        // The other account's cart is opened inside crashFree; the address name stays blank while
        // the change button shows.
        crashFree {
            val other = openCart().cartShown(1)
            waitUntil("the address") { other.findViewById<View>(R.id.changeAddress).visibility == View.VISIBLE }
            assertEquals("", other.text(R.id.addressName))
        }
    }

    @Test
    fun `the cart and its screens come back as they were after a rotation`() {
        logIn()
        fillCart(1011 to 2)
        val controller = Robolectric.buildActivity(CartActivity::class.java).setup()
        controller.get().cartShown(1)
        var cart = controller.recreate().get()
        cart.cartShown(1)
        // Recreation must not add a second CartFragment.
        assertEquals(1, cart.supportFragmentManager.fragments.count { it is CartFragment })

        cart.shown()!!.requireView().click(R.id.cartItemsMore)
        cart.listOf<CartItemsFragment>(R.id.cartItemList)
        cart = controller.recreate().get()
        assertEquals(listOf("قهوة عربية"), cart.listOf<CartItemsFragment>(R.id.cartItemList).texts(R.id.itemName))

        // Back returns from the full list to the cart.
        cart.onBackPressed()
        val screen = cart.cartShown(1)
        waitUntil("the address") { screen.text(R.id.addressName) == "Main branch" }
        screen.click(R.id.changeAddress)
        cart.listOf<CartAddressFragment>(R.id.addressList)
        cart = controller.recreate().get()
        assertEquals(listOf("Main branch", "Olaya branch"), cart.listOf<CartAddressFragment>(R.id.addressList).texts(R.id.addressName))

        cart.onBackPressed()
        cart.cartShown(1)
        pickSlot(cart.shown()!!, 0)
        cart.shown()!!.requireView().click(R.id.next)
        cart.showing<CartPaymentFragment>()
        cart = controller.recreate().get()
        val payment = cart.showing<CartPaymentFragment>().requireView()
        // After the last recreate the payment screen loads its invoice again.
        waitUntil("the invoice") { payment.text(R.id.totalPrice).isNotEmpty() }
    }

    /**
     * Needs a logged-in account and a cart of one line; returns the activity and the payment view
     * once the invoice shows a total.
     */
    private fun openPayment(): Pair<CartActivity, View> {
        val cart = openCart()
        cart.cartShown(1)
        pickSlot(cart.shown()!!, 0)
        cart.shown()!!.requireView().click(R.id.next)
        val payment = cart.showing<CartPaymentFragment>().requireView()
        waitUntil("the invoice") { payment.text(R.id.totalPrice).isNotEmpty() }
        return cart to payment
    }

    @Test
    fun `paying places the order, empties the cart and opens the order`() {
        logIn(newAccount())
        fillCart(1011 to 2)
        val (cart, payment) = openPayment()
        // 70 = 2 × 35 for the items, plus 15 shipping; VAT is 15% of 85 = 12.75, so the total is
        // 97.75.
        assertEquals(cart.getString(R.string.number_2dp, 70f), payment.text(R.id.itemsTotal))
        assertEquals(cart.getString(R.string.number_2dp, 15f), payment.text(R.id.shippingCost))
        assertEquals(cart.getString(R.string.number_2dp, 12.75f), payment.text(R.id.valueAddedTax))
        assertEquals(cart.getString(R.string.number_2dp, 97.75f), payment.text(R.id.totalPrice))

        payment.click(R.id.pay)
        // Paying finishes the cart activity, empties the table and starts Home for the order.
        waitUntil("the order") { cart.isFinishing }
        assertEquals(0, runBlocking { cartDAO().count() })
        val next = shadowOf(cart).nextStartedActivity
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        val order = home.showing<OrderFragment>().requireView()
        waitUntil("the order's total") { order.text(R.id.totalPrice) == cart.getString(R.string.number_2dp, 97.75) }
        // The title formats the orderID extra of the intent that Home was started with.
        assertEquals(cart.getString(R.string.title_order, next.getIntExtra("orderID", 0)), home.title())
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }
        // Only the checkout and purchase events are kept, and they must come in that order.
        assertEquals(listOf("begin_checkout", "purchase"), events.filter { it == "begin_checkout" || it == "purchase" })
    }

    @Test
    fun `a coupon takes its discount off before VAT, store credit is offered only when it covers the total`() {
        logIn(newAccount())
        fillCart(1011 to 2)
        val (cart, payment) = openPayment()
        payment.click(R.id.storeCreditPayment)
        // A new account's credit doesn't cover 97.75, so a toast shows and nothing is selected.
        assertEquals(cart.getString(R.string.NotEnoughStoreCredit), toast())
        assertEquals(View.GONE, payment.findViewById<ImageView>(R.id.storeCreditPaymentSelected).visibility)

        payment.type(R.id.couponField, "WELCOME10")
        payment.click(R.id.applyCoupon)
        waitUntil("the coupon") { payment.text(R.id.couponDiscount) == cart.getString(R.string.number_2dp, 10f) }
        // The 10 comes off before VAT: 15% of (85 − 10) = 11.25, and the total is 75 + 11.25 =
        // 86.25.
        assertEquals(cart.getString(R.string.number_2dp, 11.25f), payment.text(R.id.valueAddedTax))
        assertEquals(cart.getString(R.string.number_2dp, 86.25f), payment.text(R.id.totalPrice))

        // A blank code changes nothing: the order keeps the coupon that the totals show.
        payment.type(R.id.couponField, "")
        payment.click(R.id.applyCoupon)
        payment.click(R.id.pay)
        waitUntil("the order") { cart.isFinishing }
        // The last analytics message, the purchase, still names the coupon.
        assertTrue("coupon=WELCOME10" in ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg)
    }

    @Test
    fun `the payment screen waits for its invoice, and a failed payment can be made again`() {
        logIn(newAccount())
        fillCart(1011 to 2)
        val cart = openCart()
        cart.cartShown(1)
        pickSlot(cart.shown()!!, 0)
        // The screen is left while next is being handled.
        cart.leaveDuring { cart.shown()!!.requireView().click(R.id.next) }

        // The latest popup, or null when it is not showing.
        fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }
        // offline returns its block's value: the payment view, once a popup shows over a screen
        // with no invoice.
        var payment = offline {
            cart.cartShown(1).click(R.id.next)
            cart.showing<CartPaymentFragment>().requireView().also { waitUntil("the popup") { popup() != null } }
        }
        payment.click(R.id.storeCreditPayment)
        // Without an invoice, a tap on store credit selects nothing.
        assertEquals(View.GONE, payment.findViewById<ImageView>(R.id.storeCreditPaymentSelected).visibility)
        popup()!!.contentView.click(R.id.dismissButton)
        payment = cart.showing<CartPaymentFragment>().requireView()
        // Back online, dismissing the popup leaves the payment screen in place and its invoice
        // loads.
        waitUntil("the invoice") { payment.text(R.id.totalPrice).isNotEmpty() }

        offline {
            payment.click(R.id.pay)
            waitUntil("the popup") { popup() != null }
        }
        // After the failed payment the button is enabled, so paying can be tried again.
        assertTrue(payment.findViewById<Button>(R.id.pay).isEnabled)
    }

    @Test
    fun `store credit is chosen when it covers the total`() {
        logIn()
        fillCart(1011 to 2)
        // The default account's credit covers the total, so it is selected in place of cash on
        // delivery.
        val (_, payment) = openPayment()
        payment.click(R.id.storeCreditPayment)
        assertEquals(View.VISIBLE, payment.findViewById<ImageView>(R.id.storeCreditPaymentSelected).visibility)
        assertEquals(View.GONE, payment.findViewById<ImageView>(R.id.cashOnDeliverySelected).visibility)
    }

    @Test
    fun `the day picker allows only days with slots, also after a parcel round trip`() {
        val tomorrow = LocalDate.now().plusDays(1)
        // The validator allows only the days it was built with; here that is tomorrow alone.
        val validator = CartFragment.RangeValidator(listOf(tomorrow))
        val parcel = Parcel.obtain()
        validator.writeToParcel(parcel, 0)
        // Rewinding to 0 lets createFromParcel read from the start of what was written.
        parcel.setDataPosition(0)
        val restored = CartFragment.RangeValidator.CREATOR.createFromParcel(parcel)!!
        for (check in listOf(validator, restored)) {
            assertTrue(check.isValid(tomorrow.toDateTimeAtStartOfDay().millis))
            // The day after tomorrow is refused by both the original and the restored copy.
            assertFalse(check.isValid(tomorrow.plusDays(1).toDateTimeAtStartOfDay().millis))
        }
    }
}
