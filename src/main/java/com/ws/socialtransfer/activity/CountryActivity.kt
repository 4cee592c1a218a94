/*
 * Shows a searchable list of countries and stores the one the user taps. initData loads the list,
 * sorts it with the shared comparator and hands it to the adapter, so it must run before initView
 * attaches mAdapter to the ListView, or the lateinit access throws. Typed or submitted search text
 * goes through doSearch, which posts a delayed message to a main-thread handler; that handler then
 * either filters the full list or restores it. A tap saves the country's English name and phone
 * code, then returns RESULT_OK and closes the screen.
 */
package com.ws.socialtransfer.activity

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ws.socialtransfer.R
import com.ws.transfercommon.bean.CountryInfo

import java.util.Collections

import kotlinx.android.synthetic.main.to_ios_activity_country.*

import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

import com.ws.transfercommon.util.CountryComparator
import com.ws.transfercommon.util.CountryListLoader

class CountryActivity : AppBaseActivity() {

    private lateinit var mAdapter: CountryAdapter
    /**
     * Holds the full sorted list and is never filtered in place; each search builds a new list
     * from it, and clearing the query shows it again.
     */
    private lateinit var mListDefault: MutableList<CountryInfo>
    /**
     * One comparator instance orders both the full list and every filtered result, so rows keep
     * the same relative order whatever the query.
     */
    private val comparator = CountryComparator()
    override fun layoutId(): Int {
        return R.layout.to_ios_activity_country
    }

    override fun getMenuResId(): Int {
        return 0
    }

    override fun initData() {
        mListDefault = CountryListLoader.load(
            applicationContext
        )
        mAdapter = CountryAdapter(applicationContext)
        Collections.sort(mListDefault, comparator)
        mAdapter.setData(mListDefault)
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.choose))
        mToolbar?.overflowIcon = ContextCompat.getDrawable(this, R.drawable.wutsapper_ic_icon24_search)
        lv_country.adapter = mAdapter
        // The footer takes the position just after the last country, so with 5 countries a tap on
        // the footer arrives as position 5.
        lv_country.addFooterView(View(this))
        lv_country.divider = ColorDrawable(Color.parseColor("#F3F3F3"))
        lv_country.dividerHeight = UIUtils.dip2Px(1)
        lv_country.setOnItemClickListener { parent, view, position, id ->
            hideSoftInput(et_search.windowToken)
            // Leaves out positions outside the adapter's range, such as the footer: with 5 items
            // only positions 0 to 4 pass.
            if (position in 0 until mAdapter.count) {
                val info = mAdapter.getItem(position)
                KLog.e("preferencesTest----" + info.english_name + "--" + info.phone_code)
                // Both values go into one chained call on the same instance, so the name and code
                // are stored together before the result is set.
                SaveInstanceUtil.getInstance().saveCountry(info.english_name)
                    .savePhoneCode(info.phone_code)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                doSearch(s)
            }
        })
        et_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftInput(et_search.windowToken)
                doSearch(et_search.text)
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs after the search.
            false
        }
    }

    // 1000 filters the list by the query in msg.obj, 1001 restores the full list
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1000 -> {
                    val dataList =
                        ArrayList<CountryInfo>()
                    for (info in mListDefault) {
                        // Matching is case-insensitive by substring: "fra", "france" or "FRANCE"
                        // all match a name containing France.
                        if (info.english_name.contains(msg.obj.toString(), ignoreCase = true)) {
                            dataList.add(info)
                        }
                        // The phone code is compared by prefix without the "+" that the row shows,
                        // so the query "44" matches but "+44" does not.
                        if (info.phone_code.startsWith(msg.obj.toString(), ignoreCase = true)) {
                            dataList.add(info)
                        }
                    }
                    Collections.sort(dataList, comparator)
                    mAdapter.setData(dataList)
                }
                1001 -> {
                    Collections.sort(mListDefault, comparator)
                    mAdapter.setData(mListDefault)
                }
            }
        }
    }

    /**
     * Each call first drops any message still pending, so only the last change within 500 ms is
     * acted on. Typing "f" and then "r" 200 ms apart cancels the "f" message, and one filter for
     * "fr" runs 500 ms after the "r". Empty or null text sends 1001 after the same delay to bring
     * back the full list.
     */
    private fun doSearch(s: Editable?) {
        handler.removeCallbacksAndMessages(null)
        if (!TextUtils.isEmpty(s)) {
            val msg = handler.obtainMessage(1000)
            msg.what = 1000
            // The text is copied to a String here, so later edits to the Editable do not change
            // the query the handler reads.
            msg.obj = s.toString()
            handler.sendMessageDelayed(msg, 500)
        } else {
            handler.sendEmptyMessageDelayed(1001, 500)
        }
    }

    override fun onDestroy() {
        // Clears pending search messages so that none reaches the adapter after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Caches a row's child views in the row's tag so that a recycled row skips findViewById.
         */
        class ViewHolder {
            lateinit var name: TextView
            lateinit var code: TextView
            lateinit var checkIcon: ImageView
        }
    }

    class CountryAdapter(private val mContext: Context) : BaseAdapter() {
        private var items: List<CountryInfo> = ArrayList()

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): CountryInfo {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


        /**
         * Inflates a new row only when the ListView offers no view to reuse; otherwise it takes
         * the holder stored in the reused view's tag and only rebinds the text.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = null
            var holder: ViewHolder? = null
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.to_ios_layout_item_country, null)
                holder = ViewHolder()
                holder.name = view.findViewById<View>(R.id.tv_name) as TextView
                holder.code = view.findViewById<View>(R.id.tv_code) as TextView
                holder.checkIcon = view.findViewById<View>(R.id.iv_check) as ImageView
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            val item = getItem(position)
            holder.name.text = item.english_name
            // The phone code is stored without a plus sign, so one is added for display; a code of
            // "44" shows as "+44".
            holder.code.text = "+" + item.phone_code
            return view
        }

        /**
         * The adapter keeps the list it is given rather than a copy, so it shares mListDefault
         * whenever the full list is shown.
         */
        fun setData(value: List<CountryInfo>) {
            items = value
            notifyDataSetChanged()
        }
    }
}
