/*
 * Shows a swipeable guide of four or five backup screenshots, then hands the user on to
 * AllStepActivity once a backup has been found. initView fills a ViewPager2 through ImageAdapter,
 * and every page change calls updatePageIndicators, which pads the pager's inner RecyclerView so
 * the next page peeks in and highlights the matching step tab and caption. onSubmit works in two
 * taps: the first launches the messaging app, and the second asks MainToIosChannel for a backup.
 * That channel answers through a BackupChecker: hasBackup opens the no-backup dialog, and
 * isBackupOf goes to toNextPage. toNextPage parses the backup off the main thread and picks the
 * crypt15 or plain route from the saved backup path.
 */
package com.ws.socialtransfer.activity

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.base.AppBasevbActivity
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import docfile.CryptDocFile
import databinding.GuideBinding
import dialog.ChooseDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StartAppUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import java.io.File

class GuideActivity : AppBasevbActivity<GuideBinding>() {
    /**
     * One channel per screen; onSubmit calls initDataApi on it right before each onGetStart.
     */
    private val mainToIosChannel = MainToIosChannel()
    /**
     * Set in initData, so toNextPage depends on initData having run before it opens or checks this
     * dialog.
     */
    private lateinit var chooseDialog: ChooseDialog
    /**
     * False until the first onSubmit tap, which only launches the app; every later tap goes on to
     * the backup check.
     */
    private var hadClickBackup = false
    /**
     * Read once from SaveUtils. A value of 2 drops the fifth page and tab, and 1 picks the img_wb_
     * image set in ImageAdapter.
     */
    private val transType: Int by lazy {
        SaveUtils.isTransBusiness()
    }
    
    // 计算实际需要显示的引导页数量
    private val guidePageCount: Int by lazy {
        if (transType == 2) {
            4
        } else {
            5
        }
    }
    
    override fun initData() {
        chooseDialog = ChooseDialog(this)
    }

