/*
 * Holds a category's id, name, update time and background color as a string.
 */
package com.selvaza.sol.models.response

import java.io.Serializable

data class Category(
    val id: Int,
    val name: String,
    val updatedAt: String,
    val backgroundColor: String
) : Serializable
