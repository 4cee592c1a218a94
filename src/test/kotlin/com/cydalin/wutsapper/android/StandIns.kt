package com.cydalin.wutsapper.android

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import standin.MailServer
import standin.StandInServer

/** Starts the stand-in services (stubs/standin) on the addresses the app's settings name. */
object StandIns {
    fun start(): StandInServer {
        val app = RuntimeEnvironment.getApplication()
        mail()
        return StandInServer.start(Uri.parse(app.getString(R.string.setting_api_service_url)).port)
    }

    /** The mail server (SMTP) of the settings, and the messages it accepted. */
    fun mail(): MailServer =
        MailServer.start(RuntimeEnvironment.getApplication().getString(R.string.setting_smtp_port).toInt())
}
