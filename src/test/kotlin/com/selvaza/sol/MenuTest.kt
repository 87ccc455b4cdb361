/*
 * Exercises Home's menu tab: the language switch, about us, sign-out, branch management and the
 * contact form, each reached by selecting the menu item in the bottom navigation bar. Persistence
 * is checked with restart, which re-runs UserSession.init on the application so that the session
 * is read back from storage, as on a fresh launch. The branch tests register a new account first,
 * so their changes leave the shared login untouched. Map locations come back through pickOnMap as
 * the result of a started MapsActivity.
 */
package com.selvaza.sol

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.LoginActivity
import com.selvaza.sol.activities.MapsActivity
import com.selvaza.sol.fragments.AboutUsFragment
import com.selvaza.sol.fragments.AddressFragment
import com.selvaza.sol.fragments.AddressesFragment
import com.selvaza.sol.fragments.ContactUsFragment
import com.selvaza.sol.fragments.MenuFragment
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.getErrorString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J15, J17 and J18: the menu, the branches (addresses) and contact us; the session across restarts. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Before
    fun setUp() = startApp()

    /**
     * Selecting the tab is enough to switch screens; showing waits until the menu fragment has a
     * view before returning it with the activity.
     */
    private fun openMenu(home: HomeActivity = openHome()): Pair<HomeActivity, View> {
        home.findViewById<BottomNavigationView>(R.id.navigationBar).selectedItemId = R.id.navigation_menu
        return home to home.showing<MenuFragment>().requireView()
    }

    /** What a restart reads back from the stored session. */
    private fun restart() = UserSession.init(RuntimeEnvironment.getApplication())

    @Test
    fun `the language changes to English and back, is kept across restarts, and the terms open in it`() {
        var (home, menu) = openMenu()
        menu.click(R.id.termsCard)
        // The session starts in Arabic, so the terms open as an outside activity whose data
        // carries that language and the terms path.
        assertEquals("https://shop.example/Home/ChangeLanguage?language=Arabic&returnUrl=%2FHome%2FTerms",
            shadowOf(home).nextStartedActivity.dataString)

        menu.click(R.id.changeLanguageCard)
        // Changing the language finishes Home and starts a new one, so the screens are built again
        // in the new language.
        assertTrue(home.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Reading the stored session back proves the choice was saved, not only held in memory.
        restart()
        assertEquals("English", UserSession.language)
        assertFalse(UserSession.isRTL)

        // The new Home shows English titles; a second tap on the card switches back to Arabic.
        openMenu().let { (again, english) ->
            assertEquals("Menu", again.title())
            english.click(R.id.changeLanguageCard)
        }
        restart()
        assertEquals("Arabic", UserSession.language)
        assertTrue(UserSession.isRTL)
    }

    @Test
    fun `about us opens from the menu`() {
        val (home, menu) = openMenu()
        menu.click(R.id.aboutUsCard)
        home.showing<AboutUsFragment>()
        assertEquals(home.getString(R.string.title_about_us), home.title())
    }

    @Test
    fun `the session is kept across restarts until sign-out clears it with the cart`() {
        // A guest sees no sign-out card.
        assertEquals(View.GONE, openMenu().second.findViewById<View>(R.id.signOutCard).visibility)

        logIn()
        // Kept to compare with the token read back after the restart.
        val token = UserSession.accessToken
        restart()
        assertTrue(UserSession.isLoggedIn)
        assertEquals(token, UserSession.accessToken)

        // A cart line gives sign-out something to clear.
        fillCart(1011 to 1)
        val (home, menu) = openMenu()
        menu.click(R.id.signOutCard)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertFalse(UserSession.isLoggedIn)
        // The cart is cleared in the background, so the test waits for the row count to reach 0.
        waitUntil("the cart cleared") { runBlocking { cartDAO().count() } == 0 }
        restart()
        assertFalse(UserSession.isLoggedIn)
        // After sign-out, the stored token reads back as an empty string rather than the logged-in
        // one.
        assertEquals("", home.getSharedPreferences("SolClientData", Context.MODE_PRIVATE).getString("AccessToken", null))
    }

    @Test
    fun `branches are listed, added and edited with a map location, and one is made the default`() {
        // A fresh account starts with only the branch its registration named, so the list is
        // predictable.
        logIn(newAccount())
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        var (home, menu) = openMenu(openHome(controller))
        menu.click(R.id.branchesCard)
        assertEquals(listOf("Shop"), home.listOf<AddressesFragment>(R.id.addressList).texts(R.id.addressName))

        home.shown()!!.requireView().click(R.id.addAddress)
        val form = home.showing<AddressFragment>().requireView()
        form.type(R.id.addressNameInput, "Warehouse")
        form.type(R.id.addressDetailsInput, "Industrial area")
        form.click(R.id.saveButton)
        // Saving with no location picked is refused, and the refusal arrives as a toast.
        waitUntil("the server's refusal") { toast() == home.getString(R.string.LocationRequired) }

        // A map opened on its own, with no point tapped, refuses to save: it shows an error toast
        // and stays open.
        val unpicked = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        unpicked.findViewById<View>(R.id.saveLocationButton).performClick()
        assertEquals(home.getString(R.string.error_select_location), toast())
        assertFalse(unpicked.isFinishing)
        // The map field starts MapsActivity for a result; pickOnMap taps the map's middle, saves,
        // and hands the result back to Home.
        form.click(R.id.mapField)
        pickOnMap(home)
        form.click(R.id.saveButton)
        val list = home.listOf<AddressesFragment>(R.id.addressList)
        waitUntil("the new branch") { list.texts(R.id.addressName) == listOf("Shop", "Warehouse") }

        // Marking the second branch as the default relabels its button once the list refreshes.
        list.getChildAt(1).click(R.id.setDefault)
        waitUntil("the new default") {
            home.listOf<AddressesFragment>(R.id.addressList).texts(R.id.setDefault)[1] == home.getString(R.string.default_address)
        }
        // A row that showed the default, bound again to another branch, offers to make it the default.
        val rows = home.listOf<AddressesFragment>(R.id.addressList)
        val row = rows.adapter!!.run { createViewHolder(rows, 0).also { bindViewHolder(it, 1); bindViewHolder(it, 0) } }
        assertEquals(home.getString(R.string.set_as_default), row.itemView.findViewById<TextView>(R.id.setDefault).text)

        // Tapping a row opens the same form, filled with that branch.
        home.listOf<AddressesFragment>(R.id.addressList).getChildAt(1).performClick()
        val edit = home.showing<AddressFragment>().requireView()
        waitUntil("the branch's name") { edit.findViewById<EditText>(R.id.addressNameInput).text.toString() == "Warehouse" }
        edit.type(R.id.addressNameInput, "Main warehouse")
        edit.click(R.id.mapField)
        // The map opens at the stored place: where the tap was, the middle of the first camera view.
        val stored = shadowOf(home).peekNextStartedActivityForResult().intent
        assertEquals(25.746982, stored.getDoubleExtra("latitude", 0.0), 0.05)
        assertEquals(45.576807, stored.getDoubleExtra("longitude", 0.0), 0.05)
        pickOnMap(home)
        // Pausing and resuming must keep the typed name rather than load the branch over it.
        controller.pause().resume()
        assertEquals("Main warehouse", edit.findViewById<EditText>(R.id.addressNameInput).text.toString())
        // Still the same branch after a rotation: saving updates it.
        home = controller.recreate().get()
        // The form is looked up again in the recreated activity, because the old view belongs to
        // the destroyed one.
        home.showing<AddressFragment>().requireView().click(R.id.saveButton)
        waitUntil("the edited branch") {
            home.listOf<AddressesFragment>(R.id.addressList).texts(R.id.addressName) == listOf("Shop", "Main warehouse")
        }
    }

    @Test
    fun `leaving a branch's form before its answer`() {
        // Saves an existing branch and leaves before the server answers; leaveDuring fails on any
        // background crash.
        logIn(newAccount())
        val (home, menu) = openMenu()
        menu.click(R.id.branchesCard)
        home.listOf<AddressesFragment>(R.id.addressList).getChildAt(0).performClick()
        val form = home.showing<AddressFragment>().requireView()
        waitUntil("the branch's name") { form.findViewById<EditText>(R.id.addressNameInput).text.toString() == "Shop" }
        home.leaveDuring { form.click(R.id.saveButton) }
    }

    @Test
    fun `contact us sends the form and confirms, asking a member for no name or email`() {
        var (home, menu) = openMenu()
        menu.click(R.id.contactUsCard)
        var form = home.showing<ContactUsFragment>().requireView()
        form.type(R.id.nameInput, "Visitor")
        form.type(R.id.emailInput, "visitor@example.com")
        form.type(R.id.titleInput, "Opening hours")
        form.type(R.id.messageInput, "When do you deliver on Fridays?")
        // Not sent: the failure shows and the form stays.
        offline {
            form.click(R.id.sendButton)
            waitUntil("the failure") { toast() == home.getErrorString(ErrorCode.NoInternetConnection) }
        }
        // After the failure, the contact form is still the shown screen.
        assertTrue(home.shown() is ContactUsFragment)
        // Sent online, the same fields go through, and a popup confirms.
        form.click(R.id.sendButton)
        waitUntil("the confirmation") {
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView?.findViewById<TextView>(R.id.message)?.text ==
                home.getString(R.string.successful_operation)
        }
        // After the confirmation, the app returns to the menu.
        home.showing<MenuFragment>()

        logIn()
        openMenu().let { (member, memberMenu) -> home = member; memberMenu.click(R.id.contactUsCard) }
        form = home.showing<ContactUsFragment>().requireView()
        // A logged-in member's form hides the name and email fields.
        assertEquals(View.GONE, form.findViewById<View>(R.id.nameInput).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.emailInput).visibility)
    }
}
