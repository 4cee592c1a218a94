package kotlinx.android.synthetic.main.wutsapper_activity_del_recover

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.connection.R

/** View accessors of R.layout.wutsapper_activity_del_recover, on the activity that shows it. */
val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)
