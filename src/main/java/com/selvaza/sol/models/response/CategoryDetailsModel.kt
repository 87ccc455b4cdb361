/*
 * Pairs a category name with its subcategories, which reuse the Category type.
 */
package com.selvaza.sol.models.response

data class CategoryDetailsModel(
    val name: String,
    val subcategories: ArrayList<Category>
)
