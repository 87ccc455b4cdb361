/*
 * Holds a named address with optional details, a default flag and coordinates.
 */
package com.selvaza.sol.models.response

import java.io.Serializable

data class Address(
    val id: Int,
    val name: String,
    val details: String?,
    val isDefault: Boolean,
    val longitude: Double,
    val latitude: Double
) : Serializable
