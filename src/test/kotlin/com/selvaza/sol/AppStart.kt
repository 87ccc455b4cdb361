package com.selvaza.sol

import android.os.Looper
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.MainActivity
import com.selvaza.sol.activities.OnboardingActivity
import com.selvaza.sol.fragments.HomeFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command, not a test (surefire runs it only when named with -Dtest=AppStart).
 * Robolectric is the app's host here: it launches the launcher activity, lets the splash pass into
 * Home (skipping the first launch's onboarding, as a user may) and prints what Home shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startApp()
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750))
        var next = shadowOf(splash).nextStartedActivity
        if (next.component!!.className == OnboardingActivity::class.java.name) {
            val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
            onboarding.window.decorView.click(R.id.skipLink)
            next = shadowOf(onboarding).nextStartedActivity
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()

        val banners = home.listOf<HomeFragment>(R.id.bannerList)
        val categories = home.listOf<HomeFragment>(R.id.categoryList)
        val featured = home.listOf<HomeFragment>(R.id.featuredItemList)
        println("""
            |Home (${home.title()})
            |  banners: ${banners.adapter!!.itemCount}
            |  categories: ${categories.texts(R.id.categoryName).joinToString()}
            |  featured items (${featured.adapter!!.itemCount}): ${featured.texts(R.id.itemName).zip(featured.texts(R.id.itemPrice))
                .joinToString { (name, price) -> "$name $price" }}""".trimMargin())
    }
}
