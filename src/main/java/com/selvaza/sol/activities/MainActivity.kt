package com.selvaza.sol.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import coil.Coil
import coil.ImageLoaderBuilder
import coil.util.CoilUtils

import com.selvaza.sol.R
import com.selvaza.sol.session.UserSession

import okhttp3.OkHttpClient

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize user session
        UserSession.init(this)

        // Initialize image cache
        Coil.setDefaultImageLoader(
            ImageLoaderBuilder(applicationContext).okHttpClient {
                // Images load through an OkHttp client with Coil's default disk cache, so fetched
                // images persist across launches.
                OkHttpClient.Builder()
                    .cache(CoilUtils.createDefaultCache(applicationContext))
                    .build()
            }
            .build()
        )

        // Show splash screen
        Handler(Looper.getMainLooper()).postDelayed({

            // The splash layout stays visible for 1750 ms before Home opens, or on the first
            // launch the onboarding.
            val intent = Intent(this, if (UserSession.isFirstTime) OnboardingActivity::class.java else HomeActivity::class.java)
            startActivity(intent)

            // Finishing removes the splash from the task so Back from Home does not return to it.
            finish()
        }, 1750)
    }
}
