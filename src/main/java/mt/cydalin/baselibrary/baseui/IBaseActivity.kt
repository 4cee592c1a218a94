/*
 * Base activity that the app's screens extend, giving them shared lifecycle setup, permissions,
 * dialogs, toolbar styling and a coroutine scope. onCreate sets the language, drops a duplicate
 * launcher instance, runs a signing check and calls initContentView. It then registers an
 * activity-result launcher, sets up the window, progress helper and status bar, calls
 * initDataListenersViews and subscribes to exit events; onDestroy dismisses dialogs, cancels the
 * coroutine job and destroys the checker. The class is its own CoroutineScope on the IO
 * dispatcher, with a replaceable job and an error handler that dismisses the loading dialog and
 * calls onLaunchCrash. Touch dispatch drops taps arriving within 400 ms of the last accepted one
 * and hides the keyboard on taps outside the focused EditText.
 */
package mt.cydalin.baselibrary.baseui

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.enums.Display
import com.github.javiersantos.piracychecker.piracyChecker
import com.gyf.immersionbar.ImmersionBar
import com.mosect.ashadow.ShadowLayout
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import dialog.ConfirmDialogHelper

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.activity.WebActivity
import mt.cydalin.baselibrary.base.AppNativeJNI
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.bean.ExitAppEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.LanguageUtil
import mt.cydalin.baselibrary.utils.PermissionListener
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SPUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ProgressDialogHelper

abstract class IBaseActivity : RxAppCompatActivity(), CoroutineScope {

    /**
     * Marks a String parameter that names the kind of report sent by mail (for example
     * "transfer failed report").
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class CrashType

    /**
     * 判断需要申请的权限是否已经授予
     * [requestPermissions] Array<String>
     * @return List<String> denied permissions
     */
    open fun getDeniedPermissions(requestPermissions: Array<String>): List<String> {
        // Denied permissions keep the order of the input array; an empty input gives an empty
        // list, which requestPermission treats as everything granted.
        val result = mutableListOf<String>()
        requestPermissions.forEach {
            if (ContextCompat.checkSelfPermission(this, it)
                == PackageManager.PERMISSION_DENIED
            ) {
                result.add(it)
            }
        }
        return result
    }

