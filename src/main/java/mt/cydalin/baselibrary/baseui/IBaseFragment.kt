/*
 * A base fragment that ties page state, a coroutine scope and RxLifecycle together. onCreate sets
 * TAG and subscribes to LoginEvent until destroy. onViewCreated stores the root view, builds the
 * progress helper, styles the status bar, runs initDataListenersViews, marks the view prepared and
 * then runs lazyLoad once; setUserVisibleHint can also trigger that load. isFragmentRunning gates
 * the dialogs: setUIArguments sets it and starts a fresh Job, while onLivePageCall and
 * onDestroyView clear it and cancel the Job. The class also throttles crash mails, styles input
 * fields through view tags and keeps track of broadcast receivers.
 */
package mt.cydalin.baselibrary.baseui

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.text.Html
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.CallSuper
import androidx.lifecycle.Lifecycle
import com.gyf.immersionbar.ImmersionBar
import com.mosect.ashadow.ShadowLayout
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import dialog.ConfirmDialogHelper
import io.reactivex.functions.Consumer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.activity.WebActivity
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EmailUtil
import mt.cydalin.baselibrary.utils.PermissionListener
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SPUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ProgressDialogHelper

abstract class IBaseFragment : RxFragment(), CoroutineScope {
    /**
     * crashMap lives in the companion, so one throttle table is shared by every fragment instance
     * in the process.
     */
    companion object {

        const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
        //出错发邮箱，相同类型的间隔两分钟后再提交
        private val crashMap: HashMap<String, Long> = hashMapOf();
    }
    /**
     * This stays null until onViewCreated. The JvmName keeps the generated getter from clashing
     * with the explicit getRootView() below.
     */
    protected var rootView: View? = null
        @JvmName("rootViewOrNull") get

    /**
     * The view given to onViewCreated; it must not be called before that.
     */
    fun getRootView(): View = rootView!!

