/*
 * Retrofit interface for the home/ endpoints covering login, registration, profile and password
 * changes, contact messages and banners. Login and registration both decode into LoginResponse,
 * while most write calls return ResponseModel<Unit>, so callers learn the outcome only from the
 * wrapper.
 */
package com.selvaza.sol.network.services

import com.selvaza.sol.models.request.ChangePasswordModel
import com.selvaza.sol.models.request.ContactUsModel
import com.selvaza.sol.models.request.LoginModel
import com.selvaza.sol.models.request.RegistrationModel
import com.selvaza.sol.models.request.UpdateUserModel
import com.selvaza.sol.models.response.Banner
import com.selvaza.sol.models.response.LoginResponse
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.session.UserSession
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface HomeService {
    @POST("home/login")
    suspend fun login(@Body model: LoginModel): ResponseModel<LoginResponse>

    @POST("home/registration")
    suspend fun register(@Body model: RegistrationModel): ResponseModel<LoginResponse>

    @POST("home/update")
    suspend fun updateUser(@Body updateUserModel: UpdateUserModel): ResponseModel<Unit>

    @POST("home/changePassword")
    suspend fun changePassword(@Body model: ChangePasswordModel): ResponseModel<Unit>

    /**
     * A POST with no body; the email is placed in the query string instead.
     */
    @POST("home/forgotPassword")
    suspend fun forgotPassword(@Query("email") email: String): ResponseModel<Unit>

    @POST("home/contactUs")
    suspend fun contactUs(@Body model: ContactUsModel): ResponseModel<Unit>

    /**
     * The profile is decoded into UpdateUserModel, the same type updateUser sends, so a fetched
     * profile has the shape needed to post it back.
     */
    @GET("home/profile")
    suspend fun profileInformation(): ResponseModel<UpdateUserModel>

    /**
     * The default argument is evaluated on each call, so a language change in UserSession applies
     * to the next request without rebuilding the service.
     */
    @GET("home/banners")
    suspend fun banners(@Query("language") language: String = UserSession.language): ResponseModel<ArrayList<Banner>>
}
