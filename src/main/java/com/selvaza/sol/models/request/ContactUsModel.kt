/*
 * Immutable contact message whose name, email, subject and body are all required.
 */
package com.selvaza.sol.models.request

data class ContactUsModel(
    val name: String,
    val email: String,
    val messageSubject: String,
    val messageBody: String
)
