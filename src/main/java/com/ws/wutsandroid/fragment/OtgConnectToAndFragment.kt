/*
 * Fragment for the OTG connecting step; initView shows a looping loading animation and has no
 * other logic.
 */
package com.ws.wutsandroid.fragment

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import com.ws.wutsandroid.R

class OtgConnectToAndFragment : BaseToAndConnectFragment() {
    override fun layoutId(): Int = R.layout.fragment_to_and_otg_connect
    override fun initData() {

    }

    override fun initView() {
        // The drawable is read back and cast to AnimationDrawable, so this resource must be an
        // animation-list or the cast throws.
        requireView().findViewById<ImageView>(R.id.iv_ann)
            .setImageResource(R.drawable.wutsapper_animation_list_loading)
        (requireView().findViewById<ImageView>(R.id.iv_ann)
            .drawable as AnimationDrawable).start()
    }

    override fun lazyLoad(view: View) {
    }


}
