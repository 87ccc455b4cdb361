/*
 * Checks the no-connection popup that Home shows when the shop's host does not resolve. The
 * connection is cut by rewriting the JDK hosts file named by the jdk.net.hosts.file property so
 * that it lists only localhost. The saved contents are written back in finally, so later tests
 * reach the server again.
 */
package com.selvaza.sol

import android.view.View
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.fragments.HomeFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J19: offline, the no-connection popup shows; its button reloads the screen once the host resolves. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @Test
    fun `the no-connection popup stays while offline and reloads the screen once the host resolves`() {
        val hosts = File(System.getProperty("jdk.net.hosts.file"))
        val online = hosts.readText()
        try {
            hosts.writeText("127.0.0.1 localhost\n")
            startApp()
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            waitUntil("the popup") { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            // Nothing has loaded yet: the category list has no adapter.
            assertTrue(home.shown()!!.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.categoryList).adapter == null)

            popup.contentView.click(R.id.dismissButton)
            // Tapping the button while still offline retries and keeps the popup up.
            assertTrue(popup.isShowing)

            hosts.writeText(online)
            // With the host resolving, the same tap closes the popup and the categories load.
            popup.contentView.click(R.id.dismissButton)
            assertFalse(popup.isShowing)
            home.listOf<HomeFragment>(R.id.categoryList)
        } finally {
            hosts.writeText(online)
        }
    }
}
