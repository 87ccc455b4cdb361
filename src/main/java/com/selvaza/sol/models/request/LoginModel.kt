package com.selvaza.sol.models.request

/**
 * The credentials sent to log in.
 */
data class LoginModel(val email: String, val password: String)
