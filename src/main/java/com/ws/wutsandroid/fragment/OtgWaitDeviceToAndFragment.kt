/*
 * Shows the wait-for-device screen as a two-page ViewPager2 of image and hint pages, with two tab
 * labels that follow the selected page. initView sets the adapter, styles the labels for page 0
 * and registers a page callback. It then starts a coroutine that moves the pager every five
 * seconds using looperCount. Both swipes and timed flips pass through changeLayoutParam, so the
 * labels are styled the same way in either case.
 */
package com.ws.wutsandroid.fragment

import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ws.wutsandroid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.activity.WebActivity
import mt.cydalin.baselibrary.utils.UIUtils

open class OtgWaitDeviceToAndFragment : BaseToAndConnectFragment() {
    override fun layoutId(): Int = R.layout.fragment_to_and_otg_wait_device
    override fun initData() {

    }

    override fun initView() {
        requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter = MyAdapter()
        requireView().findViewById<TextView>(R.id.vPage1).isSelected = true
        // The callback is registered only afterwards and the pager starts on page 0, so the first
        // page's labels are styled here by hand.
        changeLayoutParam(0)
        requireView().findViewById<ViewPager2>(R.id.viewPager2)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    changeLayoutParam(position)
                }
            })
        // Flip between the two hint pages every 5 seconds
        launch {
            // Stops at once if the scope was already cancelled.
            if (!this.isActive) {
                return@launch
            }
            delay(1000 * 5)
            while (true) {
                // Modulo 2 turns the growing count into a page: 1 gives page 1, 2 gives page 0,
                // and so on.
                looperCount++
                withContext(Dispatchers.Main) {
                    // The view may be gone after the delay, and checking the nullable view first
                    // keeps requireView from throwing.
                    if (view?.findViewById<ViewPager2>(R.id.viewPager2) != null)
                        requireView().findViewById<ViewPager2>(R.id.viewPager2)
                            .setCurrentItem(looperCount % 2)
                }
                if (!this.isActive) {
                    return@launch
                }
                delay(1000 * 5)
            }
        }

    }

    /**
     * Starts at 0 and is incremented only by the flipping coroutine.
     */
    var looperCount = 0

    override fun lazyLoad(view: View) {
    }

    /**
     * Highlights the label for the given position and dims the other one; any position other than
     * 0 or 1 would leave both dimmed.
     */
    private fun changeLayoutParam(position: Int) {
        requireView().findViewById<TextView>(R.id.vPage1).isSelected = position == 0
        requireView().findViewById<TextView>(R.id.vPage2).isSelected = position == 1
        requireView().findViewById<TextView>(R.id.vPage1).setTextColor(
            UIUtils.getColor(
                if (position == 0)
                    R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99
            )
        )
        requireView().findViewById<TextView>(R.id.vPage2).setTextColor(
            UIUtils.getColor(
                if (position == 1)
                    R.color.wutsapper_enable_color else R.color.color_2F3136_alpha_99
            )
        )
    }

    inner class MyAdapter :
        RecyclerView.Adapter<OtgWaitDeviceToAndFragment.MViewHandler>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): OtgWaitDeviceToAndFragment.MViewHandler {
            return MViewHandler(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.wutsapper_view_wait_device,
                    parent,
                    false
                )
            )
        }

        /**
         * Position 0 gets the first image and hint, and every other position gets the second,
         * which with a count of 2 is only page 1.
         */
        override fun onBindViewHolder(holder: MViewHandler, position: Int) {
            if (position == 0) {
                holder.imageView.setImageResource(R.mipmap.img_connect_otg_waiting_1)
                holder.tvWaitRemind.text =
                    Html.fromHtml(UIUtils.getString(R.string.wait_device_remind1))
            } else {
                holder.imageView.setImageResource(R.mipmap.img_connect_otg_waiting_2)
                holder.tvWaitRemind.text =
                    Html.fromHtml(UIUtils.getString(R.string.wait_device_remind2))
            }
        }

        override fun getItemCount(): Int {
            return 2
        }
    }

    /**
     * mActivity is used only to build the intent, which is started through the fragment's own
     * startActivity; url may be null.
     */
    protected fun openWithWeb(mActivity: FragmentActivity, title: Int, url: String?) {
        var intent = Intent(mActivity, WebActivity::class.java)
        intent.putExtra("Key_title", title)
        intent.putExtra("Key_url", url)
        startActivity(intent)
    }

    /**
     * Looks up both views once at creation so that onBindViewHolder can set them directly.
     */
    inner class MViewHandler(val view: View) : RecyclerView.ViewHolder(view) {

        var imageView: ImageView
        var tvWaitRemind: TextView

        init {
            imageView = view.findViewById(R.id.ivImageView)
            tvWaitRemind = view.findViewById(R.id.tvWaitRemind)
        }

    }
}
