package com.selvaza.sol.models.response

/**
 * The access token that login and registration answer, without the "Bearer " prefix.
 */
data class LoginResponse(val token: String)
