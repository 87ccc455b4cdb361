/*
 * Carries registration form input as mutable fields, each defaulting to an empty string or zero.
 */
package com.selvaza.sol.models.request

/**
 * Because every parameter has a default, a no-argument constructor is also generated.
 */
data class RegistrationModel(
    var email: String = "",
    var name: String = "",
    var businessName: String = "",
    var phoneNumber: String = "",
    var password: String = "",
    var confirmPassword: String = "",
    var addressName: String = "",
    var addressDetails: String = "",
    var longitude: Double = 0.0,
    var latitude: Double = 0.0,
    var customerType: Int = 0,
)
