/*
 * Drives the item page and the add-to-cart controls on Home's featured cards through Robolectric
 * against the shop server. It checks what the screens show, the cart badge and the cart rows in
 * the Room database. Each test starts from startApp and a Home whose lists have filled. The page's
 * data loads asynchronously, so each check that follows an action waits through waitUntil before
 * it asserts.
 */
package com.selvaza.sol

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.fragments.HomeFragment
import com.selvaza.sol.fragments.ItemFragment
import com.synnapps.carouselview.CarouselView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J6 and J7: the item page, and the quick cart buttons on item cards. */
@RunWith(RobolectricTestRunner::class)
class ItemTest {
    /**
     * Opened fresh before each test, after startApp has reset the database and the session.
     */
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        startApp()
        home = openHome()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The cart badge's text, or "" when the badge is hidden, so an emptied cart compares equal to
     * "".
     */
    private fun badge() = home.findViewById<TextView>(R.id.cartCount).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun `the item page shows the item and its options, and adds the chosen quantity to the cart`() {
        // Tapping the first featured card opens its item page; waiting for the related list stands
        // for the page having loaded.
        home.listOf<HomeFragment>(R.id.featuredItemList).getChildAt(0).performClick()
        home.listOf<ItemFragment>(R.id.relatedItemList)
        val page = home.shown()!!.requireView()
        // The fields fill after the request returns, so the test waits for the first option's
        // quantity before it reads the others.
        waitUntil("the first option") { page.text(R.id.itemQuantity) == "40" }
        assertEquals("قهوة عربية", page.text(R.id.itemName))
        assertEquals("101", page.text(R.id.itemID))
        assertEquals("250 غ", page.text(R.id.selectedOption))
        // The expected price is formatted through the same string resource the page uses, so the
        // comparison holds in any locale.
        assertEquals(home.getString(R.string.number_2dp, 35.0), page.text(R.id.itemPrice))
        assertEquals(3, page.findViewById<CarouselView>(R.id.carouselView).pageCount)

        page.click(R.id.selectedOption)
        // The option picker is a popup window, reached through the application's shadow rather
        // than through the page's views.
        val options = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.optionsList)
        waitUntil("the options") { options.childCount == 3 }
        options.getChildAt(1).performClick()
        waitUntil("the second option") { page.text(R.id.itemQuantity) == "25" }
        assertEquals(home.getString(R.string.number_2dp, 65.0), page.text(R.id.itemPrice))

        // Quantity steps: starting at 1, plus, plus, minus gives 2, which the stored cart line
        // then holds.
        page.click(R.id.incrementItem)
        page.click(R.id.incrementItem)
        page.click(R.id.decrementItem)
        page.click(R.id.addToCartButton)
        waitUntil("the badge") { badge() == "1" }
        assertEquals(2, runBlocking { cartDAO().findOne(1012)!!.quantity })
        assertEquals("1", page.text(R.id.addedQuantity))

        // A second add on the same item raises the existing line from 2 to 3.
        page.click(R.id.addToCartButton)
        waitUntil("the second add") { runBlocking { cartDAO().findOne(1012)!!.quantity } == 3 }
    }

    @Test
    fun `an item card adds to the cart, and its plus and minus change the quantity down to removing it`() {
        val featured = home.listOf<HomeFragment>(R.id.featuredItemList)
        val card = featured.getChildAt(0)
        // The add button gives way to a quantity card, and the badge counts one line.
        card.click(R.id.button_addToCart)
        waitUntil("the quantity card") { card.findViewById<View>(R.id.quantityCard).visibility == View.VISIBLE }
        waitUntil("the badge") { badge() == "1" }

        // A row that showed this item, bound again to one not in the cart, shows the add button.
        val row = featured.adapter!!.run { createViewHolder(featured, 0).also { bindViewHolder(it, 0) } }
        // Position 0 is the item just added, so a fresh holder bound there shows the quantity card
        // first.
        waitUntil("the reused row's card") { row.itemView.findViewById<View>(R.id.quantityCard).visibility == View.VISIBLE }
        featured.adapter!!.bindViewHolder(row, 1)
        waitUntil("the reused row's add button") { row.itemView.findViewById<View>(R.id.button_addToCart).visibility == View.VISIBLE }
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.quantityCard).visibility)
        card.click(R.id.cartPlus)
        waitUntil("two") { card.text(R.id.cartQuantityEdit) == "2" }
        assertEquals(2, runBlocking { cartDAO().findOne(1011)!!.quantity })

        // Minus at 1 removes the line: the card returns to its add button, the row is gone from
        // the database and the badge hides.
        card.click(R.id.cartMinus)
        waitUntil("one") { card.text(R.id.cartQuantityEdit) == "1" }
        card.click(R.id.cartMinus)
        waitUntil("the add button") { card.findViewById<View>(R.id.button_addToCart).visibility == View.VISIBLE }
        assertNull(runBlocking { cartDAO().findOne(1011) })
        waitUntil("no badge") { badge() == "" }
    }

    @Test
    fun `the item page can be left before it loads, and comes back after a rotation`() {
        // Opens the item page and pops it at once; leaveDuring fails if the late answer throws on
        // a background thread.
        home.leaveDuring { home.listOf<HomeFragment>(R.id.featuredItemList).getChildAt(0).performClick() }

        // A separate controller, so the page can be recreated as on a rotation.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        openHome(controller).listOf<HomeFragment>(R.id.featuredItemList).getChildAt(0).performClick()
        controller.get().listOf<ItemFragment>(R.id.relatedItemList)
        // recreate rebuilds the activity; the restored page must load again and show the same
        // item.
        val again = controller.recreate().get()
        again.listOf<ItemFragment>(R.id.relatedItemList)
        assertEquals("قهوة عربية", again.shown()!!.requireView().text(R.id.itemName))
    }
}
