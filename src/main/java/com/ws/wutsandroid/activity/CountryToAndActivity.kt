/*
 * Shows a searchable list of countries and saves the one the user taps. The full list comes from
 * CountryListLoader and is sorted with CountryComparator. Each edit of the search box goes through
 * doSearch, which posts a delayed message to a main-thread handler. The handler builds the list to
 * show and assigns it to the adapter, whose setter refreshes the ListView. A tap stores the
 * English name and phone code through SaveInstanceUtil, sets RESULT_OK and finishes; the handler
 * and listeners rely on the lateinit fields that initData sets.
 */
package com.ws.wutsandroid.activity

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
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.ws.transfercommon.bean.CountryInfo
import com.ws.wutsandroid.R

import java.util.ArrayList
import java.util.Collections


import kotlinx.android.synthetic.main.activity_to_and_country.*

import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

import com.ws.transfercommon.util.CountryComparator
import com.ws.transfercommon.util.CountryListLoader

class CountryToAndActivity : AppToAndBaseActivity() {
    /**
     * One comparator sorts both the full list and every filtered result, so the order stays the
     * same.
     */
    private val pinyinComparator = CountryComparator()
    private lateinit var mListDefault: List<CountryInfo>
    private lateinit var mAdapter: ItemAdapter

    /**
     * The handler is bound to the main looper, so the delayed filter results replace the adapter
     * data on the UI thread.
     */
    private val mHandler:Handler = object :Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what){
                1000->{
                    val temp = ArrayList<CountryInfo>()
                    mListDefault.forEach {
                        // Matching ignores case on both fields: typing "ch" matches names
                        // containing "ch" or "CH", and typing "44" matches the phone code 44.
                        if (it.english_name.contains(msg.obj.toString(), true)){
                            temp.add(it)
                        }
                        if (it.phone_code.contains(msg.obj.toString(), true)){
                            temp.add(it)
                        }
                    }
                    Collections.sort(temp, pinyinComparator)
                    // Assigning through the adapter's setter calls notifyDataSetChanged, so the
                    // list redraws with the filtered rows.
                    mAdapter.mItems=temp
                }
                1001->{
                    // An empty query restores the full sorted list.
                    Collections.sort(mListDefault, pinyinComparator)
                    mAdapter.mItems=mListDefault
                }
            }
        }
    }

    companion object {
        /**
         * These are the codes the handler switches on; doSearch posts the same numbers as
         * literals.
         */
        const val KEY_MSG_SEARCH = 1000
        const val KEY_MSG_CLEAR = 1001

        /**
         * Caches the row's views in the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            lateinit var name: TextView
            lateinit var code: TextView
            lateinit var iv_check: ImageView
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_to_and_country
    }

    override fun initData() {
        mListDefault = CountryListLoader.load(applicationContext)
        mAdapter = ItemAdapter(applicationContext)
        Collections.sort(mListDefault, pinyinComparator)
        mAdapter.mItems = mListDefault
    }

    override fun initView() {

        initToolBar(this, UIUtils.getString(R.string.choose))

        lv_country.adapter = mAdapter
        lv_country.divider = ColorDrawable(Color.parseColor("#F3F3F3"))
        lv_country.dividerHeight = UIUtils.dip2Px(1)
        // The empty footer occupies the position just past the last country, which equals
        // mAdapter.count.
        val foot =
            View(this)
        lv_country.addFooterView(foot)
        lv_country.setOnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
            hideSoftInput(et_search.windowToken)
            // Rejects the footer's position (and any out-of-range one) before getItem is called.
            if (position<0||position>=mAdapter.count)return@setOnItemClickListener
            val item: CountryInfo = mAdapter.getItem(position)
            KLog.e("preferencesTest----" + item.english_name + "--" + item.phone_code)

            // The calls are chained, so the name and the code are saved together before the result
            // is set.
            SaveInstanceUtil.getInstance()
                .saveCountry(item.english_name) //英文名
                .savePhoneCode(item.phone_code) //国际代码
            setResult(Activity.RESULT_OK)
            finish()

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
        et_search.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftInput(et_search.windowToken)
                doSearch(et_search.text)
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs.
            false
        }

    }

    private fun doSearch(s: Editable?) {
        // Dropping pending messages debounces typing: after "c" then "ch" within 500 ms, only the
        // "ch" search runs, 500 ms after the last edit.
        mHandler.removeCallbacksAndMessages(null)
        if (!TextUtils.isEmpty(s)) {
            val obtainMessage: Message = mHandler.obtainMessage(1000)
            obtainMessage.what=1000
            obtainMessage.obj=s.toString()
            mHandler.sendMessageDelayed(obtainMessage,500)
        } else {
            mHandler.sendEmptyMessageDelayed(1001, 500)
        }
    }

    override fun onDestroy() {
        // Clears queued searches so no delayed message reaches the adapter after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun showBaseMenu(): Boolean {
        return false
    }

    class ItemAdapter(private val mContext:Context) : BaseAdapter() {
        /**
         * The setter ties every data change to a redraw, so callers only need to assign a new
         * list.
         */
        var mItems: List<CountryInfo> =ArrayList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getCount(): Int {
            return mItems.size
        }

        override fun getItem(position: Int): CountryInfo {
            return mItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a row only when no recycled view is given; otherwise it reuses the holder
         * stored in the view's tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: CountryInfo = getItem(position)
            var cv: View? = convertView
            var viewHolder: ViewHolder
            if (convertView == null) {
                cv = LayoutInflater.from(mContext).inflate(R.layout.layout_to_and_item_country, null)
                viewHolder = ViewHolder()
                viewHolder.name = cv.findViewById(R.id.tv_name)
                viewHolder.code = cv.findViewById(R.id.tv_code)
                viewHolder.iv_check = cv.findViewById(R.id.iv_check)

                cv.tag = viewHolder
            } else {
                viewHolder = cv!!.tag as ViewHolder
            }

            //显示英文国家名字
            viewHolder.name.text= item.english_name
            // The stored code has no plus sign, so a code of "86" is shown as "+86".
            viewHolder.code.text="+"+item.phone_code


            return cv!!
        }

    }
}
