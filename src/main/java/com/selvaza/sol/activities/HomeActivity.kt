/*
 * Hosts the app's main screens behind a bottom navigation bar and a navigation host fragment that
 * is found by its tag. onCreate ties the action bar and the bar to the nav controller, then
 * setNavigationMenuItems sets its own item listener, which swaps fragments into R.id.fragment
 * through viewFragment. Menu and orders go on the back stack under the name "Other", while home
 * does not. A back-stack listener added by viewFragment checks the home item again once the user
 * backs out. An orderID extra opens that order on top of the home screen.
 */
package com.selvaza.sol.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvaza.sol.R
import com.selvaza.sol.fragments.HomeFragment
import com.selvaza.sol.fragments.MenuFragment
import com.selvaza.sol.fragments.OrderFragment
import com.selvaza.sol.fragments.OrdersFragment
import com.selvaza.sol.utilities.updateCartBadge

class HomeActivity : AppCompatActivity()
{
    // Bottom navigation bar
    var navigation: BottomNavigationView? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Get bottom nav view
        navigation = findViewById(R.id.navigationBar)

        // Setup up action bar. Found by its tag, since a recreated activity may show another
        // screen in its place.
        val navHost = supportFragmentManager.findFragmentByTag("navHost") as NavHostFragment
        // One controller drives both the action bar (title and up arrow) and the bottom bar, so
        // they follow the same navigation graph.
        val navController = navHost.navController
        setupActionBarWithNavController(navController)
        navigation!!.setupWithNavController(navController)

        // Setup bottom nav bar
        setNavigationMenuItems()

        // Check for order id
        intent.extras?.getInt("orderID", 0)?.let {
            // A missing orderID reads as 0, so only positive IDs open an order. A recreated
            // activity already holds the order screen it opened.
            if(it > 0 && savedInstanceState == null) {

                // Replace puts the order screen in the fragment container, and the back-stack
                // entry lets back return to the screen underneath it.
                val fragTransaction = supportFragmentManager.beginTransaction()

                fragTransaction.replace(R.id.fragment, OrderFragment(it))
                fragTransaction.addToBackStack(null)
                fragTransaction.commit()
            }
        }
    }

    override fun onStart()
    {
        super.onStart()

        updateCartBadge()
    }

    override fun onSupportNavigateUp(): Boolean
    {
        // Up is handled as back, so it pops the fragment back stack, including an opened order.
        // Returning true marks the event as handled.
        onBackPressed()
        return true
    }

    // Function to replace fragment
    private fun viewFragment(fragment: Fragment, name: String)
    {
        val fragManager = supportFragmentManager
        val fragTransaction = fragManager.beginTransaction()

        fragTransaction.replace(R.id.fragment, fragment)

        // This is the back-stack size before the transaction commits, and the listener below
        // treats it as the level to watch for. Example: from an empty stack, tapping Menu commits
        // one "Other" entry, giving size 1. Pressing back drops the size to 0, and 0 <= 0, so the
        // listener runs.
        val count = fragManager.backStackEntryCount

        if(name == "Other") {
            fragTransaction.addToBackStack(name)
        }
        fragTransaction.commit()

        fragManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener
        {
            override fun onBackStackChanged()
            {
                // Once the stack is at or below its earlier size, any "Other" entries left are
                // popped. The listener then removes itself so it runs only once, and the first bar
                // item is checked again.
                if(fragManager.backStackEntryCount <= count) {
                    fragManager.popBackStack("Other", FragmentManager.POP_BACK_STACK_INCLUSIVE)

                    fragManager.removeOnBackStackChangedListener(this)
                    navigation!!.menu.getItem(0).isChecked = true
                }
            }
        })
    }

    // Navigation item selection listener
    private fun setNavigationMenuItems()
    {
        // Each known item returns true so the bar shows it as selected. Any other id returns false
        // and leaves the selection unchanged.
        navigation!!.setOnNavigationItemSelectedListener { item ->

            when (item.itemId) {

                R.id.navigation_home -> {
                    viewFragment(HomeFragment(), "Home")
                    true
                }
                R.id.navigation_menu -> {
                    viewFragment(MenuFragment(), "Other")
                    true
                }
                R.id.navigation_orders -> {
                    viewFragment(OrdersFragment(), "Other")
                    true
                }

                else -> false
            }
        }
    }
}
