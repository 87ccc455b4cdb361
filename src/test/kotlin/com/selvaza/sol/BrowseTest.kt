/*
 * Drives Home under Robolectric through search, a category and subcategory down to their items,
 * and the item filter, checking names, result counts and titles. Each test starts from a fresh app
 * and Home. openCoffeeAndTea and openFilter chain the taps, and openFilter waits for the items
 * screen's filter button to turn visible before pressing it. Other tests pause and resume the
 * items screen before its data arrives, and rotate the activity at each browsing step to check
 * that the screens and the filter selection are rebuilt.
 */
package com.selvaza.sol

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.jaygoo.widget.RangeSeekBar
import androidx.lifecycle.Lifecycle
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.fragments.CategoriesFragment
import com.selvaza.sol.fragments.HomeFragment
import com.selvaza.sol.fragments.ItemFilterFragment
import com.selvaza.sol.fragments.ItemsFragment
import com.selvaza.sol.fragments.SubcategoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J3–J5: search, browsing a category down to its items, and the filter. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Reassigned after each recreate in the rotation test, since the earlier activity is gone.
     */
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        startApp()
        home = openHome()
    }

    /**
     * Passing count both as the plural selector and as the format argument gives the text the
     * screen should show in the running locale.
     */
    private fun resultCount(count: Int) = home.resources.getQuantityString(R.plurals.result_count_placeholder, count, count)

    /** Home → Beverages → Coffee & Tea. */
    private fun openCoffeeAndTea() {
        home.listOf<HomeFragment>(R.id.categoryList).getChildAt(0).performClick()
        home.listOf<SubcategoryFragment>(R.id.categoryList).getChildAt(0).performClick()
    }

    private fun openFilter(): ItemFilterFragment {
        openCoffeeAndTea()
        home.listOf<ItemsFragment>(R.id.itemsList)
        val items = home.shown()!!.requireView()
        waitUntil("the filter button") { items.findViewById<View>(R.id.filterButton).visibility == View.VISIBLE }
        items.click(R.id.filterButton)
        home.listOf<ItemFilterFragment>(R.id.tagList)
        // The cast fails if another fragment is on top, so the filter must be the screen shown.
        return home.shown() as ItemFilterFragment
    }

    @Test
    fun `a search lists the items whose name holds the text, with their count`() {
        home.listOf<HomeFragment>(R.id.categoryList)
        val search = home.findViewById<EditText>(R.id.searchBar)
        search.setText("عصير")
        // Sending IME_ACTION_SEARCH acts as the keyboard's search key; the typed text also becomes
        // the title.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

        val results = home.listOf<ItemsFragment>(R.id.itemsList)
        assertEquals(listOf("عصير برتقال", "عصير مانجو"), results.texts(R.id.itemName))
        assertEquals(resultCount(2), home.findViewById<TextView>(R.id.itemResultCount).text)
        assertEquals("عصير", home.title())
    }

    @Test
    fun `a category card opens its subcategories, and a subcategory its items`() {
        openCoffeeAndTea()
        val items = home.listOf<ItemsFragment>(R.id.itemsList)
        assertEquals("قهوة وشاي", home.title())
        assertEquals(listOf("قهوة عربية", "شاي أخضر"), items.texts(R.id.itemName))
        assertEquals(resultCount(2), home.findViewById<TextView>(R.id.itemResultCount).text)
    }

    @Test
    fun `the filter's tag, price range and text narrow the subcategory's items`() {
        val filter = openFilter().requireView()
        val tags = filter.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tagList)
        assertEquals(listOf("عضوي", "الأكثر مبيعاً", "جديد"), tags.texts(R.id.tagName))
        // Tapping the first tag selects it for the submit below.
        tags.getChildAt(0).performClick()

        // Drags the right thumb from the top of the range (35) down to 30.
        val range = filter.findViewById<RangeSeekBar>(R.id.rangeSeekBar)
        val time = SystemClock.uptimeMillis()
        // DOWN at the right edge takes the right thumb. MOVE and UP, at half and at 1.5/6.5 of the
        // width, drag it left, and the assert reads the maximum it lands on.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to range.width.toFloat(), MotionEvent.ACTION_MOVE to range.width * 0.5f,
                MotionEvent.ACTION_UP to range.width * 1.5f / 6.5f)) {
            // Every event shares one time stamp and touches the bar at its vertical middle.
            range.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, range.height / 2f, 0))
        }
        assertEquals(home.getString(R.string.number_2dp, 30f), filter.findViewById<TextView>(R.id.maxPrice).text)
        filter.type(R.id.searchBar, "شاي")
        filter.click(R.id.submitFilter)

        // Tag, lowered maximum and text together leave a single item.
        assertEquals(listOf("شاي أخضر"), home.listOf<ItemsFragment>(R.id.itemsList).texts(R.id.itemName))
    }

    @Test
    fun `a second tap on a tag takes it out of the filter`() {
        val fragment = openFilter()
        val chip = fragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tagList).getChildAt(1)
        chip.performClick()
        assertTrue(chip.isSelected)
        // The second chip stands for id 2 in the filter's categories; the second tap removes it,
        // leaving an empty list.
        assertEquals(listOf(2), fragment.filters.categories)
        chip.performClick()
        assertFalse(chip.isSelected)
        assertEquals(emptyList<Int>(), fragment.filters.categories)
    }

    @Test
    fun `a subcategory with one price filters on that price`() {
        // The third category's first subcategory has its items at a single price.
        home.listOf<HomeFragment>(R.id.categoryList).getChildAt(2).performClick()
        home.listOf<SubcategoryFragment>(R.id.categoryList).getChildAt(0).performClick()
        home.listOf<ItemsFragment>(R.id.itemsList)
        val items = home.shown()!!.requireView()
        waitUntil("the filter button") { items.findViewById<View>(R.id.filterButton).visibility == View.VISIBLE }
        items.click(R.id.filterButton)
        val filter = home.showing<ItemFilterFragment>()
        // With one price the range bar is hidden, and submitting still sets minimum and maximum
        // both to 6.5.
        assertEquals(View.GONE, filter.requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).visibility)
        filter.requireView().click(R.id.submitFilter)
        assertEquals(6.5f to 6.5f, filter.filters.minPrice to filter.filters.maxPrice)
        assertEquals(listOf("حليب طازج"), home.listOf<ItemsFragment>(R.id.itemsList).texts(R.id.itemName))
    }

    @Test
    fun `items paused and resumed before they load can be left`() {
        home.listOf<HomeFragment>(R.id.categoryList).getChildAt(0).performClick()
        val subcategories = home.listOf<SubcategoryFragment>(R.id.categoryList)
        home.leaveDuring {
            subcategories.getChildAt(0).performClick()
            // Running the pending transaction adds the items fragment, so setMaxLifecycle can
            // pause it at STARTED and bring it back to RESUMED before its data comes in.
            home.supportFragmentManager.executePendingTransactions()
            for (state in listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED)) {
                // commitNow applies each cap at once, in order.
                home.supportFragmentManager.beginTransaction().setMaxLifecycle(home.shown()!!, state).commitNow()
            }
        }
    }

    @Test
    fun `the browsing screens come back after a rotation`() {
        // The controller is kept so recreate can rebuild the activity as on rotation, each time
        // returning a new instance that replaces home.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        openHome(controller).findViewById<View>(R.id.categoriesMore).performClick()
        controller.get().listOf<CategoriesFragment>(R.id.categoryList)
        home = controller.recreate().get()
        home.listOf<CategoriesFragment>(R.id.categoryList).getChildAt(0).performClick()
        home.listOf<SubcategoryFragment>(R.id.categoryList)
        home = controller.recreate().get()
        home.listOf<SubcategoryFragment>(R.id.categoryList).getChildAt(0).performClick()
        home.listOf<ItemsFragment>(R.id.itemsList)
        home = controller.recreate().get()
        // After three recreations the items screen still lists the subcategory's two items under
        // its title.
        assertEquals(listOf("قهوة عربية", "شاي أخضر"), home.listOf<ItemsFragment>(R.id.itemsList).texts(R.id.itemName))
        assertEquals("قهوة وشاي", home.title())

        val items = home.shown()!!.requireView()
        waitUntil("the filter button") { items.findViewById<View>(R.id.filterButton).visibility == View.VISIBLE }
        items.click(R.id.filterButton)
        home.listOf<ItemFilterFragment>(R.id.tagList).getChildAt(0).performClick()
        home = controller.recreate().get()
        val filter = home.listOf<ItemFilterFragment>(R.id.tagList)
        assertEquals(listOf("عضوي", "الأكثر مبيعاً", "جديد"), filter.texts(R.id.tagName))
        // Only the first tag, selected before the last recreate, is still selected.
        assertEquals(listOf(true, false, false), (0..2).map { filter.getChildAt(it).isSelected })
    }
}
