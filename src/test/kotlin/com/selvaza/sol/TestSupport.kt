package com.selvaza.sol

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import coil.util.CoilContentProvider
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.LoginActivity
import com.selvaza.sol.activities.MapsActivity
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.fragments.HomeFragment
import com.selvaza.sol.models.request.CartItem
import com.selvaza.sol.session.UserSession
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.time.Duration

/**
 * What the device does before the app's first screen, and Robolectric leaves out: it creates the
 * manifest's providers (Coil's takes the context there) and starts each run with no database open.
 * The launcher's session set-up runs as MainActivity runs it.
 */
fun startApp() {
    Robolectric.setupContentProvider(CoilContentProvider::class.java, "com.selvaza.sol.coil")
    RoomSingleton::class.java.getDeclaredField("db").apply { isAccessible = true }.set(null, null)
    UserSession.init(RuntimeEnvironment.getApplication())
    UserSession.cartAddressID = 0
    UserSession.timeSlotID = -1
}

/** Logs in through the login screen, as a guest sent there would. */
fun logIn(email: String = "customer@shop.example", password: String = "secret123") {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    val root = login.window.decorView
    root.type(R.id.emailInput, email)
    root.type(R.id.passwordInput, password)
    root.click(R.id.loginButton)
    waitUntil("the login") { login.isFinishing }
}

/** A fresh account on the shop server, for tests that change one; answers its email. */
fun newAccount(): String {
    val email = "test${System.nanoTime()}@shop.example"
    val body = """{"email":"$email","name":"Test","businessName":"Test shop","phoneNumber":"0500000000",
        "password":"secret123","confirmPassword":"secret123","addressName":"Shop","addressDetails":"Street 1",
        "latitude":24.7,"longitude":46.7,"customerType":0}"""
    OkHttpClient().newCall(Request.Builder().url("https://shop.example/api/home/registration")
        .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
    return email
}

fun cartDAO() = RoomSingleton.getCartItemDAO(RuntimeEnvironment.getApplication())

fun fillCart(vararg lines: Pair<Int, Int>) = runBlocking {
    lines.forEach { (warehouseItemId, quantity) -> cartDAO().insert(CartItem(warehouseItemId, quantity)) }
}

/** Lets the main looper and its clock run until the condition holds, for 20 s at most. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun View.click(id: Int) = findViewById<View>(id).performClick()

/** The fragment on screen in the activity's container, looking through the navigation host. */
fun FragmentActivity.shown(): Fragment? {
    var fragment = supportFragmentManager.findFragmentById(R.id.fragment)
    while (fragment is NavHostFragment) fragment = fragment.childFragmentManager.findFragmentById(R.id.fragment)
    return fragment
}

/** Waits for the fragment of that class to show with its view, then gives it. */
inline fun <reified T : Fragment> FragmentActivity.showing(): T {
    waitUntil("${T::class.simpleName}") { (shown() as? T)?.view != null }
    return shown() as T
}

/** Waits for the fragment of that class to show and its list to fill, then gives the list. */
inline fun <reified T : Fragment> FragmentActivity.listOf(id: Int): RecyclerView {
    waitUntil("${T::class.simpleName}'s list") {
        val shown = shown()
        shown is T && shown.view != null && shown.requireView().findViewById<RecyclerView>(id).childCount > 0
    }
    return shown()!!.requireView().findViewById<RecyclerView>(id)!!
}

/** The text of the view with that id in each laid-out row. */
fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

/** The last toast's text. */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The views under this one, itself first. */
fun View.all(): Sequence<View> = sequenceOf(this) +
    ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).all() } } ?: emptySequence())

fun FragmentActivity.title() = findViewById<TextView>(R.id.pageTitle).text.toString()

/** Taps the middle of the map that the screen started for a result, saves it and hands its result back. */
fun pickOnMap(from: Activity) {
    val request = shadowOf(from).nextStartedActivityForResult
    // A copy: the activity's permission request changes the intent it is given.
    val maps = Robolectric.buildActivity(MapsActivity::class.java, Intent(request.intent)).setup().get()
    val map = maps.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, map.width / 2f, map.height / 2f, 0))
    }
    maps.findViewById<View>(R.id.saveLocationButton).performClick()
    shadowOf(from).receiveResult(request.intent, shadowOf(maps).resultCode, shadowOf(maps).resultIntent)
}

/** Opens Home and waits for its lists, as a user sees them before tapping on. */
fun openHome(controller: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()): HomeActivity =
    controller.get().also { home ->
        for (list in listOf(R.id.bannerList, R.id.categoryList, R.id.featuredItemList)) home.listOf<HomeFragment>(list)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

/** Runs the step and fails on what a background thread left uncaught, which would crash the app. */
fun crashFree(step: () -> Unit) {
    var crash: Throwable? = null
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = crash ?: e }
    try {
        step()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(before)
    }
    crash?.let { throw AssertionError("the app crashed", it) }
}

/** Does the step that sends a request, leaves its screen at once, and lets the answer come back to no screen. */
fun FragmentActivity.leaveDuring(step: () -> Unit) = crashFree {
    step()
    supportFragmentManager.executePendingTransactions()
    supportFragmentManager.popBackStackImmediate()
    val end = System.currentTimeMillis() + 1500
    waitUntil("the answer") { System.currentTimeMillis() > end }
}

/** Runs the block with the shop's host not resolving, as with no connection. */
fun <T> offline(block: () -> T): T {
    val hosts = File(System.getProperty("jdk.net.hosts.file"))
    val online = hosts.readText()
    hosts.writeText("127.0.0.1 localhost\n")
    try {
        return block()
    } finally {
        hosts.writeText(online)
    }
}
