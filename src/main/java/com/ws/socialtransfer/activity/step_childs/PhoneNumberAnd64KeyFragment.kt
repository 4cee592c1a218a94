/*
 * Hosts two child pages, a phone-number page and a key-image page, in one container and switches
 * between them by hiding one and showing the other. initView subscribes to String events on RxBus,
 * creates each child if it does not exist yet, adds any child not already registered under its
 * tag, then shows the phone page. The buttons, a bus message or a bundle flag can each switch
 * pages, and every switch restyles both buttons and logs an analytics event. The bus subscription
 * is dropped before registering again and in onDestroy.
 */
package com.ws.socialtransfer.activity.step_childs

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment

import io.reactivex.disposables.Disposable

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class PhoneNumberAnd64KeyFragment: BaseFragment() {

    /**
     * Subscription to String events on RxBus.
     */
    var changePage : Disposable? = null

    var phoneNumber: PhoneActivity? = null

    var key64: KeyImageChooseScanFragment? = null

    var hadParseDb = false

    override fun layoutId(): Int =  R.layout.fragment_phone_number_and_key

    override fun initView() {
        // Switch to the 64-digit key page when requested over the bus
        if (changePage != null) {
            // Dropping the earlier subscription keeps a repeated initView from leaving two
            // listeners that would each switch pages.
            RxBus.getInstance().unregister(changePage)
        }
        // Every String posted on the bus arrives here; only one equal to the to64KeyPage constant
        // causes a switch, and any other string is ignored.
        changePage = RxBus.getInstance().register(String::class.java) {
            if (to64KeyPage == it.toString()) {
                to64KeyPage()
            }
        }

        // Each child is created only once, with hadParseDb as it stands at this call, so a later
        // change to the flag does not reach an existing child.
        if (phoneNumber == null) {
            phoneNumber = PhoneActivity.newInstance(hadParseDb, false)
        }
        if (key64 == null) {
            key64 = KeyImageChooseScanFragment.newInstance(hadParseDb, false)
        }


        val manager = childFragmentManager
        val transaction = manager?.beginTransaction()

        // The tag lookup keeps a child from being added twice when the child manager already holds
        // it, for example when initView runs again.
        if (null == manager?.findFragmentByTag("phoneNumber")) {
            transaction?.add(R.id.fragment_container, phoneNumber!!, "phoneNumber")
        }

        if (null == manager?.findFragmentByTag("key64")) {
            transaction?.add(R.id.fragment_container, key64!!, "key64")
        }

        transaction?.commit()

        // Both children sit in the same container, so this hides the key page and leaves the phone
        // page as the one shown first.
        toPhonePage()

        rootView?.findViewById<View>(R.id.btn_phone_number)?.setOnClickListener {
           toPhonePage()
        }

        rootView?.findViewById<View>(R.id.btn_64_key)?.setOnClickListener {
            to64KeyPage()
        }
    }

    override fun initData() {
        KLog.e(TAG, "viewIncome initData")

        // Defaults to false when there are no arguments or the key is missing.
        hadParseDb = arguments?.getBoolean(StepWALoginFragment.hadParseDb_Key, false) ?: false
    }

    override fun lazyLoad(view: View) {
        KLog.e(TAG, "viewIncome lazyLoad")
    }

    fun toPhonePage() {
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Log_In, AppAnalytics.Enter_LogIn_Page, "Phone_Number")
        view?.findViewById<TextView>(R.id.btn_phone_number)?.setBackgroundResource(R.drawable.selected_login_btn)
        view?.findViewById<TextView>(R.id.btn_phone_number)?.setTypeface(null, Typeface.BOLD)

        // Setting a background drawable can apply that drawable's padding, so padding is reset to
        // zero after each style change.
        view?.findViewById<TextView>(R.id.btn_phone_number)?.setPadding(0, 0, 0, 0)

        view?.findViewById<TextView>(R.id.btn_64_key)?.setBackgroundResource(R.drawable.unselected_login_btn)
        view?.findViewById<TextView>(R.id.btn_64_key)?.setTypeface(null, Typeface.NORMAL)
        view?.findViewById<TextView>(R.id.btn_64_key)?.setPadding(0, 0, 0, 0)

        // host?.let gives null when the fragment has no host, so the swap is skipped. The !! calls
        // need initView to have created both children.
        val transaction = host?.let { childFragmentManager }?.beginTransaction()
        transaction?.hide(key64!!)?.show(phoneNumber!!)?.commit()
    }

    fun to64KeyPage() {
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Log_In, AppAnalytics.Enter_LogIn_Page, "Digit64_Key")
        view?.findViewById<TextView>(R.id.btn_phone_number)?.setBackgroundResource(R.drawable.unselected_login_btn)
        view?.findViewById<TextView>(R.id.btn_phone_number)?.setTypeface(null, Typeface.NORMAL)
        view?.findViewById<TextView>(R.id.btn_phone_number)?.setPadding(0, 0, 0, 0)

        view?.findViewById<TextView>(R.id.btn_64_key)?.setBackgroundResource(R.drawable.selected_login_btn)
        view?.findViewById<TextView>(R.id.btn_64_key)?.setTypeface(null, Typeface.BOLD)
        view?.findViewById<TextView>(R.id.btn_64_key)?.setPadding(0, 0, 0, 0)

        val transaction = host?.let { childFragmentManager }?.beginTransaction()
        transaction?.show(key64!!)?.hide(phoneNumber!!)?.commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (changePage != null) {
            RxBus.getInstance().unregister(changePage);
        }
    }

    override fun setUIArguments(bundle: Bundle?) {
        super.setUIArguments(bundle)

        bundle?.let {
            // Switches only when the key is present and true; a false or missing value leaves the
            // current page as it is.
            if (it.containsKey(to64KeyPage) && it.getBoolean(to64KeyPage)) {
                to64KeyPage()
            }
        }
    }

    companion object {

        /**
         * The same string is used both as the RxBus message and as the bundle key read in
         * setUIArguments.
         */
        const val to64KeyPage:String = "to64KeyPage"

        @JvmStatic
        fun newInstance(hadParseDb:Boolean): PhoneNumberAnd64KeyFragment {
            return PhoneNumberAnd64KeyFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("hadParseDb", hadParseDb)
                }
            }
        }
    }
}
