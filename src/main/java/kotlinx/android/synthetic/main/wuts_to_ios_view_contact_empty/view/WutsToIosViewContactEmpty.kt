package kotlinx.android.synthetic.main.wuts_to_ios_view_contact_empty.view

import android.view.View
import android.widget.TextView
import com.ws.socialtransfer.R

/** View accessors of R.layout.wuts_to_ios_view_contact_empty, on its inflated root. */
val View.tvEmptyInfo: TextView
    get() = findViewById(R.id.tvEmptyInfo)
