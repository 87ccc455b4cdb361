/*
 * Configures a shared custom action bar on any AppCompatActivity: it sets the title, shows or
 * hides the back and cart buttons by direction and flags, and fills a cart count badge.
 * setActionBar inflates the action_bar layout first, which makes the pageTitle, backButton,
 * cartButton and cartCount views reachable through findViewById. updateCartBadge counts cart rows
 * from Room on the IO dispatcher and then switches to Main to touch the views.
 */
package com.selvaza.sol.utilities

import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.selvaza.sol.R
import com.selvaza.sol.activities.CartActivity
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.session.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun AppCompatActivity.setActionBar(title: String, showBackButton: Boolean, showCartButton: Boolean = false) {
    this.supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
    this.supportActionBar?.setDisplayShowCustomEnabled(true)
    // The custom view must be set before the lookups below, or findViewById finds none of these
    // ids.
    this.supportActionBar?.setCustomView(R.layout.action_bar)
    this.supportActionBar?.elevation = 0.0f
    this.supportActionBar?.setBackgroundDrawable(
        ResourcesCompat.getDrawable(
            this.resources,
            R.color.white,
            null
        )
    )

    findViewById<TextView>(R.id.pageTitle).text = title
    if (showBackButton) {
        if (!UserSession.isRTL)
            // The back icon is mirrored only in left-to-right mode, so it faces the opposite way
            // from Arabic.
            findViewById<ImageButton>(R.id.backButton).rotationY = 180f
        findViewById<ImageButton>(R.id.backButton).isVisible = true
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }
    } else
        findViewById<ImageButton>(R.id.backButton).isInvisible = true

    if (showCartButton) {
        findViewById<ImageButton>(R.id.cartButton).isVisible = true
        findViewById<ImageButton>(R.id.cartButton).setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }

        // The badge is filled later, after the count query returns.
        updateCartBadge()
    } else {
        findViewById<TextView>(R.id.cartCount).isGone = true
        findViewById<ImageButton>(R.id.cartButton).isInvisible = true
    }
}

fun AppCompatActivity.updateCartBadge() {
    CoroutineScope(IO).launch {
        val items = RoomSingleton.getCartItemDAO(applicationContext).count()

        withContext(Main) {
            // The badge shows only when the cart button is visible; for example, 3 rows display
            // "3", and 0 rows hide it.
            if (items > 0 && findViewById<ImageButton>(R.id.cartButton).isVisible) {
                findViewById<TextView>(R.id.cartCount).text = items.toString()
                findViewById<TextView>(R.id.cartCount).isVisible = true
            } else
                findViewById<TextView>(R.id.cartCount).isInvisible = true
        }
    }
}
