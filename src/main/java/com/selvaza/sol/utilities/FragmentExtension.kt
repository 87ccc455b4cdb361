package com.selvaza.sol.utilities

import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.selvaza.sol.R
import com.selvaza.sol.activities.LoginActivity

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Detach then attach rebuilds the fragment's view. commitNow runs each step synchronously, so the
 * attach always follows a finished detach.
 */
fun Fragment.reload(){
    this.parentFragmentManager.beginTransaction().detach(this).commitNow()
    this.parentFragmentManager.beginTransaction().attach(this).commitNow()
}

fun Fragment.redirectToLogin(){
    this.activity?.startActivity(
        Intent(this.activity, LoginActivity::class.java)
    )
}

fun Fragment.startFragment(fragment: Fragment) {
    val fragmentManager = parentFragmentManager

    val fragmentTransaction = fragmentManager.beginTransaction()

    fragmentTransaction.replace(R.id.fragment, fragment)
    // Back navigation returns to whatever fragment was replaced.
    fragmentTransaction.addToBackStack(null)
    fragmentTransaction.commit()
}

/**
 * A fragment property kept in the fragment's arguments under its own name, so a fragment that the
 * system creates again (after a rotation or a process restore) gets back the values it was given.
 * Values must go in a Bundle: numbers, strings and Serializable models.
 */
fun <T> argument() = object : ReadWriteProperty<Fragment, T> {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Fragment, property: KProperty<*>) = thisRef.arguments?.get(property.name) as T

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        (thisRef.arguments ?: Bundle().also { thisRef.arguments = it }).putAll(bundleOf(property.name to value))
    }
}
