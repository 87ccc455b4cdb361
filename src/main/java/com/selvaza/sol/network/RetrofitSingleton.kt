/*
 * Builds one shared Retrofit instance the first time it is asked for and returns that same object
 * on every later call. The four repositories shown create their services from it, so all of their
 * calls share one OkHttp client with the auth header, 30-second timeouts and body logging.
 */
package com.selvaza.sol.network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class RetrofitSingleton {
    companion object {
        private var retrofit: Retrofit? = null

        fun getInstance(): Retrofit {
            if (retrofit == null) {
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.BODY
                // Keep the access token out of the logged requests
                interceptor.redactHeader("Authorization")

                val client = OkHttpClient.Builder().apply {
                    // Added as an application interceptor, this runs before the network-level
                    // logger added below, so the logged request already carries the Authorization
                    // header, which is redacted above.
                    addInterceptor(HeaderInterceptor())
                    connectTimeout(30, TimeUnit.SECONDS)
                    writeTimeout(30, TimeUnit.SECONDS)
                    readTimeout(30, TimeUnit.SECONDS)
                    addNetworkInterceptor(interceptor)
                }.build()

                // Lenient parsing lets Gson accept slightly malformed JSON bodies instead of
                // failing on them.
                val gson = GsonBuilder().setLenient().create()

                retrofit = Retrofit.Builder()
                    .baseUrl("https://shop.example/api/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build()
            }

            // The assertion holds because the branch above assigns the field whenever it was null.
            return retrofit!!
        }
    }
}