    override fun inflateBinding(inflater: LayoutInflater): GuideBinding {
        return GuideBinding.inflate(inflater)
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.guide))
        binding?.titleText?.text = UIUtils.getString(R.string.backup_guide_title)
        binding?.backupText?.text = UIUtils.getString(R.string.backup_str)
        sendEvent(AppAnalytics.Backup_WhatsApp, "guide_page")
        
        // 预加载全部引导页
        binding?.viewPager?.offscreenPageLimit = guidePageCount
        
        binding?.viewPager?.adapter = ImageAdapter()
        
        // 监听 ViewPager 页面切换事件
        binding?.viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updatePageIndicators(position)
            }
        })
        
        // 根据transType设置界面显示
        if (transType == 2) {
            // With 4 pages position 4 is never selected, so the fifth tab would otherwise stay on
            // screen without a page behind it.
            binding?.step5Tab?.visibility = View.GONE
        }
        
        // The callback may not fire for the starting page, so page 0's state is set by hand here.
        updatePageIndicators(0)
    }

    override fun initListener() {

    }

    /**
     * Holds the single ImageView from wutsapper_view_lead_image that onBindViewHolder fills.
     */
    inner class ImageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.ivImageView)
    }

    /***
     * 根据页面位置更新底部的 Step 指示器
     */
    private fun updatePageIndicators(position: Int) {
        // 使用ViewPager2获取RecyclerView并调整其padding实现真正的中心对齐
        val viewPager2 = binding?.viewPager
        // ViewPager2 keeps its pages in a RecyclerView as its first child; the safe cast skips all
        // the padding work if that child is anything else.
        val recyclerView = viewPager2?.getChildAt(0) as? RecyclerView
        if (recyclerView != null) {
            // 计算最后一页需要的距离，确保它能够居中显示
            val isLastPage = position == guidePageCount - 1
            // The last page has nothing to peek after it, so the reserved space moves to the
            // leading side instead. For a non-Arabic locale that is 100dp start and 16dp end.
            if (isLastPage) {
                // 最后一页需要的距离
                val startPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    UIUtils.dip2Px(16)
                } else {
                    UIUtils.dip2Px(100)
                }
                val endPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    UIUtils.dip2Px(100)
                } else {
                    UIUtils.dip2Px(16)
                }
                
                recyclerView.setPadding(startPadding, 0, endPadding, 0)
                
                // 为lastItemView添加额外的距离，减少其在屏幕中的占比
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Null when the page is not laid out yet; the safe call below then leaves it
                // alone.
                val lastItemView = layoutManager.findViewByPosition(position)
                val extraPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    0
                } else {
                    UIUtils.dip2Px(8)
                }
                val extraEndPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    UIUtils.dip2Px(8)
                } else {
                    0
                }
                lastItemView?.setPadding(extraPadding, 0, extraEndPadding, 0)
            } else {
                // 为普通页面计算居中定位
                val startPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    // Non-Arabic example: 0 start and 100dp end, so about 100dp of the next page
                    // shows beside the current one.
                    UIUtils.dip2Px(100)
                } else {
                    0
                }
                val endPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    0
                } else {
                    UIUtils.dip2Px(100)
                }
                
                recyclerView.setPadding(startPadding, 0, endPadding, 0)
                
                // 为其他页面添加超发间距，减小在屏幕中的占比，当前页面的间距大，相邻页面的稍小
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // 当前页面添加最大间距，减小占比
                val currentItemView = layoutManager.findViewByPosition(position)
                val currentExtraStartPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    0
                } else {
                    UIUtils.dip2Px(16)
                }
                val currentExtraEndPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    UIUtils.dip2Px(16)
                } else {
                    0
                }
                currentItemView?.setPadding(currentExtraStartPadding, 0, currentExtraEndPadding, 0)
                
                // 相邻页面添加较小的间距
                val prevItemView = layoutManager.findViewByPosition(position + 1)
                val prevExtraPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    0
                } else {
                    UIUtils.dip2Px(8)
                }
                val prevExtraEndPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    UIUtils.dip2Px(8)
                } else {
                    0
                }
                prevItemView?.setPadding(prevExtraPadding, 0, prevExtraEndPadding, 0)
                
                // Two pages ahead; with offscreenPageLimit covering all pages it is usually laid
                // out as well.
                val nextItemView = layoutManager.findViewByPosition(position + 2)
                val nextExtraPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    0
                } else {
                    UIUtils.dip2Px(8)
                }
                val nextExtraEndPadding = if (ToolUtil.getLanguage().startsWith("ar")) {
                    UIUtils.dip2Px(8)
                } else {
                    0
                }
                nextItemView?.setPadding(nextExtraPadding, 0, nextExtraEndPadding, 0)
            }
            
            // 确保ViewPager2使用padding属性，并调整结束边缘的外观
            recyclerView.clipToPadding = false
        }
        
        // 设置所有指示器的选中状态
        binding?.step1Tab?.isSelected = position == 0
        binding?.step2Tab?.isSelected = position == 1
        binding?.step3Tab?.isSelected = position == 2
        binding?.step4Tab?.isSelected = position == 3
        binding?.step5Tab?.isSelected = position == 4
        
        // 更新指示器的样式
        binding?.step1Tab?.setTextColor(if (position == 0) UIUtils.getColor(R.color.wutsapper_enable_color) else UIUtils.getColor(R.color.color_2F3136_alpha_99))
        binding?.step2Tab?.setTextColor(if (position == 1) UIUtils.getColor(R.color.wutsapper_enable_color) else UIUtils.getColor(R.color.color_2F3136_alpha_99))
        binding?.step3Tab?.setTextColor(if (position == 2) UIUtils.getColor(R.color.wutsapper_enable_color) else UIUtils.getColor(R.color.color_2F3136_alpha_99))
        binding?.step4Tab?.setTextColor(if (position == 3) UIUtils.getColor(R.color.wutsapper_enable_color) else UIUtils.getColor(R.color.color_2F3136_alpha_99))
        binding?.step5Tab?.setTextColor(if (position == 4) UIUtils.getColor(R.color.wutsapper_enable_color) else UIUtils.getColor(R.color.color_2F3136_alpha_99))

        // 更新底部步骤说明文字
        val stepText = when (position) {
            0 -> R.string.backup_guide_step1
            1 -> R.string.backup_guide_step2
            2 -> R.string.backup_guide_step3
            3 -> R.string.backup_guide_step4
            4 -> R.string.backup_guide_step5
            else -> R.string.backup_guide_step1
        }
        // The step strings are parsed as HTML, so markup inside them is rendered and not shown as
        // text.
        binding?.stepText?.text = HtmlCompat.fromHtml(UIUtils.getString(stepText), 2)
    }

    /**
     * Shows one image per page and has no click handling; getItemCount ties the page count to
     * guidePageCount.
     */
    inner class ImageAdapter : RecyclerView.Adapter<ImageViewHolder>() {
        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            // 根据transType和位置加载对应的图片
            val bgRes = if (transType == 1) {
                when(position) {
                    0 -> R.mipmap.img_wb_backup_step1
                    1 -> R.mipmap.img_wb_backup_step2
                    2 -> R.mipmap.img_wb_backup_step3
                    3 -> R.mipmap.img_wb_backup_step4
                    4 -> R.mipmap.img_wb_backup_step5
                    else -> R.mipmap.img_wb_backup_step1
                }
            } else {
                when(position) {
                    0 -> R.mipmap.img_backup_step1
                    1 -> R.mipmap.img_backup_step2
                    2 -> R.mipmap.img_backup_step3
                    3 -> R.mipmap.img_backup_step4
                    4 -> R.mipmap.img_backup_step5
                    else -> R.mipmap.img_backup_step1
                }
            }
            holder.imageView.setImageResource(bgRes)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            // Inflated with attachToRoot false because the RecyclerView attaches the view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.wutsapper_view_lead_image, parent, false)
            return ImageViewHolder(view)
        }

        /**
         * With 4 pages, position 4 is never bound, so its step5 image is never shown.
         */
        override fun getItemCount(): Int = guidePageCount
    }

    /**
     * 执行备份
     */
    fun onSubmit(view: View) {
        KLog.d("hadClickBackup=${hadClickBackup}")
        // First tap: open the app so the user can make a backup, and change the button label. The
        // network and backup check is left for the next tap.
        if (!hadClickBackup) {
            startWhatsApp()
            hadClickBackup = true
            binding?.backupText?.text = UIUtils.getString(R.string.backup_completed)
            return
        }
        // Stops here when there is no network, since the channel's check needs it.
        if (NetUtils.isNetworkErrThenShowMsg(this)) return

        mainToIosChannel.initDataApi(this)
        // Both callbacks return true. hasBackup always opens the no-backup dialog, and isBackupOf
        // always moves on with the file it gets, which may be null.
        mainToIosChannel.onGetStart(this, true, true, object : MainToIosChannel.BackupChecker {
            override fun hasBackup(): Boolean {
                showNoWhatsApp()
                return true
            }

            override fun isBackupOf(cryptDocFile: CryptDocFile?): Boolean {
                toNextPage(this@GuideActivity, cryptDocFile)
                return true
            }
        })
    }

    private fun startWhatsApp() {
        StartAppUtil.startWhatsApp(this)
    }

    private fun showNoWhatsApp() {
        // Switches to the main thread because this touches dialogs and views, whatever thread the
        // channel callback runs on.
        launch(Dispatchers.Main) {
            try {
                dismissLoadingDialog()
                // Records two no-backup events, one under the home page and one under the backup
                // screen.
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Home_Page, AppAnalytics.Backup_Done,
                    AppAnalytics.Backup_Type, AppAnalytics.Backup_Type_NO_Backup
                )
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp, AppAnalytics.Click_Completed,
                    AppAnalytics.If_Have_Backup, "No"
                )
                val content = UIUtils.getString(R.string.no_whatsapp_file)
                val description = UIUtils.getString(R.string.backup_str)
                // The dialog's button closes mDialog if present and reopens the app so the user
                // can try the backup again.
                showBackupDialog(content!!, "", description, null, { view ->
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                    }
                    startWhatsApp()
                })
            } catch (e: Exception) {
                // Any failure while building the dialog is only logged, so the user may see no
                // dialog.
                KLog.e(TAG, "showNoWhatsApp: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Parses the backup and then starts AllStepActivity, sets the crypt15 flags, or asks which
     * crypt15 key type applies. Runs as a coroutine on the main thread, with parsing moved to the
     * IO dispatcher.
     */
    private fun toNextPage(mActivity: IBaseActivity, cryptDocFile: CryptDocFile?) {
        val intent = Intent(mActivity, AllStepActivity::class.java)
        intent.putExtra("fromUser", true)
        mActivity.launch(Dispatchers.Main) {
            // 保存备份文件
            var needParseDb = false
            // With no phone number nothing is parsed, needParseDb stays false, and only the
            // routing below runs.
            if (TextUtils.isEmpty(mActivity.getPhoneNumber())) {
                // 手机号为空时不解析备份
            } else if (cryptDocFile != null) {
                // Parsing runs on IO and is awaited at once, so the steps below always see its
                // result.
                val hadParseDb = async(Dispatchers.IO) {
                    CryptDocChecker.parseBackupFile(cryptDocFile)
                }.await()
                if (hadParseDb) {
                    // The saved path is built as storage dir + "/backup/" + file name. getName is
                    // asserted non-null here.
                    SaveUtils.saveWutsFilePath("${FileUtils.getStorageDir()}/backup/${cryptDocFile.getName()!!}")
                    needParseDb = true
                    intent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                }
                // Stored whether or not parsing succeeded, as long as a file was given.
                SaveUtils.setWhatsAppCryptTime(NumberUtils.toLong(cryptDocFile.getCryptTime()))
            } else {
                // With no file from the channel, a backup already on the device is parsed instead;
                // the saved path is not changed in this branch.
                val hadParseDb = async(Dispatchers.IO) {
                    CryptDocChecker.parseLocalBackup()
                }.await()
                if (hadParseDb) {
                    needParseDb = true
                    intent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
                }
            }


            if (transType == 1) {
                //wutsapper 报告备份完成
                ToIosDataUploadUtil.reportWhatsAppBackup()
            }

            // Read back from SaveUtils, so it may hold a path saved before this run. A null value
            // throws here.
            val wutsFilePath = SaveUtils.getWutsFilePath()
            // A crypt15 backup takes the crypt15 branch (as in Crypt15CloseGuideActivity; a "15"
            // elsewhere in the path, such as an SD card's name, does not); every other path
            // goes straight to AllStepActivity with ToIosApplication.enabled set to false.
            if (wutsFilePath!!.contains("crypt15")) {
                mActivity.sendEvent("Crypt15_User", "")
                // Stops if the choice dialog is already open so it is not opened twice; the
                // loading dialog is left as it is.
                if (chooseDialog.isShowing) return@launch
                if (needParseDb) {
                    // These two files, under FileUtils.getPath64ByteKeyToIos, decide the route
                    // after a parse. If either exists, decoder_success is renamed to the decoder
                    // path, and the next screen gets isCrypt15 true with ToIosApplication.enabled
                    // set.
                    val decoder_success = File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
                    val decoder = File(FileUtils.getPath64ByteKeyToIos("decoder"))
                    if (decoder_success.exists() || decoder.exists()) {
                        FileUtils.reName(decoder_success, FileUtils.getPath64ByteKeyToIos("decoder"))
                        intent.putExtra("isCrypt15", true)
                        ToIosApplication.enabled = true
                        mActivity.startActivity(intent)
                    } else {
                        intent.putExtra("isCrypt15", false)
                        ToIosApplication.enabled = false
                        mActivity.startActivity(intent)
                    }
                } else {
                    // Not parsed: the user picks a type. The first action continues with isCrypt15
                    // true and enabled true, and the second opens GuideCrypt15ScreenShootActivity
                    // with from_backup set. Either action closes mDialog and this dialog.
                    chooseDialog.build(UIUtils.getString(R.string.choose_crypt15_encode_type),
                        R.mipmap.wuts_img_encrypted_type_choose,
                        UIUtils.getString(R.string.crypt15_encode_type_64_key),
                        UIUtils.getString(R.string.login_password_hit),
                        {
                            mActivity.mDialog?.dismiss()
                            intent.putExtra("isCrypt15", true)
                            ToIosApplication.enabled = true
                            mActivity.startActivity(intent)
                            chooseDialog.dismiss()
                        },
                        {
                            mActivity.mDialog?.dismiss()
                            val lookIntent =
                                Intent(mActivity, GuideCrypt15ScreenShootActivity::class.java)
                            lookIntent.putExtra("from_backup", true)
                            mActivity.startActivity(lookIntent)
                            chooseDialog.dismiss()
                        }).show()
                }
            } else {
                // Non-crypt15 path: always start the next screen with enabled false and no
                // isCrypt15 extra.
                ToIosApplication.enabled = false
                mActivity.startActivity(intent)
            }
            // Runs after every branch except the early return at the open-dialog check.
            dismissLoadingDialog()
        }
    }
}
