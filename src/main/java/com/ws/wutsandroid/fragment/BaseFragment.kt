/*
 * Abstract fragment that inflates the layout a subclass names, calls initView once the view
 * exists, and then runs lazyLoad at most once per fragment instance. The load needs the view to be
 * ready and the fragment to be marked visible to the user. Both triggers, onViewCreated and
 * setUserVisibleHint, go through one guard, so whichever of them comes last starts the load. The
 * fragment is also a coroutine scope on the main dispatcher, its coroutines are cancelled when the
 * view is destroyed, and their failures go to a logging handler.
 */
package com.ws.wutsandroid.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil

abstract class BaseFragment : Fragment(), CoroutineScope {
    protected var TAG = ""
    private var rootView: View? = null
    private var isViewPrepare = false
    private var hasLoadData = false

    private fun lazyLoadDataIfPrepared(view: View) {
        // All three conditions must hold. hasLoadData is never reset, so a recreated view does not
        // trigger lazyLoad again.
        if (userVisibleHint && isViewPrepare && !hasLoadData) {
            lazyLoad(view)
            hasLoadData = true
        }
    }

    abstract fun getLayoutId(): Int
    abstract fun initView(view: View)
    abstract fun lazyLoad(view: View)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing a null parent means the root element's layout params are not resolved against
        // the container.
        return inflater.inflate(getLayoutId(), null)
    }

    private val job: Job = Job()
    private val handler: CoroutineExceptionHandler = CoroutineErrorHandler()
    /**
     * This is rebuilt on each access around the same job, so every coroutine launched from this
     * scope shares one parent for cancellation.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + handler

    override fun onDestroyView() {
        // Cancelling the shared job's children stops every coroutine launched from this scope,
        // while the job itself stays active for the next view.
        job.cancelChildren()
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        isViewPrepare = true
        initView(view)
        lazyLoadDataIfPrepared(view)
    }

    fun sendEvent(category: String, action: String, label: String): BaseFragment {
        DataAnalyticsUtil.sendEvent(category, action, label)
        return this
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // 将setUserVisibleHint()方法的执行放在此处,加载数据的时候View已经准备完毕了
        if (isVisibleToUser) {
            // rootView is null before onViewCreated, so a visibility change that comes that early
            // waits for onViewCreated to start the load.
            rootView?.let { lazyLoadDataIfPrepared(it) }
        }
    }

    //监听器
    interface FragmentListener<T> {
        fun onFragmentCallback(data: T, extra: Any?)
    }
}