    /**
     * 动态获取app权限，例如相机权限，内存权限等
     * [mRequestCode] 请求码<br></br>
     * [permissionListener] 权限回调<br></br>
     * [requestPermissions] 需要获取的权限<br></br>
     */
    fun requestPermission(
        mRequestCode: Int,
        permissionListener: PermissionListener,
        requestPermissions: Array<String>
    ) {
        // The code and listener are stored before asking because onRequestPermissionsResult
        // matches results by this code and reports through this listener; a second request before
        // the first result arrives overwrites both.
        this.mRequestCode = mRequestCode
        mPermissionListener = permissionListener
        // Only permissions not yet granted go to the system prompt.
        val deniedPermissions = getDeniedPermissions(requestPermissions)
        if (deniedPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                deniedPermissions.toTypedArray<String>(),
                mRequestCode
            )
        } else {
            // With nothing denied no prompt is shown and success is reported at once, inside this
            // call.
            mPermissionListener!!.permissionSuccess()
        }
    }


    /**
     * 验证所有授权
     * [grantResults] int[]<br></br>
     */
    open fun verifyPermisssions(grantResults: IntArray): Boolean {
        // An empty result array counts as failure rather than as "nothing denied".
        if (grantResults.isEmpty()) {
            return false
        }
        // A single entry that is not PERMISSION_GRANTED fails the whole request.
        grantResults.forEach {
            if (it != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * 隐藏软键盘
     */
    protected open fun hideSoftInput(binder: IBinder?) {
        // A null token, for example when nothing has focus, does nothing.
        binder?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * 显示软键盘
     */
    protected open fun showSoftInput(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Toolbar 返回按钮icon，可以自定义
     *
     * @return Int
     */
    protected open fun getToolBarBackIcon(): Int {
        return R.drawable.wutsapper_ic_icon16_back
    }

    /**
     * Launches default to the IO dispatcher, so UI work must switch to Dispatchers.Main. The
     * getter reads job on every access, so replacing job makes later launches attach to the new
     * one, and handler receives their uncaught failures.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO + handler

    //公用的变量
    @get:JvmName("contextValue")
    lateinit var context: Context
        /**
         * Set to this activity in onCreate; reading it before that throws
         * UninitializedPropertyAccessException.
         */
        protected set

    /** For callers that read context in its Java form. */
    fun getContext(): Context = context

    /**
     * Only initialised in onCreate when isInitStatusBar() returns true; the toolbar code checks
     * the same flag before touching it.
     */
    protected lateinit var immersionBar: ImmersionBar

    /*
    * toolbar
    */
    var mToolbar: Toolbar? = null
    private var mTitleView: TextView? = null
    internal var mBaseProgressHelper: ProgressDialogHelper? = null
    private var mPermissionListener: PermissionListener? = null
    /**
     * Last dialog from the show*Dialog helpers. It is passed back to ConfirmDialogHelper on the
     * next call and dismissed in onDestroyBaseActivity.
     */
    var mDialog: Dialog? = null       //dialog
    private var mRequestCode: Int = 0

    /**
     * Replaced in onCreate and after each coroutine failure in a live activity; cancel() in
     * onDestroyBaseActivity cancels whichever job is current.
     */
    internal var job: Job = Job()  //主要用于协程
    open var interceptable: Boolean = true //为false时不拦截快速连续点击

    /**
     * A touch-down is dropped when it comes less than this many milliseconds after the last
     * accepted one; lastTime only advances on accepted taps.
     */
    private val maxInterceptTime = 400L            //快速连续点击拦截上限时间
    private var lastTime: Long = 0                 //记录时间的辅助变量
    /**
     * Holds System.identityHashCode of each receiver passed to registerReceiver. Registering the
     * same receiver twice adds it twice, and each unregister removes one entry.
     */
    private val registeredReceivers = mutableListOf<Int>()

    /**
     * Set to the runtime class's simple name in onCreate; it stays empty before that.
     */
    var TAG = ""                            //log 标记
        @JvmName("tagValue") get

    /** For callers that read TAG in its Java form. */
    fun getTAG(): String = TAG

    private var launchActivityResultCallback: ILaunchActivityResultCallback? = null
    /**
     * Registered in onCreate. Results go to the callback set last through
     * setLaunchUriPermissionCallback, or nowhere if none is set.
     */
    lateinit var startActivitylaunch: ActivityResultLauncher<Intent>

    var activityOnPause: Boolean = false
    private var piracyChecker: PiracyChecker? = null
    private var piracyCheckerDisplay = Display.ACTIVITY

    /**
     * 用于设置sp文件
     */
    val preferences: SPUtils by lazy {
        SPUtils(applicationContext)
    }

    /**
     * 初始化内容
     */
    protected abstract fun initContentView()

    /**
     * Subclasses return false to skip ImmersionBar; immersionBar then stays uninitialised and
     * toolbar setup skips titleBar.
     */
    open fun isInitStatusBar(): Boolean {
        return true
    }

    /**
     * 初始化监听和界面
     */
    protected abstract fun initDataListenersViews()

    private fun getStringRes(id: Int): String {
        return UIUtils.getString(id)
    }

    /**
     * 初始化ToolBar
     */
    private fun innerInitToolBar(activity: Activity?, id: Int, title: String) {
        // A null activity leaves mToolbar and the action bar unchanged.
        if (activity == null) {
            return
        }
        // If the layout has no view with this id, mToolbar becomes null and the let block below
        // skips all navigation wiring.
        mToolbar = activity.findViewById<Toolbar>(id)

        if (isInitStatusBar()) {
            immersionBar.titleBar(mToolbar)
        }
        // The title is set before setSupportActionBar, through initToolBarText.
        initToolBarText(title)

        mToolbar?.let { tb ->
            setSupportActionBar(tb)
            tb.setNavigationIcon(getToolBarBackIcon())
            // Back navigation only finishes this activity.
            tb.setNavigationOnClickListener {
                finish()
            }

            setEllipsize(tb)

            setNaviButtonWith(tb)

        }

    }

    /**
     * 判断是否需要隐藏软键盘
     *
     * @param view EditText
     * @param event MotionEvent
     * @return Boolean
     */
    private fun isHideInput(view: View?, event: MotionEvent): Boolean {
        // Bounds come from getLocationInWindow, and only a tap strictly inside them keeps the
        // keyboard. For example, an EditText at (40, 300) sized 200x60 keeps it for a tap at (100,
        // 320) and hides it for (100, 400); a tap exactly on an edge counts as outside.
        if (view is EditText) {
            val location = intArrayOf(0, 0)

            view.getLocationInWindow(location)

            val left = location[0]
            val top = location[1]
            val bottom = top + view.height
            val right = left + view.width

            // 点击EditText的事件，忽略它。
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        // 如果焦点不是EditText则忽略
        return false
    }

    /**
     * 收集App数据埋点
     *
     * @param category String
     * @param action String
     * @param label String
     */
    fun sendEvent(category: String, action: String, label: String = ""): IBaseActivity {
        // Returns this so several events can be chained.
        DataAnalyticsUtil.sendEvent(category, action, label)
        return this
    }

    /**
     * 收集App数据埋点，可传多个参数
     */
    fun sendEventMore(category: String, vararg args: String): IBaseActivity {
        DataAnalyticsUtil.sendEventMore(category, *args)
        return this
    }

    /**
     * 设置标题使用中间省略的方式ellipsize
     *
     * @param toolbar Toolbar
     */
    private fun setEllipsize(toolbar: Toolbar) {
        try {
            // Reaches the Toolbar's private title TextView by reflection. If the field is missing
            // or holds null, the lookup or the cast throws and the catch leaves the title as it
            // was.
            val f = Toolbar::class.java.getDeclaredField("mTitleTextView")
            f.isAccessible = true
            val title = f.get(toolbar) as TextView
            title.ellipsize = TextUtils.TruncateAt.MIDDLE
            title.maxLines = 1
            title.fitsSystemWindows = false
            // The 50 here is raw pixels, unlike the dip2Px values used elsewhere.
            title.setPadding(0, 0, 50, 0)
        } catch (e: Exception) {
        }

    }

    /**
     * 设置返回按钮大小
     * @param toolbar Toolbar
     */
    private fun setNaviButtonWith(toolbar: Toolbar) {
        //设置返回按钮的点击面积
        try {
            // Widens the private navigation button to 48dp with 15dp left and 16dp right padding;
            // any reflection or cast failure is swallowed the same way.
            val f = Toolbar::class.java.getDeclaredField("mNavButtonView")
            f.isAccessible = true
            val navButtonView = f.get(toolbar) as ImageButton
            val params = navButtonView.layoutParams as Toolbar.LayoutParams
            params.width = UIUtils.dip2Px(48)
            navButtonView.layoutParams = params
            navButtonView.setPadding(UIUtils.dip2Px(15), 0, UIUtils.dip2Px(16), 0)
        } catch (e: Exception) {
        }

    }

    /**
     * 用自定义的TextView显示标题
     */
    private fun setTitleGravity(toolbar: Toolbar, title: String) {
        // Builds a new TextView on every call and removes the one kept in mTitleView before adding
        // it, so repeated title changes replace the previous view rather than stacking.
        val tv = TextView(this)
        tv.setTextColor(ContextCompat.getColor(this, R.color.wutsapperColorAccent))
        tv.text = title
        tv.textSize = 20f
        tv.maxLines = 1
        tv.isSingleLine = true
        // A 16-em limit plus middle ellipsize shortens long titles in the middle.
        tv.maxEms = 16
        tv.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        tv.fitsSystemWindows = false
        tv.ellipsize = TextUtils.TruncateAt.MIDDLE
        tv.setPadding(0, 0, UIUtils.dip2Px(16), 0)

        toolbar.removeView(mTitleView)
        toolbar.addView(tv)

        mTitleView = tv
    }

    /**
     * 显示电池相关的dialog对话框
     */
    fun showBatteryDialog(positive: View.OnClickListener?, negative: View.OnClickListener? = null) {
        ConfirmDialogHelper.showBatteryDialog(this, positive, negative)
    }

    /**
     *显示到设置里面打开权限的dialog对话框
     */
    fun showNoPermissionDialog() {
        // Cancel only dismisses. OK opens this app's details page in system settings, so the user
        // can grant the permission there, and then dismisses.
        val content = getStringRes(R.string.check_permission)
        val cancel = UIUtils.getString(R.string.cancel)
        val ok = UIUtils.getString(R.string.ok)
        showDialog(content, cancel, ok, {
            mDialog?.dismiss()
        }, {
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.parse("package:" + packageName)
            startActivity(intent)
            mDialog?.dismiss()
        })
    }

    /**
     * Wraps the base context with the stored "user_choose_language" value, or "-1" when none is
     * stored, before the activity's resources are used.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageUtil.attachBaseContext(
                newBase,
                SaveUtils.getInstance(newBase).getString("user_choose_language", "-1")
            )
        )
    }

    /**
     * 关闭加载对话框
     */
    open fun dismissLoadingDialog() {
        mBaseProgressHelper?.dismissProgressDialog()
    }

    open fun dismissLoadingDialogOnLaunchMainThread() {
        // Launched in this scope, so nothing runs once the job has been cancelled in onDestroy.
        launch(Dispatchers.Main) {
            mBaseProgressHelper?.dismissProgressDialog()
        }
    }

    /**
     * 拦截快速连续点击，点击输入框外部时隐藏软键盘
     *
     * @param ev MotionEvent
     * @return Boolean
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only touch-downs are rate-checked, and returning true consumes the dropped one so no
        // view receives it; the move and up events of that gesture are not filtered here.
        if (interceptable && ev.action == MotionEvent.ACTION_DOWN && isInvalidClick()) {
            return true
        }

        if (ev.action == MotionEvent.ACTION_DOWN) {

            // currentFocus is read before super dispatches the event, so it is the view that had
            // focus before this tap.
            val v = currentFocus
            if (isHideInput(v, ev)) {
                v?.let {
                    hideSoftInput(it.windowToken)
                    it.clearFocus()
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Example: with lastTime 1000, a tap at 1300 is rejected (300 < 400) and lastTime stays 1000;
     * a tap at 1450 is accepted and lastTime becomes 1450.
     */
    open fun isInvalidClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (currentTime - lastTime < maxInterceptTime) {
            true
        } else {
            lastTime = currentTime
            false
        }
    }

    /**
     * Computed once without synchronisation, so it should only be read from one thread; gives the
     * runtime subclass's simple name.
     */
    protected val logTag: String by lazy(LazyThreadSafetyMode.NONE) {
        return@lazy this.javaClass.simpleName
    }

    fun getPhoneNumber(): String? {
        return preferences.getPhoneNumberOnType()
    }

    /**
     * 获取是否处理有加载对话框
     *
     * @return Boolean
     */
    fun isLoadingShowing(): Boolean {
        // Returns false when no progress helper exists yet, for example before onCreate.
        return mBaseProgressHelper?.isShowing() ?: false
    }

    /**
     * 是否有存储权限
     */
    fun hasStoragePermission(): Boolean {
        // On Android 11 and above, without all-files access, the answer comes from
        // SaveUtils.hasStoragePermission(). Below Android 11, or with that access, it is always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            if (!SaveUtils.hasStoragePermission()) {
                return false
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LanguageUtil.setLanguage(this)

        // When a launcher MAIN intent reaches a task whose root is another activity, this extra
        // instance finishes at once. It returns before any setup below, so TAG, context, the
        // launcher and immersionBar are never set for it.
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                && action == "android.intent.action.MAIN"
            ) {
                finish()
                return
            }
        }

        TAG = javaClass.simpleName

        // 校验应用签名
        piracyChecker = piracyChecker {
            display(piracyCheckerDisplay)
            enableSigningCertificates(AppNativeJNI().checkAppS(UIUtils.getContext()))
            enableDebugCheck()
        }
        piracyChecker?.start()

        // initContentView runs before the launcher, context, mBaseProgressHelper and immersionBar
        // are set, so it must not use them.
        initContentView()

        // Registering in onCreate keeps to the rule that activity-result launchers are registered
        // before the activity is started.
        startActivitylaunch =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                launchActivityResultCallback?.onResult(result.resultCode, result.data)
            }

        context = this@IBaseActivity

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        mBaseProgressHelper = ProgressDialogHelper(this)
        if (isInitStatusBar()) {
            immersionBar = ImmersionBar.with(this)
                .statusBarColor(android.R.color.white)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .fullScreen(false)
                .navigationBarColor(android.R.color.black)
            immersionBar.init()
        }


        // A fresh job replaces the one made at construction. initDataListenersViews runs after
        // every field above is set, so it is the place for launches and initToolBar.
        job = Job()
        initDataListenersViews()
        //收到退出事件时关闭当前界面，除非事件指定保留它
        RxBus.getInstance().register(ExitAppEvent::class.java, bindUntilEvent(ActivityEvent.DESTROY))
        { event ->
            KLog.d(
                TAG,
                event.noIncludeClassName.toString() + "  EXIT APP EVENT!!!  " + this.javaClass.simpleName
            )
            // With isSingleAct, only the activity whose simple name equals noIncludeClassName
            // finishes. Otherwise every activity except the named one finishes, and a null name
            // finishes them all; the subscription ends at DESTROY.
            if (event.isSingleAct) {
                val cla = event.noIncludeClassName
                if (cla == this.javaClass.simpleName) {
                    finish()
                }
            } else {
                val cla = event.noIncludeClassName
                if (null == cla || cla != this.javaClass.simpleName) {
                    finish()
                }
            }
        }


    }

    override fun onDestroy() {
        // Base teardown runs before the framework's onDestroy.
        onDestroyBaseActivity()
        super.onDestroy()
    }

    /**
     * 销毁资源
     */
    protected open fun onDestroyBaseActivity() {
        // cancel() cancels the current job; the error handler no longer replaces it once the
        // activity is destroyed, so later launches from this activity are cancelled at once.
        mBaseProgressHelper?.dismissProgressDialog()
        mDialog?.dismiss()
        cancel()
        piracyChecker?.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Lets callers skip UI work while the activity is paused; onResume clears it.
        activityOnPause = true
    }

    /**
     * 收到权限申请结果后回调接口
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the most recent request code is matched here; other codes go to the default
        // handling.
        if (mRequestCode == requestCode) {
            if (verifyPermisssions(grantResults)) {
                mPermissionListener!!.permissionSuccess()
            } else {
                mPermissionListener!!.permissionFail()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        activityOnPause = false
    }

    /**
     *在线url连接的界面
     */
    fun openWithWeb(mActivity: IBaseActivity, title: Int, url: String?) {
        // The title is passed as a resource id under "Key_title" and the url, possibly null, under
        // "Key_url".
        val intent = Intent(mActivity, WebActivity::class.java)
        intent.putExtra("Key_title", title)
        intent.putExtra("Key_url", url)
        startActivity(intent)
    }

    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
        registeredReceivers.add(System.identityHashCode(receiver))
        // On Android 8.0 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            super.registerReceiver(receiver, filter);
        }
    }

    /**
     * 设置startActivitylaunch启动界面后的结果回调
     */
    fun setLaunchUriPermissionCallback(l: ILaunchActivityResultCallback) {
        // Replaces any earlier callback; only one result listener is kept.
        launchActivityResultCallback = l
    }

    fun setPhoneNumber(phoneNumber: String?) {
        preferences.setPhoneNumberOnType(phoneNumber)
    }

    /**
     * 显示备份的对话框
     *
     * @param msg 消息
     * @param cancelText 取消
     * @param okText 确定
     * @param cancelListener
     * @param okListener
     */
    fun showBackupDialog(
        msg: String,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?
    ) {
        // The previous dialog is handed to the helper, and whatever it returns becomes the new
        // mDialog for later calls and teardown.
        mDialog = ConfirmDialogHelper.showBackupDialog(
            this, mDialog, msg, cancelText, okText, cancelListener, okListener
        )
    }

    /**
     * 显示普通的dialog
     */
    open fun showDialog(
        msg: String,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?
    ) {
        mDialog = ConfirmDialogHelper.showDialog(
            this,
            mDialog,
            msg,
            cancelText,
            okText,
            cancelListener,
            okListener
        )
    }

    /**
     * 对话框为普通的dialog，msg可以是html样式的标签
     */
    fun showHtmlDialog(
        msg: String,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?
    ) {
        // Parses msg as HTML into styled text, with a single line break after headings, then shows
        // it through the same helper as showDialog.
        val spanned = Html.fromHtml(msg, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING)
        mDialog = ConfirmDialogHelper.showDialog(
            this,
            mDialog,
            spanned,
            cancelText,
            okText,
            cancelListener,
            okListener
        )
    }

    /**
     * 显示图片和文字普通的dialog
     */
    fun showImageDialog(
        msg: String,
        resId: Int,
        cancelText: String,
        okText: String,
        cancelListener: View.OnClickListener?,
        okListener: View.OnClickListener?
    ) {
        mDialog = ConfirmDialogHelper.showImageDialog(
            this, mDialog, null,
            msg, resId, cancelText, okText, cancelListener, okListener
        )
    }

    /**
     * 显示只有消息和图片的dialog
     */
    fun showImageMsgDialog(
        resId: Int,
        msg: CharSequence,
        okText: String,
        clickListener: View.OnClickListener?
    ) {
        mDialog = ConfirmDialogHelper.showImageMsgDialog(this, mDialog, resId, msg, okText, clickListener)
    }

    /**
     * 显示加载对话框
     */
    open fun showLoadingDialog() {
        // Uses the shared loading string; does nothing before onCreate creates the helper.
        mBaseProgressHelper?.showProgressDialog(UIUtils.getString(R.string.loading))
    }

    /**
     * 显示带指定文字的加载对话框
     */
    fun showLoadingDialog(str: String) {
        mBaseProgressHelper?.showProgressDialog(str)
    }

    /**
     * 实用方法，减少this引用！
     */
    fun <T : Activity> startActivity(clazz: Class<T>) {
        // Starts clazz with a plain explicit intent and no extras.
        startActivity(Intent(this, clazz))
    }

    /**
     *只注销通过本类注册过的广播，避免重复注销
     */
    override fun unregisterReceiver(receiver: BroadcastReceiver?) {
        // Receivers not registered through this class are ignored instead of reaching
        // super.unregisterReceiver.
        if (registeredReceivers.contains(System.identityHashCode(receiver))) {
            registeredReceivers.remove(System.identityHashCode(receiver))
            super.unregisterReceiver(receiver)
        }
    }


    /**
     * The view tag records the current style: -1 error, 0 focused and 1 unfocused. Each method
     * restyles only when the tag differs, and the view must be laid out directly in a
     * ShadowLayout, or the layout-params cast throws.
     */
    protected fun inputErrorStatus(editView: View) {
        if (editView.tag == null || editView.tag != -1) {
            val layoutParams = editView.layoutParams as ShadowLayout.LayoutParams
            layoutParams.shadow.shadowColor = 0x33FF715D
            editView.layoutParams = layoutParams
            editView.setBackgroundResource(R.drawable.wutsapper_shape_input_error)
            editView.tag = -1
        }
    }

    protected fun inputHasFocusedStatus(editView: View) {
        if (editView.tag == null || editView.tag != 0) {
            val layoutParams = editView.layoutParams as ShadowLayout.LayoutParams
            layoutParams.shadow.shadowColor = 0x3326D174
            editView.layoutParams = layoutParams
            editView.setBackgroundResource(R.drawable.wutsapper_shape_login_input_focused)
            editView.tag = 0
        }
    }

    protected fun inputNoFocusedStatus(editView: View) {
        if (editView.tag == null || editView.tag != 1) {
            val layoutParams = editView.layoutParams as ShadowLayout.LayoutParams
            layoutParams.shadow.shadowColor = -0x1
            // Only the unfocused style sets noSolid; the error and focused styles leave whatever
            // value it already had.
            layoutParams.shadow.noSolid = true
            editView.layoutParams = layoutParams
            editView.setBackgroundResource(R.drawable.wutsapper_shape_feedback_input)
            editView.tag = 1
        }
    }

    /**
     * Suspends the caller until the dialog has been dismissed on the main thread.
     */
    open suspend fun dismissLoadingDialogOnMainThread() = withContext(Dispatchers.Main) {
        mBaseProgressHelper?.dismissProgressDialog()
    }

    /**
     * Added to coroutineContext, so every launch in this scope reports uncaught exceptions here.
     */
    private val handler: CoroutineExceptionHandler =
        CoroutineErrorHandler(CoroutineExceptionHandler.Key, this)

    private class CoroutineErrorHandler(
        key: CoroutineExceptionHandler.Key,
        private val activity: IBaseActivity
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        // Runs for uncaught failures in coroutines launched in this scope, on the thread where the
        // failure happened. The failed child also cancels job, which is why a new Job is installed
        // below so that later launches can run.
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            activity.dismissLoadingDialog()
            KLog.e(
                "CoroutineError",
                activity.TAG.toString() + "_error:" + Log.getStackTraceString(exception)
            )
            exception.printStackTrace()
            // job is reassigned before onLaunchCrash is posted, unless the activity is already
            // destroyed, so that later launches from a destroyed activity stay cancelled.
            if (!activity.isDestroyed) {
                activity.job = Job()
                // onLaunchCrash is posted to the UI thread, because this handler may run on an IO
                // thread.
                activity.runOnUiThread(LaunchCrashRunnable(activity))
            }

        }
    }

    private class LaunchCrashRunnable(private val activity: IBaseActivity) : Runnable {
        override fun run() {
            // Holds the activity strongly until the posted run completes.
            activity.onLaunchCrash()
        }

    }

    /**
     * Called on the UI thread after a coroutine failure while the activity is still alive; the
     * default does nothing.
     */
    open fun onLaunchCrash() {

    }

    /**
     * Needs immersionBar already set when isInitStatusBar is true, so it must run after onCreate's
     * setup, for example from initDataListenersViews. titleId is the title text itself, not a
     * resource id.
     */
    protected open fun initToolBar(activity: Activity?, titleId: String) {
        innerInitToolBar(activity, R.id.toolbar, titleId)
        // The navigation icon set in innerInitToolBar is set again here.
        mToolbar?.navigationIcon = ResourcesCompat.getDrawable(
            resources, getToolBarBackIcon(), null
        )
        // The overflow icon depends on the AppKeyAndIdConfig isHasWsid flag.
        mToolbar?.overflowIcon = if (AppKeyAndIdConfig.getInstance().isHasWsid) {
            ContextCompat.getDrawable(this, R.drawable.wutsapper_ic_icon_user_center)
        } else {
            ContextCompat.getDrawable(this, R.mipmap.icon_toolbar_menu)
        }


        /**
         * 初始化沉浸式
         * Init immersion bar.
         */
        if (isInitStatusBar()) {
            // A second titleBar call with the same toolbar, after the icons are set.
            immersionBar.titleBar(mToolbar) //解决状态栏和布局重叠问题
        }

    }

    protected open fun initToolBarText(titleId: String) {
        KLog.d(TAG, "set title=$titleId")
        // The Toolbar's own title is always cleared; a non-empty title is shown instead through
        // the TextView built in setTitleGravity.
        if ("" == titleId) {
            mToolbar?.setTitle("")
        } else {
            mToolbar?.setTitle("")
            setTitleGravity(mToolbar!!, titleId)
        }


    }

}
