/*
 * Binds each Category to a card_category card and wires a tap that swaps a SubcategoryFragment
 * into the host's fragment container. Each card gets a name, a background colour and an image
 * fetched with Coil. The image URL is built from a string resource with the category id and its
 * updatedAt value, so a category whose updatedAt changes gets a different URL. The card's progress
 * bar stays in place until that image load succeeds, and only then is the image view shown.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.LoadRequestBuilder

import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.fragments.SubcategoryFragment
import com.selvaza.sol.models.response.Category

/**
 * Category cards of Home's category row and of the all-categories grid. A tap opens the category's
 * subcategories.
 */
class CategoryAdapter(
    private val categories: ArrayList<Category>,
    private val context: Context
): RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(context).inflate(R.layout.card_category, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return this.categories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(this.categories[position])
    }

    /**
     * The holder is inner so that bindItem can reach the adapter's context for the HomeActivity
     * cast and for resources.
     */
    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        fun bindItem(category: Category) {
            // The adapter's context must be a HomeActivity, or the cast throws on tap.
            itemView.setOnClickListener {
                (context as HomeActivity).supportFragmentManager.beginTransaction().apply {
                    // The id and name go to the new fragment. The name becomes its title.
                    replace(R.id.fragment, SubcategoryFragment(category.id, category.name))
                    // Adding to the back stack makes Back return to the categories.
                    addToBackStack(null)
                    commit()
                }
            }
            itemView.findViewById<TextView>(R.id.categoryName).text = category.name
            // The colour is "#RRGGBB" text; parseColor throws on anything else.
            (itemView as CardView).setCardBackgroundColor(Color.parseColor(category.backgroundColor))

            val categoryImgTarget: ImageView = itemView.findViewById(R.id.categoryImage)
            val loader = itemView.findViewById<ProgressBar>(R.id.loader)
            // The id is passed as text and updatedAt as the second format argument. For example,
            // id 7 fills the first placeholder with "7".
            val categoryImgUrl = context.resources.getString(R.string.category_image, category.id.toString(), category.updatedAt)

            val imageLoader: ImageLoader = Coil.loader()
            val request = LoadRequestBuilder(categoryImgTarget.context, imageLoader.defaults)
                .data(categoryImgUrl)
            // Only success changes the views. On error or while loading, the progress bar stays
            // visible and the image view keeps the visibility it had.
            request.target(
                onSuccess = {
                    loader.visibility = View.GONE
                    categoryImgTarget.setImageDrawable(it)
                    categoryImgTarget.visibility = View.VISIBLE
                },
                onError = {},
                onStart = {}
            )
            // Each bind starts its own request through the shared Coil loader.
            imageLoader.load(request.build())
        }
    }
}
