package com.selvaza.sol

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.jaygoo.widget.RangeSeekBar
import com.selvaza.sol.activities.HomeActivity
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
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        startApp()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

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
        return home.shown() as ItemFilterFragment
    }

    @Test
    fun `a search lists the items whose name holds the text, with their count`() {
        home.listOf<HomeFragment>(R.id.categoryList)
        val search = home.findViewById<EditText>(R.id.searchBar)
        search.setText("عصير")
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
        tags.getChildAt(0).performClick()

        // Drags the right thumb from the top of the range (35) down to 30.
        val range = filter.findViewById<RangeSeekBar>(R.id.rangeSeekBar)
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to range.width.toFloat(), MotionEvent.ACTION_MOVE to range.width * 0.5f,
                MotionEvent.ACTION_UP to range.width * 1.5f / 6.5f)) {
            range.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, range.height / 2f, 0))
        }
        assertEquals(home.getString(R.string.number_2dp, 30f), filter.findViewById<TextView>(R.id.maxPrice).text)
        filter.type(R.id.searchBar, "شاي")
        filter.click(R.id.submitFilter)

        assertEquals(listOf("شاي أخضر"), home.listOf<ItemsFragment>(R.id.itemsList).texts(R.id.itemName))
    }

    @Test
    fun `a second tap on a tag takes it out of the filter`() {
        val fragment = openFilter()
        val chip = fragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tagList).getChildAt(1)
        chip.performClick()
        assertTrue(chip.isSelected)
        assertEquals(listOf(2), fragment.filters.categories)
        chip.performClick()
        assertFalse(chip.isSelected)
        assertEquals(emptyList<Int>(), fragment.filters.categories)
    }
}
