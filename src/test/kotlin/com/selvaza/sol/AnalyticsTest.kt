/*
 * Drives one shopping trip under Robolectric and checks what reached the log tagged
 * FirebaseAnalytics. The trip goes from the first category down to an item, picks its second
 * option, adds it, then opens a fresh cart screen and removes the line. Each step waits for its
 * own event before the next action, so the final list is complete and in order when it is
 * compared.
 */
package com.selvaza.sol

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvaza.sol.activities.CartActivity
import com.selvaza.sol.fragments.CartFragment
import com.selvaza.sol.fragments.HomeFragment
import com.selvaza.sol.fragments.ItemFragment
import com.selvaza.sol.fragments.ItemsFragment
import com.selvaza.sol.fragments.SubcategoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J20: the shop's events reach analytics (the stand-in logs them); checkout and purchase are in CartTest. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * The event name is the message up to its first space; a message without a space counts whole.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }

    @Test
    fun `listing, viewing, adding, viewing the cart and removing are logged`() {
        startApp()
        val home = openHome()
        home.listOf<HomeFragment>(R.id.categoryList).getChildAt(0).performClick()
        home.listOf<SubcategoryFragment>(R.id.categoryList).getChildAt(0).performClick()
        home.listOf<ItemsFragment>(R.id.itemsList).getChildAt(0).performClick()
        home.listOf<ItemFragment>(R.id.relatedItemList)
        waitUntil("the item's event") { "view_item" in events() }
        val page = home.shown()!!.requireView()
        page.click(R.id.selectedOption)
        // The options open in a popup window, so the list is looked up in the latest popup the
        // shadow application recorded.
        val options = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.optionsList)
        waitUntil("the options") { options.childCount == 3 }
        options.getChildAt(1).performClick()
        // A quantity of 25 on the page shows that the second option took hold.
        waitUntil("the second option") { page.findViewById<TextView>(R.id.itemQuantity).text.toString() == "25" }
        page.click(R.id.addToCartButton)
        waitUntil("the add's event") { "add_to_cart" in events() }

        // Opening a fresh cart screen is what should log view_cart.
        val cart = Robolectric.buildActivity(CartActivity::class.java).setup().get()
        cart.listOf<CartFragment>(R.id.cartItemList).getChildAt(0).click(R.id.removeCartItem)
        waitUntil("the removal's event") { "remove_from_cart" in events() }
        assertEquals(listOf("view_item_list", "view_item", "add_to_cart", "view_cart", "remove_from_cart"), events())
        // The item page reports its first option; the add reports the option chosen, at its price.
        val (viewed, added) = ShadowLog.getLogsForTag("FirebaseAnalytics").slice(1..2).map { it.msg }
        // Indices 1 and 2 hold view_item and add_to_cart only because the order was asserted just
        // before.
        assertTrue("item_id=1011" in viewed && "price=35.0" in viewed)
        assertTrue("item_id=1012" in added && "price=65.0" in added && "value=65.0" in added)
    }
}
