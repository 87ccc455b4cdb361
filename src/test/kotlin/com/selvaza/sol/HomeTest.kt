/*
 * Opens Home under Robolectric before each test and checks its three server lists, the "more"
 * pages behind categories and featured items, where each of the three banners leads, and the
 * bottom navigation bar. Back presses return to Home between steps. The lists are asked for again
 * after each return, so the next tap acts on Home's rebuilt views.
 */
package com.selvaza.sol

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.fragments.CategoriesFragment
import com.selvaza.sol.fragments.HomeFragment
import com.selvaza.sol.fragments.ItemFragment
import com.selvaza.sol.fragments.ItemsFragment
import com.selvaza.sol.fragments.MenuFragment
import com.selvaza.sol.fragments.OrdersFragment
import com.selvaza.sol.fragments.SubcategoryFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: Home's lists from the server, their "more" pages, the banners' links and the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        startApp()
        home = openHome()
    }

    @Test
    fun `Home shows the server's banners, categories and featured items, and more shows them all`() {
        val banners = home.listOf<HomeFragment>(R.id.bannerList)
        val categories = home.listOf<HomeFragment>(R.id.categoryList)
        val featured = home.listOf<HomeFragment>(R.id.featuredItemList)
        // Three banners, three categories in this order, and four featured items.
        assertEquals(3, banners.adapter!!.itemCount)
        assertEquals(listOf("مشروبات", "مخبوزات", "ألبان"), categories.texts(R.id.categoryName))
        assertEquals(4, featured.adapter!!.itemCount)
        assertEquals("قهوة عربية", featured.texts(R.id.itemName).first())

        home.findViewById<android.view.View>(R.id.categoriesMore).performClick()
        assertEquals(listOf("مشروبات", "مخبوزات", "ألبان"), home.listOf<CategoriesFragment>(R.id.categoryList).texts(R.id.categoryName))

        home.onBackPressed()
        // Waiting past the banners lets their 1 ms auto-scroll run while Home still has its view.
        home.listOf<HomeFragment>(R.id.bannerList)
        home.listOf<HomeFragment>(R.id.featuredItemList)
        // The featured "more" page lists all four items under the featured_items title.
        home.findViewById<android.view.View>(R.id.featuredItemsMore).performClick()
        val all = home.listOf<ItemsFragment>(R.id.itemsList)
        assertEquals(4, all.adapter!!.itemCount)
        assertEquals(home.getString(R.string.featured_items), home.title())
    }

    @Test
    fun `a banner opens its category, its subcategory or its item`() {
        // A banner off screen has no view holder, so the list is scrolled and the test waits for
        // the holder before tapping.
        fun tapBanner(position: Int) {
            val banners = home.listOf<HomeFragment>(R.id.bannerList)
            banners.scrollToPosition(position)
            waitUntil("banner $position") { banners.findViewHolderForAdapterPosition(position) != null }
            banners.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }

        tapBanner(0)
        // The first banner opens a category, showing its subcategory list with the category's name
        // as title.
        assertEquals(listOf("قهوة وشاي", "عصائر"), home.listOf<SubcategoryFragment>(R.id.categoryList).texts(R.id.subcategoryName))
        assertEquals("مشروبات", home.title())

        home.onBackPressed()
        tapBanner(1)
        // The second banner opens a subcategory's items, titled with its name.
        home.listOf<ItemsFragment>(R.id.itemsList)
        assertEquals("معجنات", home.title())

        home.onBackPressed()
        tapBanner(2)
        // The third banner opens the item page, which counts once the item's name is shown there.
        waitUntil("the item page") { (home.shown() as? ItemFragment)?.view?.findViewById<android.widget.TextView>(R.id.itemName)?.text == "قهوة عربية" }
    }

    @Test
    fun `the bottom bar switches between Home, Menu and Orders`() {
        val bar = home.findViewById<BottomNavigationView>(R.id.navigationBar)
        // Setting selectedItemId runs the bar's selection as a tap would.
        bar.selectedItemId = R.id.navigation_menu
        waitUntil("the menu") { home.shown() is MenuFragment }
        bar.selectedItemId = R.id.navigation_orders
        waitUntil("the orders") { home.shown() is OrdersFragment }
        bar.selectedItemId = R.id.navigation_home
        // Back on Home, the category list comes back.
        home.listOf<HomeFragment>(R.id.categoryList)
    }
}
