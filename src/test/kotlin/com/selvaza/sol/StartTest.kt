/*
 * Checks the launch path: the splash screen starts nothing at once and, after its delay on the
 * main looper, finishes into onboarding on the first launch and into Home after that. Each test
 * calls launch before and after finishing the onboarding, once by its start button and once by
 * skipping. What the onboarding stores is therefore what separates the two results.
 */
package com.selvaza.sol

import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.MainActivity
import com.selvaza.sol.activities.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J1: the splash, and the onboarding on the very first launch only. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = startApp()

    private fun launch(): String {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(splash).nextStartedActivity)
        // 1750 ms of looper time is enough for the splash's delay to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    private fun onboarding() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    @Test
    fun `the first launch swipes through the onboarding to Home, later launches open Home`() {
        assertEquals(OnboardingActivity::class.java.name, launch())

        val steps = onboarding()
        val pager = steps.findViewById<ViewPager>(R.id.onboardingPager)
        // Pages one step at a time to the third page, where the start button shows.
        pager.currentItem = 1
        pager.currentItem = 2
        waitUntil("step 3") { steps.findViewById<android.view.View>(R.id.startButton)?.isShown == true }
        // The start and skip buttons are found from the window's root view, since they sit inside
        // the pager's pages.
        steps.window.decorView.click(R.id.startButton)
        assertEquals(HomeActivity::class.java.name, shadowOf(steps).nextStartedActivity.component!!.className)
        assertTrue(steps.isFinishing)

        assertEquals(HomeActivity::class.java.name, launch())
    }

    @Test
    fun `skipping the onboarding also opens Home and is never shown again`() {
        assertEquals(OnboardingActivity::class.java.name, launch())

        val steps = onboarding()
        waitUntil("step 1") { steps.findViewById<android.view.View>(R.id.skipLink)?.isShown == true }
        steps.window.decorView.click(R.id.skipLink)
        assertEquals(HomeActivity::class.java.name, shadowOf(steps).nextStartedActivity.component!!.className)

        assertEquals(HomeActivity::class.java.name, launch())
    }
}
