/*
 * Shows the device's contacts in a list indexed by first letter, with a side bar of letters, once
 * READ_CONTACTS is granted. initView wires up pull-to-refresh, the settings button, the side bar
 * and a scroll listener, then asks for the permission. Once it is granted, showContactsList
 * switches the views and loadData runs in a coroutine: it reads contacts, drops duplicates, gives
 * each one an index letter, sorts them and hands the result to the adapter on the main thread. If
 * it is denied, the permission panel is shown or the app settings screen is opened, and
 * onActivityResult checks again when the user comes back.
 */
package com.ws.socialtransfer.activity.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AppBaseActivity
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.views.sidebar.SideBar
import kotlinx.android.synthetic.main.wuts_to_ios_activity_contacts_list.*
import kotlinx.android.synthetic.main.wuts_to_ios_view_contact_empty.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permission.PermissionCallback
import permission.PermissionRequest
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import contact.ContactManager
import contact.ContactInfo

class ContactsListActivity : AppBaseActivity() {

	private lateinit var calendarAdapter: ContactsAdapter
	private lateinit var linearLayoutManager: LinearLayoutManager
	private lateinit var emptyView: View
	/**
	 * Pull-to-refresh resets this to 0. loadData replaces the adapter data when it is 0 and
	 * appends otherwise.
	 */
	private var pageIndex = 0 //页码
	private lateinit var contactManager: ContactManager
	/**
	 * Loads 1 and 2 use the cache. Load 3 clears it first and resets the counter, so loads 3, 6, 9
	 * and so on read fresh data.
	 */
	private  var reloadCount = 0 //每加载3次清除一次联系人缓存

	override fun layoutId(): Int {
		return R.layout.wuts_to_ios_activity_contacts_list
	}
	override fun initData() {
		sendEvent("Click_Contact", "")
		calendarAdapter = ContactsAdapter()
		linearLayoutManager = LinearLayoutManager(this)
		rvDataList.layoutManager = linearLayoutManager
		// This view is inflated without a parent. Its tvEmptyInfo text is later switched between
		// loading, empty-list and permission-denied messages.
		emptyView = layoutInflater.inflate(R.layout.wuts_to_ios_view_contact_empty, null)
		calendarAdapter.setEmptyView(emptyView)
		rvDataList.adapter = calendarAdapter
		contactManager = ContactManager(UIUtils.getContext())
	}

