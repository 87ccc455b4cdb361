/*
 * Shows the three onboarding steps as swipeable pages of one ViewPager. The step fragments are
 * created once in onCreate, and the pager's adapter hands back those same instances by position,
 * so the page count is always the list's size.
 */
package com.selvaza.sol.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.selvaza.sol.R
import com.selvaza.sol.fragments.OnboardingStepOneFragment
import com.selvaza.sol.fragments.OnboardingStepThreeFragment
import com.selvaza.sol.fragments.OnboardingStepTwoFragment

class OnboardingActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // The steps have no next button, so they are swiped. Their own skip and start links open
        // Home.
        val steps = listOf(OnboardingStepOneFragment(), OnboardingStepTwoFragment(), OnboardingStepThreeFragment())

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page in view is resumed. The
        // neighbours the pager keeps ready stay at most started.
        findViewById<ViewPager>(R.id.onboardingPager).adapter =
            object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
            {
                override fun getCount() = steps.size

                override fun getItem(position: Int) = steps[position]
            }
    }
}
