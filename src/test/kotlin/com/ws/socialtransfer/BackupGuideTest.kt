package com.ws.socialtransfer

import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.PhoneActivity
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** With no backup the home's flow opens the backup guide, which goes on to step 1 once a backup is made. */
@RunWith(RobolectricTestRunner::class)
class BackupGuideTest {
    @get:Rule
    val phone = ToIosPhone()

    @Test
    fun withoutABackupTheGuideLeadsToStepOne() {
        val guide = phone.throughTheGuide { ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt14")) }
        val steps = phone.opened(guide, AllStepActivity::class.java)
        // A crypt14 backup is opened with the phone number's key: step 1 asks for the number.
        assertFalse(ToIosApplication.enabled)
        phone.page<PhoneActivity>(steps)
    }
}
