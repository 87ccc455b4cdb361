/*
 * Lists subcategories as clickable cards, each with a name and an image loaded through Coil, sized
 * from the screen width. Binding a card sets its click handler, text, height and image request.
 * Tapping a card swaps the fragment container in the hosting HomeActivity for an ItemsFragment
 * filtered by that category's ID. The transaction goes onto the back stack, so Back returns to
 * this list.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.LoadRequestBuilder

import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.fragments.ItemsFragment
import com.selvaza.sol.models.request.ItemFilterModel
import com.selvaza.sol.models.response.Category

class SubcategoryAdapter(
    private val categories: ArrayList<Category>,
    private val context: Context
): RecyclerView.Adapter<SubcategoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(context).inflate(R.layout.card_subcategory, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return this.categories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(this.categories[position])
    }

    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        fun bindItem(category: Category) {
            // The context must be a HomeActivity; with any other host, the cast throws when the
            // card is tapped.
            itemView.setOnClickListener {
                (context as HomeActivity).supportFragmentManager.beginTransaction().apply {
                    replace(R.id.fragment, ItemsFragment(category.name, ItemFilterModel(category.id)))
                    addToBackStack(null)
                    commit()
                }
            }
            itemView.findViewById<TextView>(R.id.subcategoryName).text = category.name

            val subcatImgTarget: ImageView = itemView.findViewById(R.id.subcategoryImage)
            val loader = itemView.findViewById<ProgressBar>(R.id.loader)
            // The image URL resource is formatted with the category ID as text and the category's
            // updatedAt value.
            val subcatImgUrl = context.resources.getString(R.string.category_image, category.id.toString(), category.updatedAt)

            // Card height is the screen width divided by 3.5 and truncated; for example, a screen
            // 1080 px wide gives 308 px.
            itemView.layoutParams.height = (context.resources.displayMetrics.widthPixels / 3.5).toInt()

            val imageLoader: ImageLoader = Coil.loader()
            val request = LoadRequestBuilder(subcatImgTarget.context, imageLoader.defaults)
                .data(subcatImgUrl)
            request.target(subcatImgTarget)
            // Hide the loader and show the image once it has loaded
            request.target(
                onSuccess = {
                    loader.visibility = View.GONE
                    subcatImgTarget.setImageDrawable(it)
                    subcatImgTarget.visibility = View.VISIBLE
                },
                onError = {},
                onStart = {}
            )
            // Only a successful load changes the card, so the progress bar stays visible if the
            // load fails.
            imageLoader.load(request.build())
        }
    }
}
