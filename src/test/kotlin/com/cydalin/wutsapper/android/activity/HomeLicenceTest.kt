package com.cydalin.wutsapper.android.activity

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.connection.R
import com.cydalin.wutsapper.android.MyApplication
import com.cydalin.wutsapper.android.ScreenWalker
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The first-run licence/privacy panel of the home. */
@RunWith(RobolectricTestRunner::class)
class HomeLicenceTest {
    private val prefs = SaveUtils.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        // SaveUtils keeps its preferences between tests: a first run has none of these.
        listOf("licence_pass_240228", "isFirstIn", "permission_granted").forEach { prefs.remove(it) }
    }

    @Test
    fun firstRunAcceptingTheLicenceGoesOnWithTheStartAndIsNotAskedAgain() {
        val home = ScreenWalker(print = false).start()
        val panel = home.findViewById<View>(R.id.licenceDialog)
        val start = home.findViewById<Button>(R.id.btn_start)
        assertTrue(panel.isShown)
        assertFalse(start.isEnabled)

        // The notice shown with the panel: OK asks for the permissions.
        val notice = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.btn_dialog_ok) != null }
        notice.findViewById<View>(R.id.btn_dialog_ok).performClick()
        val request = shadowOf(home).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        // The user allows them: the rest of the start runs (billing, the first-install record).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertNotNull(MyApplication.getInstance().billingManager)
        assertTrue(prefs.getBoolean("permission_granted", false))
        assertFalse(prefs.getBoolean("isFirstIn", true))

        home.findViewById<CheckBox>(R.id.cb_licence).performClick()
        assertTrue(start.isEnabled)
        start.performClick()
        assertTrue(prefs.getBoolean("licence_pass_240228", false))
        assertFalse(panel.isShown)
        assertTrue(home.findViewById<View>(R.id.mainLayout).isShown)

        // The next start goes straight to the home: no panel, no notice.
        val again = ScreenWalker(print = false).start()
        assertFalse(again.findViewById<View>(R.id.licenceDialog).isShown)
        assertTrue(ShadowDialog.getShownDialogs().none { it.ownerActivity == again && it.isShowing })
    }
}
