/*
 * Exposes the contact list views as Activity properties, looked up with findViewById against
 * com.ws.socialtransfer's R on every read, so the activity must have set this layout as its
 * content first.
 */
package kotlinx.android.synthetic.main.wuts_to_ios_activity_contacts_list

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ws.socialtransfer.R
import com.ws.socialtransfer.views.sidebar.SideBar

/** View accessors of R.layout.wuts_to_ios_activity_contacts_list, on the activity showing it. */
val Activity.rvDataList: RecyclerView
    get() = findViewById(R.id.rvDataList)

val Activity.swipeRefresh: SwipeRefreshLayout
    get() = findViewById(R.id.swipeRefresh)

/**
 * hintSideBar is the app's own SideBar view, so the layout must use that SideBar class for the
 * cast to succeed.
 */
val Activity.hintSideBar: SideBar
    get() = findViewById(R.id.hintSideBar)

val Activity.tvStartName: TextView
    get() = findViewById(R.id.tvStartName)

val Activity.tvMyContact: TextView
    get() = findViewById(R.id.tvMyContact)

val Activity.tvPermissionRequest: TextView
    get() = findViewById(R.id.tvPermissionRequest)

val Activity.viewPermissionRequest: LinearLayout
    get() = findViewById(R.id.viewPermissionRequest)
