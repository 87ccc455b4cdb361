/*
 * Cart items paired with a language that defaults to UserSession.language, read when each instance
 * is built.
 */
package com.selvaza.sol.models.request

import com.selvaza.sol.session.UserSession

class CartValidationModel(
    val items: List<CartItem>,
    val language: String = UserSession.language
)
