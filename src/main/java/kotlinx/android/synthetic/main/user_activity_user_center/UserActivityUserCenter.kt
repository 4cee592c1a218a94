/*
 * Exposes each view of the user centre layout as a property on any Activity, found by findViewById
 * with ids from com.cydalin.userinfo's R. Nothing is cached: every read walks the view tree again,
 * so read them only after setContentView has shown this layout, and keep a view in a local when it
 * is used often. Activity.toolbar is also declared for the del_recover layout, so a file importing
 * both packages needs an import alias.
 */
package kotlinx.android.synthetic.main.user_activity_user_center

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cydalin.userinfo.R

/** View accessors of R.layout.user_activity_user_center. */
val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.viewUserCenterNoBuy: LinearLayout
    get() = findViewById(R.id.viewUserCenterNoBuy)

val Activity.viewUserCenterHadBuy: LinearLayout
    get() = findViewById(R.id.viewUserCenterHadBuy)

val Activity.btnBuyNow: Button
    get() = findViewById(R.id.btnBuyNow)

val Activity.viewHeader: LinearLayout
    get() = findViewById(R.id.viewHeader)

val Activity.ivUserCenterHead: ImageView
    get() = findViewById(R.id.ivUserCenterHead)

val Activity.tvUserEmail: TextView
    get() = findViewById(R.id.tvUserEmail)

val Activity.tvInvalidTime: TextView
    get() = findViewById(R.id.tvInvalidTime)

val Activity.tvBoundTime: TextView
    get() = findViewById(R.id.tvBoundTime)

val Activity.viewUserCenterMenu: ScrollView
    get() = findViewById(R.id.viewUserCenterMenu)

val Activity.viewLanguageChoose: LinearLayout
    get() = findViewById(R.id.viewLanguageChoose)

val Activity.tvLanguage: TextView
    get() = findViewById(R.id.tvLanguage)

val Activity.tvFaq: TextView
    get() = findViewById(R.id.tvFaq)

val Activity.tvFeedBack: TextView
    get() = findViewById(R.id.tvFeedBack)

val Activity.tvAbout: TextView
    get() = findViewById(R.id.tvAbout)

val Activity.tvVideo: TextView
    get() = findViewById(R.id.tvVideo)

val Activity.tvToolkit: TextView
    get() = findViewById(R.id.tvToolkit)

val Activity.viewRecommendLS: LinearLayout
    get() = findViewById(R.id.viewRecommendLS)

val Activity.viewRecommendMT: LinearLayout
    get() = findViewById(R.id.viewRecommendMT)

val Activity.tvSignOut: TextView
    get() = findViewById(R.id.tvSignOut)

/**
 * viewAIChat is an ImageView despite its view prefix, so the layout must declare an ImageView here
 * or the read fails its cast.
 */
val Activity.viewAIChat: ImageView
    get() = findViewById(R.id.viewAIChat)