    /**
     * The preferences object is created on first use, which in this class happens only through the
     * phone-number accessors.
     */
    val preferences: SPUtils by lazy { SPUtils(UIUtils.getContext()) }
    /**
     * When a child of a plain Job fails, it cancels that Job, and later launches in this scope
     * would then be cancelled at once. While the view is prepared, the handler swaps in a new Job
     * so launching works again; it also dismisses the loading dialog and logs the stack trace.
     */
    private class CoroutineErrorHandler(private val fragment:IBaseFragment):CoroutineExceptionHandler, AbstractCoroutineContextElement(
        CoroutineExceptionHandler
    ) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            fragment.dismissLoadingDialog()
            KLog.e("CoroutineError", fragment.TAG + "_error:${Log.getStackTraceString(exception)}")
            if(fragment.isViewPrepareFinish){
                fragment.job = Job()
            }
        }

    }

    /**
     * This is read on every launch, so replacing job affects only the coroutines launched after
     * the swap.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + handler


    private val handler =  CoroutineErrorHandler(this)
    private var job: Job = Job()
    private var mBaseProgressHelper: ProgressDialogHelper? = null
    /**
     * Only lazyLoadDataIfPrepared sets this, and nothing here resets it, so lazyLoad runs at most
     * once per fragment instance.
     */
    private var hasLoadData: Boolean = false

    /**
     * setUIArguments sets this flag; onLivePageCall and onDestroyView clear it. The dialog helpers
     * show only while it is true or while the fragment is RESUMED.
     */
    var isFragmentRunning = false
    var isViewPrepareFinish = false
    /**
     * onCreate fills this in and onViewCreated overwrites it with the Java simple name. The
     * JvmName avoids a clash with getTAG().
     */
    var TAG: String = ""
        @JvmName("tagValue") get
        protected set

    /** For callers that read TAG in its Java form. */
    fun getTAG(): String = TAG


    private var mPermissionListener: PermissionListener? = null
    private var mRequestCode = 0
    private lateinit var immersionBar: ImmersionBar
    /**
     * The previous dialog is passed back into each ConfirmDialogHelper call, and onDestroyView
     * dismisses it.
     */
    var mDialog: Dialog? = null
        protected set

    @CallSuper
    override fun onDestroy() {
        // Clearing this stops the coroutine error handler from installing a new Job after
        // destruction.
        isViewPrepareFinish = false;
        super.onDestroy()
    }

    /**
     * This is the identity hash of the Class object, so all instances of one subclass share the id
     * within a process. The value is not stable across runs.
     */
    open fun getTypeId(): Long {
        val clsName = javaClass.simpleName
        KLog.d(TAG, "class name ::${clsName}")
        return System.identityHashCode(javaClass).toLong()
    }

    /**
     * initDataListenersViews must finish before isViewPrepareFinish turns true, so that lazyLoad
     * always sees initialized views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view;
        TAG = javaClass.simpleName
        mBaseProgressHelper = ProgressDialogHelper(view.context)
        // The status bar is white with dark icons, and the content fits inside the system windows.
        immersionBar = ImmersionBar.with(this)
            .statusBarColor(android.R.color.white)
            .statusBarDarkFont(true)
            .fitsSystemWindows(true);
        immersionBar.init()
        initDataListenersViews()
        isViewPrepareFinish = true;


        lazyLoadDataIfPrepared(view)
    }

    protected abstract fun initDataListenersViews()

    private fun lazyLoadDataIfPrepared(view: View) {
        //isViewPrepareFinish 就是 视图是否初始化成功 hasLoadData就是 lazyLoad调用过了
        if (isViewPrepareFinish && !hasLoadData) {
            lazyLoad(view)
            hasLoadData = true
        }


    }


    /**
     * 再第一次的时候调用 lazyLoad
     * 页面初始化成功, 数据还没调用过,就去调用
     */
    abstract fun lazyLoad(view: View)

    open fun onToNextPagePre() {
        //空实现,供子类重写
    }

    /**
     * Once the Job is cancelled, launches in this scope are cancelled until setUIArguments or the
     * error handler installs a new Job.
     */
    @CallSuper
    open fun onLivePageCall() {
        isFragmentRunning = false;
        job.cancel()
    }


    /**
     * 子类可以重写此方法，返回true代表拦截返回事件，自行处理，false则执行父类的返回逻辑。
     */
    open fun onBackPress(): Boolean {
        onLivePageCall()
        return false;
    }

    @CallSuper
    open fun setUIArguments(bundle: Bundle?) {
        Log.d(TAG, "setUIArguments")
        try {
            if (!isFragmentRunning) {
                arguments = bundle
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        job = Job()
        isFragmentRunning = true
    }

    @CallSuper
    open fun userStatusChange(isLogin: Boolean) {
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // KClass.simpleName is null for anonymous classes, hence the fallback.
        TAG = javaClass.kotlin.simpleName ?: "BaseFragment"
        // The LoginEvent subscription ends when the fragment is destroyed.
        RxBus.getInstance().register(
            LoginEvent::class.java,
            bindUntilEvent(FragmentEvent.DESTROY),
            Consumer { it: LoginEvent ->
                KLog.d("login change")
                // Every LoginEvent on the bus reaches userStatusChange until
                // FragmentEvent.DESTROY.
                userStatusChange(it.isLogin)
            })

    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

    }

    /**
     * If the host IBaseActivity was paused while this page was running, setUIArguments(null)
     * restores a live Job. The arguments stay unchanged because isFragmentRunning is still true.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        activity?.apply {
            if (this is IBaseActivity) {
                if (isFragmentRunning && activityOnPause) {
                    setUIArguments(null);
                }
            } else {
                KLog.e(TAG, "unknown activity ${javaClass.name}")
            }
        }

    }

    /**
     * In the pager path the view may not exist yet. In that case the load is left to
     * onViewCreated, and hiding the page dismisses the loading dialog.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        val view = rootView
        if (isVisibleToUser) {
            if (view != null) {
                lazyLoadDataIfPrepared(view)
            }
        } else {
            dismissLoadingDialog()
        }
    }

    /**
     * Dialogs are dismissed and coroutines cancelled before the view is torn down.
     */
    override fun onDestroyView() {
        isFragmentRunning = false
        mBaseProgressHelper?.dismissProgressDialog()
        mDialog?.apply { dismiss() }
        job.cancel()
        super.onDestroyView()

    }


    //控制点击间隔的
    private var interceptable = true
    private val maxInterceptTime: Long = 400L

    private var lastTime = 0L


    /**
     * Debug builds only log. Otherwise the mail is throttled per crashType+title, and any
     * exception from sending is swallowed.
     */
    fun sendReport(
        @IBaseActivity.CrashType crashType: String,
        title: String,
        detail: String = "",
    ) {
        if (UIUtils.isDebug()) {
            KLog.e("BaseConnectSend", "sendReport: start sendMail-- debug--title=$title ")
            return
        }
        if(!checkSendMail(crashType,title))return
        try {
            EmailUtil.sendMailReportFragment(requireContext(), getPhoneNumber(), crashType, title, detail,false)
        } catch (e: Exception) {
        }

    }

    /**
     * Example: key "AB" sent at t=0 returns false at t=90000 (below 120000 ms), then true at
     * t=130000, which stores the new time. Once the map holds more than 100 keys it is cleared
     * before inserting, and all throttle history is lost.
     */
    private fun checkSendMail(
        @IBaseActivity.CrashType crashType: String,
        title: String,
    ):Boolean{
        val key = crashType+title
        val crashTime = System.currentTimeMillis()
        if(crashMap.contains(key)){
            crashMap[key]?.let {
                if((crashTime - it) < 120 * 1000){
                    return false
                }
            }
        }
        if(crashMap.size > 100){
            crashMap.clear()
        }
        crashMap[key] = crashTime
        return true
    }


    /**
     * This does nothing before onViewCreated (no helper yet), outside running or RESUMED state, or
     * while the dialog is already showing.
     */
    fun showLoadingDialog() {
        KLog.d(TAG, "page status ${lifecycle.currentState} and $isFragmentRunning")
        val progressUtil = mBaseProgressHelper
        if (progressUtil != null && (isFragmentRunning || lifecycle.currentState == Lifecycle.State.RESUMED)) {
            if (!progressUtil.isShowing()) {
                progressUtil.showProgressDialog(UIUtils.getString(R.string.loading))
            }
        }

    }

    /** True while this page's loading dialog is showing. */
    val isLoadingShowing: Boolean
        get() = mBaseProgressHelper?.isShowing() == true

    fun dismissLoadingDialog() {
        val progressUtil = mBaseProgressHelper
        progressUtil?.dismissProgressDialog()

    }

    /**
     * This follows the same gates as the no-argument version but shows the caller's text.
     */
    fun showLoadingDialog(str: String) {
        val progressUtil = mBaseProgressHelper
        if (progressUtil != null) {
            if (!progressUtil.isShowing() && (isFragmentRunning || lifecycle.currentState == Lifecycle.State.RESUMED)) {
                progressUtil.showProgressDialog(str, )
            }
        }

    }

    fun showDialog(
        msg: String,
        cancelText: String,
        okText: String,
        cancelClick: View.OnClickListener?,
        okClick: View.OnClickListener?,
    ) {
        KLog.d(TAG, "page status ${lifecycle.currentState} and $isFragmentRunning")
        if (isFragmentRunning || lifecycle.currentState == Lifecycle.State.RESUMED) {
            mDialog = ConfirmDialogHelper.showDialog(
                activity, mDialog, msg, cancelText,
                okText, cancelClick, okClick
            )
        }
    }

    fun showHtmlDialog(
        msg: String,
        cancelText: String,
        okText: String,
        cancelClick: View.OnClickListener?,
        okClick: View.OnClickListener?,
    ) {
        KLog.d(TAG, "page status ${lifecycle.currentState}  or $isFragmentRunning")
        if (isFragmentRunning || lifecycle.currentState == Lifecycle.State.RESUMED) {
            // The HTML string becomes a Spanned before it is handed to the confirm dialog.
            val content = Html.fromHtml(msg, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING)
            mDialog = ConfirmDialogHelper.showDialog(
                activity, mDialog, content, cancelText,
                okText, cancelClick, okClick
            )
        }
    }

    /**
     * Unlike the other dialog helpers, this one does not check isFragmentRunning or the lifecycle
     * state.
     */
    fun showImageDialog(
        msg: String,
        imgRes: Int,
        cancelText: String,
        okText: String,
        titleText: String = "",
        cancelClick: View.OnClickListener?,
        okClick: View.OnClickListener?,
    ) {

        mDialog = ConfirmDialogHelper.showImageDialog(
            activity, mDialog, titleText, msg, imgRes, cancelText, okText,
            cancelClick, okClick
        )

    }

    fun getPhoneNumber(): String? {
        return preferences.getPhoneNumberOnType();
    }


    fun setPhoneNumber(phoneNumber: String?) {
        preferences.setPhoneNumberOnType(phoneNumber);
    }

    /**
     * The view tag records the current style: 1 unfocused, 0 focused, -1 error. Each style method
     * skips a view already in its state, and the view's layout params must be
     * ShadowLayout.LayoutParams or the cast throws.
     */
    protected fun inputNoFocusedStatus(view: View?) {
        if (view == null) return
        if (view.tag != 1) {
            var layoutParams = view.layoutParams as ShadowLayout.LayoutParams
            layoutParams.shadow.shadowColor = 0xffffffff.toInt()
            layoutParams.shadow.noSolid = true
            view.layoutParams = layoutParams
            view.setBackgroundResource(R.drawable.wutsapper_shape_feedback_input)
            view.tag = 1
        }
    }

    protected fun inputErrorStatus(editView: View) {
        if (editView.tag != -1) {
            var layoutParams = editView.layoutParams as ShadowLayout.LayoutParams

            // The error style keeps whatever showShadow value the previous style left.
            layoutParams.shadow.shadowColor = 0x33FF715D
            editView.layoutParams = layoutParams
            editView.setBackgroundResource(R.drawable.wutsapper_shape_input_error)
            editView.tag = -1
        }
    }

    protected fun inputHasFocusedStatus(view: View?,isShow:Boolean = true) {
        if (view == null) return
        if (view.tag != 0) {
            var layoutParams = view?.layoutParams as ShadowLayout.LayoutParams
            layoutParams.shadow.shadowColor = 0x3326D174.toInt()
            //set ShadowLayout will show shadow
            layoutParams.showShadow = isShow;
            view.layoutParams = layoutParams
            view.setBackgroundResource(R.drawable.wutsapper_shape_login_input_focused)
            view.tag = 0
        }
    }

    /**
     * Below Android 11 this returns true. From Android 11 on it returns true with all-files
     * access, or else whatever SaveUtils.hasStoragePermission reports.
     */
    fun hasStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            return if (!SaveUtils.hasStoragePermission()) {
                false;
            } else {
                true;
            }
        } else {
            return true;
        }
    }


    /**
     * The host activity implements this to receive data from toNextPage.
     */
    interface FragmentListener<T> {
        fun onFragmentCallback(data: T,extra:Any)
    }

    /**
     * onToNextPagePre runs on the calling thread. On the UI thread the page is then stopped and
     * the data and bundle are passed, but only when the activity implements FragmentListener. With
     * no activity, nothing is posted.
     */
    fun <T> toNextPage(data:T, msg: Bundle = Bundle()) {
        onToNextPagePre()
        this@IBaseFragment.activity?.runOnUiThread {
            if (requireActivity() is IBaseFragment.FragmentListener<*>) {
                onLivePageCall()
                (requireActivity() as IBaseFragment.FragmentListener<T>).onFragmentCallback(
                    data,
                    msg
                );
            }

        }
    }
        /**
         * This list holds identity hashes of receivers registered through this fragment.
         * Registering a receiver twice stores it twice, and each unregister removes one entry.
         */
        private val registeredReceivers = ArrayList<Int>();

        /**
         * A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
         * anything. Percent is level*100/scale; for example, level 3 with scale 5 gives 60.0. A
         * null intent throws.
         */
        fun getBattery() : Float {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                requireActivity().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),Context.RECEIVER_EXPORTED)
            }else{
                requireActivity().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }
            return intent?.let {
                (it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)*100).toFloat()/it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            }!!
        }
        /**
         * 用于注册广播接收器
         */
    protected fun registerReceiver(broadcastReceiver: BroadcastReceiver?, filter: IntentFilter?) : Intent? {
            // The receiver is recorded before registration so unregisterReceiver can recognise it.
            registeredReceivers.add(System.identityHashCode(broadcastReceiver))
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            requireActivity().registerReceiver(broadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED)
        }else{
            requireActivity().registerReceiver(broadcastReceiver, filter)
        }
    }

    /**
     * 用于取消注册广播接收器
     *
     * @param broadcastReceiver 接收器
     */
    protected fun unregisterReceiver(broadcastReceiver: BroadcastReceiver?) {
        // Receivers not recorded here are ignored, which avoids the IllegalArgumentException
        // Android throws for unknown receivers.
        if (registeredReceivers.contains(System.identityHashCode(broadcastReceiver))) {
            registeredReceivers.remove(System.identityHashCode(broadcastReceiver))
            requireActivity().unregisterReceiver((broadcastReceiver))
        }
    }

    /**
     * A null token is a no-op. HIDE_NOT_ALWAYS hides the keyboard only when the user did not force
     * it open.
     */
    protected open fun hideSoftInput(token: IBinder?) {
        if (token != null) {
            val manager: InputMethodManager =
                requireActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
            manager.hideSoftInputFromWindow(
                token,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    /**
     * The title resource id and the url travel to WebActivity as the Key_title and Key_url extras.
     */
    fun openWithWeb(mActivity: Activity, titleRes: Int, url: String?) {
        startActivity(Intent(mActivity, WebActivity::class.java).apply {
            putExtra("Key_title", titleRes)
            putExtra("Key_url", url)
        })
    }

    /**
     * An empty label is passed through to DataAnalyticsUtil unchanged.
     */
    fun sendEvent(category: String, action: String, label: String = "") {
        DataAnalyticsUtil.sendEvent(category, action, label)
    }

    fun getStringRes(id: Int): String {
        return UIUtils.getString(id)
    }


}
