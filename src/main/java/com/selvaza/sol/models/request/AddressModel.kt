/*
 * Mutable address in which every field defaults to zero or empty, so it can be built with no
 * arguments.
 */
package com.selvaza.sol.models.request

data class AddressModel(
    var ID: Int = 0,
    var Name: String = "",
    var Details: String = "",
    var Longitude: Double = 0.0,
    var Latitude: Double = 0.0
)
