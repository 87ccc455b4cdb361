/*
 * Immutable pair holding the old and new password strings, with data-class equality.
 */
package com.selvaza.sol.models.request

data class ChangePasswordModel(val oldPassword: String, val newPassword: String)