	override fun initView() {
		initToolBar(this, getString(R.string.my_contacts))
		// Without the permission a refresh only stops the spinner, so the indicator does not keep
		// spinning.
		swipeRefresh.setOnRefreshListener {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				swipeRefresh.isRefreshing = false
				return@setOnRefreshListener
			}
			pageIndex = 0
			requestPermission2()
		}
		// This first request on opening only shows the permission panel when denied. Denials
		// through requestPermission2 go to dealNoPermission instead.
		PermissionRequest.with(this).permission(CONTACT_PERMISSIONS).request(object : PermissionCallback {
			override fun onDenied(permissions: MutableList<String>, never: Boolean) {
				showPermissionDenied()
			}

			override fun onGranted(permissions: MutableList<String>, all: Boolean) {
				requestPermission2()
			}
		})
		tvPermissionRequest.setOnClickListener {

			//手动跳转
			if (!PermissionRequest.isGranted(this, Manifest.permission.READ_CONTACTS)) {
				// Request code 110012 makes onActivityResult check the permission again when the
				// user returns from the settings screen.
				val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				val uri: Uri = Uri.fromParts("package",UIUtils.getPackageName(), null)
				intent.data = uri
				startActivityForResult(intent, 110012)
			} else {
				requestPermission2()
			}
		}
		rvDataList.requestFocus()
		// When a letter is picked, the list scrolls so that the adapter's first row for that
		// letter sits at the top. The letter is also highlighted and shown in tvStartName.
		// onChooseEnd does nothing, so the overlay stays visible.
		hintSideBar.setOnChooseLetterChangedListener(object : SideBar.OnChooseLetterChangedListener{
			override fun onChooseLetter(s: String?, position: Float) {
				s?.let {
					val onScrollPosition = calendarAdapter.getPositionForLetter(s)
					calendarAdapter.setSelectedLetter(s)
					linearLayoutManager.scrollToPositionWithOffset(onScrollPosition, 0)
					tvStartName.text = s
					tvStartName.visibility = View.VISIBLE
				}
			}

			override fun onChooseEnd() {

			}
		})
		rvDataList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

			}

			// The index letter is updated only when scrolling stops, not on every scroll step.
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					updateStartWorkName()
				}
			}

		})

	}

	/**
	 * If the permission is still missing, this waits 1 s and then opens the app details settings
	 * on the main thread, but only while the coroutine is still active. Errors from starting that
	 * screen are caught and printed.
	 */
	private fun dealNoPermission() {
		if (!PermissionRequest.isGranted(this, Manifest.permission.READ_CONTACTS)) {
			launch {
				delay(1000)//延迟1s
				withContext(Dispatchers.Main) {
					if (isActive) {
						try {
							val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
							val uri: Uri = Uri.fromParts("package",UIUtils.getPackageName(), null)
							intent.data = uri
							startActivityForResult(intent, 110012)
						} catch (e: Exception) {
							e.printStackTrace()
						}
					}
				}
			}

		} else {
			showPermissionDenied()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Request 110011 with RESULT_OK is passed back to the caller as RESULT_OK, and this screen
		// closes.
		if (requestCode == 110011 && resultCode == Activity.RESULT_OK) {
			//返回上一级页面
			setResult(Activity.RESULT_OK)
			finish()
		} else if (requestCode == 110012) {
			// After returning from settings, an empty denied list means the request runs again,
			// which leads to loading. Any remaining denial shows the panel.
			val deniedPermissions = getDeniedPermissions(CONTACT_PERMISSIONS)
			if (deniedPermissions.isEmpty()) {
				requestPermission2()
			} else {
				showPermissionDenied()
			}
		}
	}

	private fun loadData() {
		launch {

			reloadCount++
			if (reloadCount >= 3) {
				contactManager.clearCache()
				reloadCount = 0
			}
			// If this returns null, the lists stay empty and the adapter shows the empty view.
			val dataList = contactManager.getContacts(false)

			val contactDataList = ArrayList<ContactInfo>()
			val contactInfoAlarmList = ArrayList<ContactInfo>()//（#）标识的这类联系人
			val dataStartWorkList = ArrayList<String>()
			val mapSameName = HashMap<String, String>()//用于辨别是否有相同名字重复的联系人
			dataList?.let {
				for (data in dataList) {
					// The pinyin of the name is used in the duplicate key and as the last fallback
					// for the display name.
					val pinyin = PinyinUtil.toPinyin(data.name)
					// The display name falls back to the first organization name, then to the
					// pinyin. A contact is skipped entirely if its pinyin or its final display
					// name is still empty.
					if (TextUtils.isEmpty(data.displayName)) {
						val organizations = data.organizations
						if (organizations != null && organizations.isNotEmpty()) {
							data.displayName = organizations[0].name
						}
					}
					if (TextUtils.isEmpty(data.displayName) && !TextUtils.isEmpty(pinyin)) {
						data.displayName = pinyin
					}
					if (!TextUtils.isEmpty(pinyin) && !TextUtils.isEmpty(data.displayName)) {
						//过滤重复的联系人名称，过滤的前提是联系人名称相同并且拼音也相同
						val linxiName = pinyin.trim().replace(" ", "").replace("+", "").replace("(", "").replace(")", "").replace("-", "").replace("#", "").replace("*", "").replace("=", "")
						if (mapSameName.containsKey(data.displayName) && mapSameName[data.displayName] == linxiName) {
							continue
						}
						mapSameName[data.displayName] = linxiName
						if (!TextUtils.isEmpty(data.displayName)) {
							// Each distinct index letter goes into dataStartWorkList only once, so
							// the side bar lists each letter a single time.
							data.startWithWord = PinyinUtil.firstLetter(data.displayName)
							if (!PinyinUtil.isLetter(data.startWithWord)) {
								//不是26字母则替换为#
								data.startWithWord = "#"
							}
							if (!dataStartWorkList.contains(data.startWithWord)) {
								dataStartWorkList.add(data.startWithWord)
							}
						}
						if (TextUtils.isEmpty(data.startWithWord)) {
							//不存在首字母，给他设置成#
							data.startWithWord = "#"
							//把#添加到字母表中
							if (!dataStartWorkList.contains("#")) {
								dataStartWorkList.add(data.startWithWord)
							}
						}
						// "#" contacts are kept apart so they can be sorted by name and added
						// after the lettered ones.
						if (data.startWithWord == "#") {
							//属于#标识的这类联系人
							contactInfoAlarmList.add(data)
						} else {
							contactDataList.add(data)
						}
					}
				}

			}
			KLog.d("dataList=" + contactDataList.size)
			if (contactDataList.isNotEmpty()) {
				//将正常的数据进行排序从小到大排序，没有首字母的排在最后
				contactDataList.sortWith(java.util.Comparator { p0,p1-> if (p0?.startWithWord == null) 1 else if (p1?.startWithWord == null) -1 else p0.startWithWord.compareTo(p1.startWithWord, true)})
				//将#类型的数据进行排序从小到大排序
				contactInfoAlarmList.sortWith(java.util.Comparator { p0,p1-> (p0?.displayName ?:"").compareTo(p1?.displayName ?:"", true)})
				//将#类型的数据合并到正式数据的集合
				contactDataList.addAll(contactInfoAlarmList)
				//字母表排序，#排在最后
				dataStartWorkList.sortWith(java.util.Comparator { p0, p1->  if(p0 == "#") 1 else if(p1 == "#") -1 else p0!!.compareTo(p1!!, true)})
				// The side bar is shown only when at least one contact has a letter. A list of
				// only "#" contacts hides it.
				hintSideBar.visibility = View.VISIBLE
			} else {
				//如果都没有正常数据，直接就进行#类型的排序
				contactDataList.addAll(contactInfoAlarmList)
				contactDataList.sortWith(java.util.Comparator { p0,p1-> (p0?.displayName ?:"").compareTo(p1?.displayName ?:"", true)})
				hintSideBar.visibility = View.GONE
			}
			KLog.d("dataStartWorkList=$dataStartWorkList")
			withContext(Dispatchers.Main) {
				// Skips the UI update when the synthetic lookup for swipeRefresh returns null.
				if(swipeRefresh == null) {
					return@withContext
				}
				if (pageIndex == 0) {
					calendarAdapter.setNewData(contactDataList)
				} else {
					calendarAdapter.addData(contactDataList)
				}
				// allContacts belongs to the companion object, so it is shared across instances of
				// this activity. It is replaced with the adapter's full data after each load.
				allContacts.clear()
				allContacts.addAll(calendarAdapter.data)
				hintSideBar.setData(dataStartWorkList)
				dismissLoadingDialog()
				swipeRefresh.isRefreshing = false
				emptyView.tvEmptyInfo.text = UIUtils.getString(R.string.wuts_contact_list_null)
				// Syncs the overlay letter and the side bar with the first visible row right after
				// new data arrives.
				updateStartWorkName()
			}
		}
	}


	/**
	 * Resets the same loading UI that the end of loadData resets.
	 */
	override fun onLaunchCrash() {
		super.onLaunchCrash()
		dismissLoadingDialog()
		swipeRefresh.isRefreshing = false
		emptyView.tvEmptyInfo.text = UIUtils.getString(R.string.wuts_contact_list_null)
	}

	fun pageType(): Int {
		return 0
	}

	private fun updateStartWorkName() {
		val firstPos = linearLayoutManager.findFirstVisibleItemPosition()
		if (firstPos < calendarAdapter.data.size) {
			if(calendarAdapter.data.isNotEmpty()) {
				// Every item that loadData adds has startWithWord set, either to a letter or to
				// "#"; the !! relies on that.
				val startLeter = (calendarAdapter.getItem(firstPos) as ContactInfo).startWithWord!!
				calendarAdapter.setSelectedLetter(startLeter)
				hintSideBar.setStartWork(startLeter)
				tvStartName.text = startLeter
				tvStartName.visibility = View.VISIBLE
			}
		}
	}

	private fun showPermissionDenied() {
		viewPermissionRequest.visibility = View.VISIBLE
		tvMyContact.visibility = View.VISIBLE
		hintSideBar.visibility = View.GONE
		// The empty view's text changes to the permission-not-enabled message while the list is
		// hidden behind the request panel.
		emptyView.tvEmptyInfo.text = UIUtils.getString(com.ws.socialtransfer.R.string.contact_permission_has_not_been_enabled)
	}

	/**
	 * When granted, this leads to showContactsList and then loadData. When denied, it stops the
	 * refresh spinner and hands over to dealNoPermission.
	 */
	private fun requestPermission2() {
		PermissionRequest.with(this).permission(CONTACT_PERMISSIONS).request(object : PermissionCallback {
			override fun onDenied(permissions: MutableList<String>, never: Boolean) {
				swipeRefresh.isRefreshing = false
				dealNoPermission()
			}

			override fun onGranted(permissions: MutableList<String>, all: Boolean) {
				//显示联系人列表
				showContactsList()
			}
		})
	}

	private fun showContactsList() {
		viewPermissionRequest.visibility = View.GONE
		tvMyContact.visibility = View.GONE
		hintSideBar.visibility = View.VISIBLE
		emptyView.tvEmptyInfo.text = UIUtils.getString(com.ws.socialtransfer.R.string.loading)
		//加载数据
		loadData()
	}

	companion object {

		/**
		 * The same array is used by every permission request here and by the denied-permission
		 * check in onActivityResult.
		 */
		val CONTACT_PERMISSIONS = arrayOf(  Manifest.permission.READ_CONTACTS)

		private val allContacts = ArrayList<ContactInfo>() // 所有联系人


	}
}
