/*
 * Holds a subcategory's items, nullable tags and category IDs, the query, min and max price, and
 * name.
 */
package com.selvaza.sol.models.response

import java.util.ArrayList

data class SubcategoryItemsModel(
    val items: ArrayList<Item>,
    val tags: ArrayList<Category>?,
    val query: String,
    val maxPrice: Float,
    val minPrice: Float,
    val categoryIDs: ArrayList<Int>?,
    val name: String
)
