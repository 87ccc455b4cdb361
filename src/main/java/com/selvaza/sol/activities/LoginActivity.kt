package com.selvaza.sol.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.selvaza.sol.R
import com.selvaza.sol.fragments.LoginFragment

class LoginActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_empty)

        // LoginFragment finishes this activity once logged in. Register and Forgot password open
        // in the same container.
        val fragTransaction = supportFragmentManager.beginTransaction()
        fragTransaction.add(R.id.fragment, LoginFragment())
        fragTransaction.commit()
    }
}
