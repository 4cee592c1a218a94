/*
 * Subscribes to a ResponseBean observable and sends its outcome to an optional RequestCallBack. A
 * matching code yields success with the data; any other code, or a stream error, yields onError.
 */
package mt.cydalin.baselibrary.network

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import mt.cydalin.baselibrary.bean.ResponseBean
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.klog.KLog

object ResponseBodyUtil {

    @JvmStatic
      fun <T> parseResponseBeanIo(responseBeanObservable: Observable<ResponseBean<T>>,
                                        back: RequestCallBack<T>?,
                                        successCode:Int = NetErrorCode.SUCCESS.value ):Disposable {
        // Both subscription and delivery use the io scheduler, so callbacks run on a background
        // thread, not the main thread.
        return responseBeanObservable.subscribeOn(Schedulers.io())
            .observeOn(
                Schedulers.io()
            ).subscribe({
                if (it.code == successCode) {
                    KLog.e("NetCenter", "parseResponseBeanIo success : ${it.data}")
                    back?.success(it.data)
                } else {
                    KLog.e("NetCenter", "parseResponseBeanIo failed : $it ${it.code}")
                    // On a code mismatch, the callback gets msg, or the code as text when msg is
                    // null, always with status -1.
                    back?.onError(it.msg ?: it.code.toString(), -1)
                }
            }, {
                run {
                    // A BaseException keeps its own status; any other throwable reports its
                    // localized message with -1.
                    when(it){
                        is BaseException->{
                            back?.onError(it.msg,it.status)
                        }
                        else->{back?.onError(it.localizedMessage,-1)}
                    }

                }
            })
    }

}
