// Stand-in for the CarouselView library (not served here): the members ItemFragment uses. It pages
// through one ImageView a page, each filled by the image listener.
package com.synnapps.carouselview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

fun interface ImageListener {
    fun setImageForPosition(position: Int, imageView: ImageView)
}

/**
 * Unlike the library's carousel, this stub shows no page indicator and never slides pages on its
 * own; it pages only when swiped.
 */
class CarouselView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val pager = ViewPager(context)
    private var imageListener: ImageListener? = null

    var pageCount = 0
        set(value) {
            field = value
            pager.adapter = Pages()
        }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageListener(listener: ImageListener) {
        imageListener = listener
    }

    private inner class Pages : PagerAdapter() {
        override fun getCount() = pageCount

        override fun isViewFromObject(view: View, page: Any) = view === page

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(context)
            imageListener?.setImageForPosition(position, imageView)
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) =
            container.removeView(page as View)
    }
}
