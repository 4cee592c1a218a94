package kotlinx.android.synthetic.main.to_ios_activity_image_and_video_list

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ws.socialtransfer.R

/** View accessors of R.layout.to_ios_activity_image_and_video_list, on the activity showing it. */
val Activity.rvDataList: RecyclerView
    get() = findViewById(R.id.rvDataList)

val Activity.textName: TextView
    get() = findViewById(R.id.textName)
