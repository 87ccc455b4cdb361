/*
 * Wraps any payload type with an error code and message; data defaults to null.
 */
package com.selvaza.sol.models.response

import com.selvaza.sol.models.enums.ErrorCode

data class ResponseModel<T>(
    val errorCode: ErrorCode,
    val data: T? = null,
    val message: String = ""
)
