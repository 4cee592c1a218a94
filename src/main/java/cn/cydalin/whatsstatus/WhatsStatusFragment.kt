/*
 * Shows a tab-driven pager with an images page and a videos page, and copies new status media into
 * the app's status folder before posting a refresh event. The companion holds process-wide
 * statusPaths and permissionGranted values, which initData resets. initView fills the page and tab
 * lists and subscribes to the WaWb change event. On first open it posts that event; on later opens
 * it starts the copy directly. startCopyTask lists files either by path or by document URI,
 * depending on hasStoragePermission, and onResume retries the copy once access first appears.
 */
package cn.cydalin.whatsstatus

import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import cn.cydalin.whatsstatus.beans.WhatsStatusRefreshChangeEvent
import cn.cydalin.whatsstatus.beans.WhatsStatusWaWbChangeEvent
import cn.cydalin.whatsstatus.fragment.ImagesStatusFragment
import cn.cydalin.whatsstatus.fragment.VideoStatusFragment
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil

import com.google.android.material.tabs.TabLayout

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class WhatsStatusFragment : BaseFragment() {

    /**
     * Position 0 is the images page and position 1 is the videos page; the adapter's item count
     * and lookups read this list, so it must be filled before the pager asks for pages.
     */
    private val fragments = mutableListOf<IBaseFragment>()
    private val tabTitles = mutableListOf<String>()
    /**
     * Each index matches the tab position it was added at, which lets the selection listener
     * restyle tabs by index.
     */
    private val tabViews = mutableListOf<View>()

    private lateinit var demoCollectionAdapter: StatusPagerAdapter

    companion object {

        /**
         * Lives in the companion, so every instance shares it; initData clears it to null.
         */
        private var statusPaths: List<String>? = null
        /**
         * Set to true by checkStoragePermission whenever some access route is found, and reset to
         * false in initData; onResume reads it to decide whether to retry the copy.
         */
        private var permissionGranted = false

        fun getStatusPaths(): List<String>? {
            return statusPaths
        }

        fun setStatusPaths(paths: List<String>?) {
            statusPaths = paths
        }

        fun isPermissionGranted(): Boolean {
            return permissionGranted
        }

        fun setPermissionGranted(granted: Boolean) {
            permissionGranted = granted
        }

        fun newInstance(): WhatsStatusFragment {
            val fragment = WhatsStatusFragment()
            return fragment
        }

    }

    /**
     * Inflates a custom tab view and inserts it at the given position. It needs the fragment's
     * view to exist, because requireView throws otherwise.
     */
    private fun addTab(title: String, index: Int, selected: Boolean) {
        val view = View.inflate(requireContext(), R.layout.wuts_whats_status_layout_tab_view, null)

        val tvTab = view.findViewById<TextView>(R.id.tvTab)
        tvTab.text = title

        // Only the first tab starts bold, so the initial styling matches the tab that initView
        // adds as selected.
        if (index == 0) {
            tvTab.typeface = Typeface.DEFAULT_BOLD
        } else {
            tvTab.typeface = Typeface.DEFAULT
        }

        val tab = requireView().findViewById<TabLayout>(R.id.whatsStatusTab).newTab()

        tab.customView = view

        requireView().findViewById<TabLayout>(R.id.whatsStatusTab).addTab(tab, index, selected)


        tabViews.add(view)
    }

    override fun layoutId(): Int {
        return R.layout.wuts_fragment_whats_status
    }

    /**
     * Clearing the shared flags first means the permission check below reflects the current state
     * rather than an earlier instance's result.
     */
    override fun initData() {
        statusPaths = null

        permissionGranted = false

        checkStoragePermission()




        demoCollectionAdapter = StatusPagerAdapter(this)

        // With swiping turned off, the tab strip is the only way to change pages, so the pager and
        // tabs cannot drift apart.
        requireView().findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false

        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = demoCollectionAdapter

        requireView().findViewById<TabLayout>(R.id.whatsStatusTab).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // Jumps without smooth scrolling, then bolds only the tab whose position
                    // equals its index in tabViews.
                    requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(it.position, false)

                    tabViews.forEachIndexed { index, view ->
                        val tvTab = view.findViewById<TextView>(R.id.tvTab)
                        if (tab.position == index) {
                           tvTab.typeface = Typeface.DEFAULT_BOLD
                        } else {
                            tvTab.typeface = Typeface.DEFAULT
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })
    }

    override fun initView() {

        fragments.add(ImagesStatusFragment.newInstance())
        fragments.add(VideoStatusFragment.newInstance())

        tabTitles.add(UIUtils.getString(R.string.tab_image))
        tabTitles.add(UIUtils.getString(R.string.tab_video))

        addTab(tabTitles[0], 0, true)
        addTab(tabTitles[1], 1, false)

        // Each WaWb change re-checks access and reruns the copy; bindToLifecycle ties the
        // subscription to this fragment.
        RxBus.getInstance().register(WhatsStatusWaWbChangeEvent::class.java, bindToLifecycle()) {
            KLog.d("WhatsStatusWaWbChangeEvent")
            checkStoragePermission()
            startCopyTask()
        }

        // On the first ever open, the flag is stored and the event is posted, so the copy runs
        // through the subscriber above; afterwards it runs directly.
        if (!SaveUtils.isOpenWhatsStatus()) {
            SaveUtils.saveIsOpenWhatsStatus(true)
            RxBus.getInstance().post(WhatsStatusWaWbChangeEvent())
        } else {
            startCopyTask()
        }

    }


    inner class StatusPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        /**
         * Example: after initView adds both pages, this returns 2.
         */
        override fun getItemCount(): Int = fragments.size

        override fun createFragment(position: Int): Fragment {
            return fragments[position] as Fragment
        }
    }

    override fun lazyLoad(view: View) {}

    /**
     * Returns true if hasStoragePermission holds, or if a new or old status URI, or the media URI,
     * can be obtained for the saved listener type. It marks permissionGranted in each of those
     * cases, and leaves the flag untouched when returning false.
     */
    private fun checkStoragePermission(): Boolean {
        if (!hasStoragePermission()) {
            val newUri = DocumentFileHelper.getNewWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())
            val oldUri = DocumentFileHelper.getOldWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())
            if (newUri != null || oldUri != null) {
                permissionGranted = true
                return true
            }
            val mediaUri = DocumentFileHelper.getAndroidMediaUri(UIUtils.getContext())
            if (mediaUri != null) {
                permissionGranted = true
                return true
            }
            KLog.d(" no permission")
            return false
        }
        permissionGranted = true
        return true
    }


    // Copies new status files into the app folder; names already copied or deleted are
    // kept as a comma-separated list so they are skipped on later runs.
    private fun startCopyTask() {
        if (!checkStoragePermission()) {
            KLog.d(TAG, "startCopyTask no permission")
            return
        }

        KLog.d(TAG, "startCopyTask")

        SaveUtils.getListenerWhatsStatusType()
        // With direct storage permission, files are read by path; otherwise they are read by
        // document URI.
        if (hasStoragePermission()) {
            launch {

                val list = WhatsStatusesUtil.android11BelowPathAllFilePath.toMutableList()
                KLog.d(TAG, "startCopyTask list size:${list.size}")
                val deleteFiles = SaveUtils.getWhatsStatusDeleteFileNames()
                val copyNames = SaveUtils.getWhatsStatusHadCopyFileNames()
                // Copied names are kept as a string of ",name" entries. For example,
                // ",a.jpg,b.mp4" becomes ",a.jpg,b.mp4,c.jpg" after c.jpg is copied.
                val checkString = StringBuffer(copyNames)
                // Sorts ascending by last-modified time, so older files are copied and recorded
                // first. Times 200 and 100 give 1, placing 200 after 100.
                list.sortWith { o1, o2 ->
                    val modifiedTime = NumberUtils.toLong(File(o1).lastModified())
                    val modifiedTime2 = NumberUtils.toLong(File(o2).lastModified())
                    if (modifiedTime > modifiedTime2) {
                        1
                    } else if (modifiedTime < modifiedTime2) {
                        -1
                    } else {
                        0
                    }
                }
                list.forEach {
                    val tempFile = File(it)
                    val fileName = "," + tempFile.name
                    // Names listed in the delete record are skipped entirely; they are neither
                    // copied nor added to the copied list.
                    if (!TextUtils.isEmpty(deleteFiles) && deleteFiles!!.contains(fileName)) {
                        return@forEach
                    }
                    // The leading comma in fileName keeps matches aligned to entry starts within
                    // the stored list.
                    if (!checkString.contains(fileName)) {
                        FileUtils.copyFileNoDelete(it, WhatsStatusesUtil.whatsStatusPath.plus(tempFile.name))
                        checkString.append(fileName)
                    }
                }

                // The list is stored only after the loop ends, so names copied during a run are
                // saved only if the run finishes.
                SaveUtils.saveWhatsStatusHadCopyFileNames(checkString.toString())

                KLog.d(TAG, "startCopyTask copy end")

                RxBus.getInstance().post(WhatsStatusRefreshChangeEvent())

                // Waits half a second after posting the refresh, then dismisses the loading dialog
                // on the main thread, but only while the coroutine is still active.
                delay(500L)

                withContext(Dispatchers.Main) {
                    if (isActive) {
                        dismissLoadingDialog()
                    }
                }
            }

        } else {
            launch {
                val waUri = DocumentFileHelper.getNewWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())
                val wbUri = DocumentFileHelper.getOldWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())

                // Either URI is enough to proceed; if both are null, nothing is copied, yet the
                // dialog is still dismissed below.
                if (waUri != null || wbUri != null) {


                    val deleteFiles = SaveUtils.getWhatsStatusDeleteFileNames()
                    val copyNames = SaveUtils.getWhatsStatusHadCopyFileNames()

                    val checkString = StringBuffer(copyNames)

                    // Entries carry a name, URI and modified time, so sorting and copying here
                    // work without file paths.
                    val list = WhatsStatusesUtil.pathAllFileAndroid11Above.toMutableList()

                    KLog.d(TAG, "startCopyTask list size:${list.size}")
                    list.sortWith { o1, o2 ->
                        val modifiedTime1 = o1.fileModifyTime
                        val modifiedTime2 = o2.fileModifyTime
                        if (modifiedTime1 > modifiedTime2) {
                            1
                        } else if (modifiedTime1 < modifiedTime2) {
                            -1
                        } else {
                            0
                        }
                    }


                    list.forEach {
                        val fileName = "," + it.fileName
                        if (!TextUtils.isEmpty(deleteFiles) && deleteFiles!!.contains(fileName)) {
                            return@forEach
                        }

                        if (!checkString.contains(fileName)) {
                            // The final false is passed through to copyFileFromWA; the destination
                            // is the status folder plus the entry's name.
                            DocumentFileHelper.copyFileFromWA(UIUtils.getContext(), it.fileUri, WhatsStatusesUtil.whatsStatusPath + "/" + it.fileName, false)
                            checkString.append(fileName)
                        }
                    }

                    SaveUtils.saveWhatsStatusHadCopyFileNames(checkString.toString())

                    KLog.d(TAG, "startCopyTask copy end")

                    RxBus.getInstance().post(WhatsStatusRefreshChangeEvent())
                } else {
                    KLog.d(TAG, "startCopyTask no permission")
                }

                delay(500L)

                withContext(Dispatchers.Main) {
                    if (isActive) {
                        dismissLoadingDialog()
                    }
                }
            }

        }
    }


    override fun onResume() {
        super.onResume()

        // Runs only while neither the flag nor direct permission holds. Once access is granted
        // elsewhere and the user returns, checkStoragePermission sets the flag, so later resumes
        // skip this retry.
        if (!permissionGranted && !hasStoragePermission()) {
            if (checkStoragePermission()) {
                KLog.d(TAG, "checkHadDirPermission startCopyTask")
                startCopyTask()
            }
        }

    }

}
