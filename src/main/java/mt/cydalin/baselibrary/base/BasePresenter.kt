/*
 * Holds an optional view and builds an RxJava transformer that ties a ResponseBean stream to that
 * view's RxLifecycle lifecycle. getScheduler checks the view against four Rx component classes in
 * turn. If more than one check matches, the last one wins. A view that matches none leaves the
 * stream unchanged.
 */
package mt.cydalin.baselibrary.base

import android.util.Log

import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.RxActivity
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.components.support.RxFragmentActivity

import io.reactivex.Observable
import io.reactivex.ObservableTransformer

import mt.cydalin.baselibrary.bean.ResponseBean

import com.trello.rxlifecycle3.LifecycleTransformer

/**
 * mView may be null, in which case no type check matches and the transformer passes the stream
 * through.
 */
abstract class BasePresenter(private val mView: BaseView?) {
    fun <E> getScheduler(): ObservableTransformer<ResponseBean<E>, ResponseBean<E>> {
        return ObservableTransformer<ResponseBean<E>, ResponseBean<E>> { provider: Observable<ResponseBean<E>> ->
            var b: LifecycleTransformer<ResponseBean<E>>? = null
            if (mView is RxAppCompatActivity) {
                b = (mView as RxAppCompatActivity).bindUntilEvent(ActivityEvent.DESTROY)
                Log.d("BasePresenter", "RxAppCompatActivity bind to lifecycle")
            }
            if (mView is RxFragmentActivity) {
                Log.d("BasePresenter", "RxFragmentActivity bind to lifecycle")
                b = (mView as RxFragmentActivity).bindUntilEvent(ActivityEvent.DESTROY)
            }
            if (mView is RxActivity) {
                Log.d("BasePresenter", "RxActivity bind to lifecycle")
                b = (mView as RxActivity).bindUntilEvent(ActivityEvent.DESTROY)
            }
            if (mView is RxFragment) {
                Log.d("BasePresenter", "RxFragment bind to lifecycle")
                // Fragments are bound until STOP rather than DESTROY, so their streams end as soon
                // as the fragment stops.
                b = (mView as RxFragment).bindUntilEvent(FragmentEvent.STOP)
            }
            // Without a lifecycle binding, the original observable is returned as is.
            if (b != null) {
                provider.compose(b)
            } else {
                provider
            }
        }
    }

}
