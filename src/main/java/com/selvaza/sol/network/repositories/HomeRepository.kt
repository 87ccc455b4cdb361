/*
 * Forwards account operations (login, registration, profile update and fetch, password change and
 * reset, contact messages) and banner loading to HomeService, without caching or reshaping
 * results.
 */
package com.selvaza.sol.network.repositories

import com.selvaza.sol.models.request.ChangePasswordModel
import com.selvaza.sol.models.request.ContactUsModel
import com.selvaza.sol.models.request.LoginModel
import com.selvaza.sol.models.request.RegistrationModel
import com.selvaza.sol.models.request.UpdateUserModel
import com.selvaza.sol.network.RetrofitSingleton
import com.selvaza.sol.network.services.HomeService

class HomeRepository {
    private var client: HomeService = RetrofitSingleton.getInstance().create(HomeService::class.java)

    suspend fun login(model: LoginModel) = client.login(model)

    suspend fun register(model: RegistrationModel) = client.register(model)

    suspend fun updateUser(model: UpdateUserModel) = client.updateUser(model)

    suspend fun changePassword(model: ChangePasswordModel) = client.changePassword(model)

    /**
     * The email is sent as a query parameter of a POST rather than in a body, as
     * HomeService.forgotPassword declares.
     */
    suspend fun forgotPassword(email: String) = client.forgotPassword(email)

    suspend fun contactUs(model: ContactUsModel) = client.contactUs(model)

    suspend fun profileInformation() = client.profileInformation()

    /**
     * No language is passed, so HomeService fills in UserSession.language as read at the moment of
     * the call.
     */
    suspend fun banners() = client.banners()
}
