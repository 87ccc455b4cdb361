/*
 * Adds the session's access token as an Authorization header to each outgoing request while
 * UserSession reports a login; otherwise the request passes through unchanged.
 */
package com.selvaza.sol.network

import com.selvaza.sol.session.UserSession
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val updatedRequest = if (UserSession.isLoggedIn)
            chain.request().newBuilder().addHeader("Authorization", UserSession.accessToken).build()
        else
            chain.request()

        return chain.proceed(updatedRequest)
    }
}
