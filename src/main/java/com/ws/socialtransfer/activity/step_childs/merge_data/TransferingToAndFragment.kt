/*
 * Shows the transfer percentage in a progress bar and a text label; the parent calls setProcess
 * for each progress message while this page is shown.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.to_ios_fragment_transfering_to_and.*
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.klog.KLog

class TransferingToAndFragment: BaseFragment() {

    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var progress = 0

    override fun layoutId(): Int =  R.layout.to_ios_fragment_transfering_to_and


    override fun initView() {
        KLog.e("TransferPage.TransferingFragment")
        progressBar = pb_transfer
        progressText = tv_trans_pro
    }

    override fun initData() {
        progressBar!!.progress = 0
    }

    override fun lazyLoad(view: View) {
    }

    /**
     * Stores the value even before the views exist; the bar and text change only once initView has
     * bound them, so 42 shows "42%".
     */
    fun setProcess(pro: Int) {
        progress = pro
        progressBar?.run {
            progressText!!.text = String.format("%d", pro) + "%"
            progressBar!!.progress = progress
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
