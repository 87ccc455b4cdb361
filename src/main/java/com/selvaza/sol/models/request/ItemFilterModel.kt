/*
 * Serializable item search filter whose language is copied from UserSession when an instance is
 * built; categories defaults to null, not an empty list.
 */
package com.selvaza.sol.models.request

import com.selvaza.sol.session.UserSession
import java.io.Serializable

data class ItemFilterModel(
    var id: Int = 0,
    var query: String = "",
    var minPrice: Float = 0f,
    var maxPrice: Float = 0f,
    var categories: ArrayList<Int>? = null,
    var orderBy: String = "",
    val language: String = UserSession.language
) : Serializable
