/*
 * Checks the launch path: a quiet ScreenWalker follows the launcher entry from the splash screen
 * to the home, and the home's menu fragment must show both transfer directions, with any failing
 * text check reporting the texts it found.
 */
package com.cydalin.wutsapper.android

import androidx.fragment.app.FragmentActivity
import com.cydalin.wutsapper.android.activity.ChooseTransferWayFragment
import com.cydalin.wutsapper.android.activity.ChooseTransferWayWithFunctionActivity
import com.cydalin.wutsapper.android.activity.SplashActivity
import com.github.javiersantos.piracychecker.activities.LicenseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensSplashThenHomeWithItsMenu() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        val walker = ScreenWalker(print = false)
        // start() opens each screen a screen starts until none is left to follow and returns the
        // last one reached; refusal screens are opened and recorded in screens but never followed,
        // so the home still comes last.
        val home = walker.start()

        assertEquals(SplashActivity::class.java, walker.screens.first().javaClass)
        assertEquals(ChooseTransferWayWithFunctionActivity::class.java, home.javaClass)
        // The signature check refuses on every screen that runs it.
        assertTrue(walker.screens.any { it is LicenseActivity })
        val menu = (home as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<ChooseTransferWayFragment>().single()
        val texts = ScreenWalker.visibleText(menu.requireView())
        assertTrue(texts.toString(), texts.any { it.contains("to iPhone") })
        assertTrue(texts.toString(), texts.any { it.contains("to Android") })
    }
}
