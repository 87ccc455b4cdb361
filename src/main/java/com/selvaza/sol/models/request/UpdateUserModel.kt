/*
 * Holds user profile fields as a Java-serializable data class with no default values, so all seven
 * must be supplied.
 */
package com.selvaza.sol.models.request

import java.io.Serializable

data class UpdateUserModel(
    var email: String,
    var name: String,
    var businessName: String,
    var phoneNumber: String,
    var customerType: String,
    var storeCredit: Double,
    var customerTypeIndex: Int
) : Serializable
