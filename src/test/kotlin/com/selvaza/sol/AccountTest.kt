/*
 * Robolectric tests that drive the login, registration, forgot-password and account screens
 * through their views. Each form's validation messages are checked in the order the form tests its
 * fields, then the success path is checked against the server's answers. Helpers such as type,
 * click, waitUntil, toast and showing do the typing, clicking, polling and fragment lookup.
 * refuses pairs a click with the toast expected back, and popupMessage reads the showing popup's
 * text. Successful flows end on observable state: the activity finishing, UserSession, shared
 * preferences, or a profile reloaded from the server.
 */
package com.selvaza.sol

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.LoginActivity
import com.selvaza.sol.fragments.ChangePasswordFragment
import com.selvaza.sol.fragments.ForgotPasswordFragment
import com.selvaza.sol.fragments.LoginFragment
import com.selvaza.sol.fragments.MenuFragment
import com.selvaza.sol.fragments.MyAccountFragment
import com.selvaza.sol.fragments.RegisterAccountFragment
import com.selvaza.sol.fragments.UpdateAccountFragment
import com.selvaza.sol.session.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J12–J14 and J16: login, registration, forgot password and the account, with their validation. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Runs before each test, so every test begins from whatever state startApp sets up.
     */
    @Before
    fun setUp() = startApp()

    /**
     * Strings come from the application, so expected messages use the same resources the screens
     * show.
     */
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Clicks and checks the toast that answers. */
    private fun View.refuses(button: Int, message: String) {
        // The test waits instead of asserting at once, because some answers, such as the wrong
        // password, come back after a server round trip.
        click(button)
        waitUntil("\"$message\"") { toast() == message }
    }

    /**
     * Only a popup still showing counts. With none, or a dismissed one, the result is null and
     * waitUntil keeps polling.
     */
    private fun popupMessage() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }
        ?.contentView?.findViewById<TextView>(R.id.message)?.text?.toString()

    /**
     * The default builds a fresh HomeActivity. Passing a controller lets a test keep it and
     * recreate the activity later.
     */
    private fun openAccount(controller: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()): HomeActivity {
        val home = openHome(controller)
        home.findViewById<BottomNavigationView>(R.id.navigationBar).selectedItemId = R.id.navigation_menu
        home.showing<MenuFragment>().requireView().click(R.id.accountCard)
        return home
    }

    @Test
    fun `login checks the email, then the password, and stores the session it gets`() {
        // Each refusal only moves on once the field before it is fixed. This proves the order:
        // email present, email format, password present, then the server's InvalidPassword.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val form = login.showing<LoginFragment>().requireView()
        form.refuses(R.id.loginButton, string(R.string.error_email_required))
        form.type(R.id.emailInput, "customer")
        form.refuses(R.id.loginButton, string(R.string.error_invalid_email))
        form.type(R.id.emailInput, "customer@shop.example")
        form.refuses(R.id.loginButton, string(R.string.error_password_required))
        form.type(R.id.passwordInput, "wrong")
        form.refuses(R.id.loginButton, string(R.string.InvalidPassword))

        // After the toggle, the input type is plain text with no password variation.
        form.click(R.id.showPassword)
        assertEquals(InputType.TYPE_CLASS_TEXT, form.findViewById<EditText>(R.id.passwordInput).inputType)
        form.type(R.id.passwordInput, "secret123")
        form.click(R.id.loginButton)
        waitUntil("the login") { login.isFinishing }
        assertTrue(UserSession.isLoggedIn)
        // The stored value carries the "Bearer " prefix that LoginResponse's token lacks and must
        // equal the session's token.
        val stored = login.getSharedPreferences("SolClientData", Context.MODE_PRIVATE).getString("AccessToken", "")!!
        assertTrue(stored.startsWith("Bearer ") && stored == UserSession.accessToken)
    }

    @Test
    fun `registration checks its fields in order, then creates the account with its map location`() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.showing<LoginFragment>().requireView().click(R.id.registerLink)
        val form = login.showing<RegisterAccountFragment>().requireView()
        // nanoTime makes the email differ on every run, so registration never meets an existing
        // account.
        val email = "new${System.nanoTime()}@shop.example"
        form.refuses(R.id.registerButton, string(R.string.error_email_required))
        form.type(R.id.emailInput, "new")
        form.refuses(R.id.registerButton, string(R.string.error_invalid_email))
        form.type(R.id.emailInput, email)
        form.refuses(R.id.registerButton, string(R.string.error_representative_name))
        form.type(R.id.representativeNameInput, "Omar")
        form.refuses(R.id.registerButton, string(R.string.error_business_name))
        form.type(R.id.businessNameInput, "Omar's Bakery")
        form.refuses(R.id.registerButton, string(R.string.error_password_required))
        form.type(R.id.passwordInput, "bread123")
        // All text checks pass here, but the press is still refused until a location is picked on
        // the map.
        form.refuses(R.id.registerButton, string(R.string.error_select_location))

        // Position 1 is the first real type, since entry 0 is the prompt. The profile is later
        // expected to show business_types[1].
        form.findViewById<Spinner>(R.id.businessTypeSpinner).setSelection(1)
        form.type(R.id.confirmPasswordInput, "bread123")
        form.type(R.id.addressNameInput, "Bakery")
        form.click(R.id.mapField)
        // Answers the MapsActivity that the map field started, so onActivityResult sets the
        // coordinates.
        pickOnMap(login)
        form.click(R.id.registerButton)
        waitUntil("the new account") { login.isFinishing }
        assertTrue(UserSession.isLoggedIn)

        // A new HomeActivity is opened after the login activity finished, and it reads the new
        // account back from the server.
        val home = openAccount()
        val profile = home.showing<MyAccountFragment>().requireView()
        waitUntil("the profile") { profile.findViewById<TextView>(R.id.email).text == email }
        assertEquals(login.resources.getStringArray(R.array.business_types)[1], profile.findViewById<TextView>(R.id.businessType).text)
    }

    @Test
    fun `forgot password needs an email the shop knows, then confirms and goes back`() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.showing<LoginFragment>().requireView().click(R.id.forgotPasswordLink)
        val form = login.showing<ForgotPasswordFragment>().requireView()
        form.refuses(R.id.forgotPasswordButton, string(R.string.error_email_required))
        form.type(R.id.emailInput, "nobody@shop.example")
        form.refuses(R.id.forgotPasswordButton, string(R.string.InvalidEmail))
        form.type(R.id.emailInput, "customer@shop.example")
        form.refuses(R.id.forgotPasswordButton, string(R.string.successful_operation))
        login.showing<LoginFragment>()
    }

    @Test
    fun `a guest's account page sends to login, a member's shows the profile the server keeps`() {
        val guest = openAccount()
        // A guest never reaches the profile. The test waits for LoginActivity to be started
        // instead.
        waitUntil("the login") { shadowOf(guest).nextStartedActivity?.component?.className == LoginActivity::class.java.name }

        logIn()
        val profile = openAccount().showing<MyAccountFragment>().requireView()
        waitUntil("the profile") { profile.findViewById<TextView>(R.id.email).text == "customer@shop.example" }
        fun shows(id: Int) = profile.findViewById<TextView>(id).text.toString()
        // The expected amount goes through the same number_2dp resource, so the check follows its
        // format.
        assertEquals(string(R.string.number_2dp).format(500.0), shows(R.id.storeCreditAmount))
        assertEquals(listOf("Al Noor Café", "Sara Ahmed", "0501234567"), listOf(shows(R.id.businessName), shows(R.id.representativeName), shows(R.id.phoneNumber)))
        assertEquals("مقهى", shows(R.id.businessType))
    }

    @Test
    fun `updating the account checks email, name and business name in order, then saves`() {
        // A fresh account keeps the edits away from the shared customer account.
        logIn(newAccount())
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        openAccount(controller)
        val profile = controller.get().showing<MyAccountFragment>().requireView()
        waitUntil("the profile") { profile.findViewById<TextView>(R.id.representativeName).text == "Test" }
        profile.click(R.id.updateAccountCard)
        controller.get().showing<UpdateAccountFragment>()
        // The form comes back after a rotation.
        val home = controller.recreate().get()
        // The fragment is looked up again in the recreated activity. Its email is saved so it can
        // be typed back after the invalid one.
        val form = home.showing<UpdateAccountFragment>().requireView()
        val email = form.findViewById<EditText>(R.id.emailInput).text.toString()
        form.type(R.id.emailInput, "test")
        form.refuses(R.id.submitButton, string(R.string.error_invalid_email))
        form.type(R.id.emailInput, email)
        // A single space is refused just as empty text is.
        form.type(R.id.representativeNameInput, " ")
        form.refuses(R.id.submitButton, string(R.string.error_representative_name))
        form.type(R.id.representativeNameInput, "Huda")
        form.type(R.id.businessNameInput, "")
        form.refuses(R.id.submitButton, string(R.string.error_business_name))
        form.type(R.id.businessNameInput, "Huda's Kitchen")
        form.click(R.id.submitButton)
        waitUntil("the confirmation") { popupMessage() == string(R.string.account_updated_successfully) }

        // After saving, the account page shows again and is expected to reload the new values.
        val saved = home.showing<MyAccountFragment>().requireView()
        waitUntil("the saved profile") { saved.findViewById<TextView>(R.id.businessName).text == "Huda's Kitchen" }
        assertEquals("Huda", saved.findViewById<TextView>(R.id.representativeName).text)
    }

    @Test
    fun `changing the password needs both passwords and the right current one`() {
        val email = newAccount()
        logIn(email)
        val home = openAccount()
        home.showing<MyAccountFragment>().requireView().click(R.id.changePasswordCard)
        val form = home.showing<ChangePasswordFragment>().requireView()
        // Neither password gives the same message as only the current one. The server judges the
        // current password only when both are filled.
        form.refuses(R.id.submitButton, string(R.string.error_password_required))
        form.type(R.id.currentPasswordInput, "wrong")
        form.refuses(R.id.submitButton, string(R.string.error_password_required))
        form.type(R.id.newPasswordInput, "changed123")
        form.refuses(R.id.submitButton, string(R.string.InvalidPassword))
        form.type(R.id.currentPasswordInput, "secret123")
        form.click(R.id.submitButton)
        waitUntil("the confirmation") { popupMessage() == string(R.string.password_changed_successfully) }

        // Dropping the session and logging in with the new password shows the change took effect.
        UserSession.deleteSession()
        logIn(email, "changed123")
    }

    @Test
    fun `forgot password, the account update and the password change can be left before their answer`() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.showing<LoginFragment>().requireView().click(R.id.forgotPasswordLink)
        val forgot = login.showing<ForgotPasswordFragment>().requireView()
        forgot.type(R.id.emailInput, "customer@shop.example")
        // Each request is started inside leaveDuring, so the screen goes away while the answer is
        // pending. These steps have no assertions of their own.
        login.leaveDuring { forgot.click(R.id.forgotPasswordButton) }

        logIn(newAccount())
        val home = openAccount()
        val profile = home.showing<MyAccountFragment>().requireView()
        waitUntil("the profile") { profile.findViewById<TextView>(R.id.representativeName).text == "Test" }
        profile.click(R.id.updateAccountCard)
        val form = home.showing<UpdateAccountFragment>().requireView()
        // The update form is sent as loaded, with no field changed.
        home.leaveDuring { form.click(R.id.submitButton) }

        home.showing<MyAccountFragment>().requireView().click(R.id.changePasswordCard)
        val change = home.showing<ChangePasswordFragment>().requireView()
        change.type(R.id.currentPasswordInput, "secret123")
        change.type(R.id.newPasswordInput, "changed123")
        home.leaveDuring { change.click(R.id.submitButton) }
    }
}
