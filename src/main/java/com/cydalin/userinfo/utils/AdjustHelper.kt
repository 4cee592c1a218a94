/*
 * Keeps a persistent queue of purchase token and product id pairs in SaveUtils under one key and
 * reports the entries to the backend's Adjust tracking call one at a time. uploadTrackEvent
 * enqueues a new purchase and reports it at once, while uploadCheck resumes with the first
 * complete queued entry. Before each report, uploadTrackUid picks an identity: a logged-in user
 * id, a stored visitor id, or a visitor created after fetching a token. uploadTrackToken then
 * makes sure an access token exists, and uploadTrackPurchase sends the report. A successful report
 * removes its entry and starts the next complete one, while a failure only logs and leaves the
 * queue for a later uploadCheck.
 */
package com.cydalin.userinfo.utils

import android.text.TextUtils
import auth.AccessTokenHolder
import com.adjust.sdk.Adjust
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.cydalin.userinfo.beans.GoogleVerifyResponseBean
import com.cydalin.userinfo.beans.PurchaseBean
import com.cydalin.userinfo.beans.ReqReportGoogleOrderBean
import com.cydalin.userinfo.beans.RspTokenBean
import com.cydalin.userinfo.beans.VisitorInfoBean
import com.cydalin.userinfo.mvp.login.CydaLinLoginModelImpl
import mt.cydalin.baselibrary.network.RetrofitFactory
import mt.cydalin.baselibrary.network_report.UidUtil
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import visitor.VisitorHolder

object AdjustHelper {

    private const val K_ADJUST_LIST = "k_adjust_list"

    private const val TAG = "AdjustHelper"

    /**
     * Returns a fresh copy of the stored list, or an empty list if nothing is stored, so changes
     * to it persist only after putListData.
     */
    private fun SaveUtils.getBeanMutableList(): MutableList<PurchaseBean> {
        val mutableList = mutableListOf<PurchaseBean>()
        mutableList.addAll(getListData(K_ADJUST_LIST, PurchaseBean::class.java) ?: mutableListOf())
        return mutableList
    }

    /**
     * An entry counts as incomplete when either field is null or empty; the upload chain skips
     * such entries, but they stay stored.
     */
    private fun PurchaseBean.isNullOrEmpty(): Boolean {
        return this.purchaseToken.isNullOrEmpty() || this.productId.isNullOrEmpty()
    }

    /**
     * Depends on PurchaseBean's equals and hashCode. For example, [A, B, A] gives a set of size 2,
     * which is not 3, so the stored list is rewritten as A and B in set order. The original order
     * is not kept, and if there are no duplicates, storage is not touched.
     */
    private fun SaveUtils.removeSameBean(beans: MutableList<PurchaseBean>) {
        val diff = HashSet<PurchaseBean>()
        diff.addAll(beans)
        if (diff.size == beans.size) {
            return
        } else {
            beans.clear()
            beans.addAll(diff)
            putListData(K_ADJUST_LIST, beans)
            return
        }
    }

    private fun uploadTrackPurchase(
        model: CydaLinLoginModelImpl,
        visitorId: String,
        bean: PurchaseBean
    ) {
        val token = bean.purchaseToken!!
        val productId = bean.productId!!
        val deviceId = Adjust.getAdid()
        val request = ReqReportGoogleOrderBean(token, visitorId, productId, deviceId)
        RetrofitFactory.getInstance().parseResponseBean(
            model.trackAdjustEvent(request),
            object : RequestCallBack<GoogleVerifyResponseBean> {
                override fun success(responseData: GoogleVerifyResponseBean?) {
                    KLog.e(TAG, "adjust上报 id = ${responseData?.order_type}")
                    // Rereads storage instead of using the caller's list, so entries queued while
                    // the request was in flight are kept.
                    val saveUtils = SaveUtils.getInstance(UIUtils.getContext())!!
                    val beanList = saveUtils.getBeanMutableList()
                    // Removes every stored entry equal to the reported one, which also drops any
                    // duplicates of it.
                    beanList.removeAll { it == bean }
                    if (beanList.isNotEmpty()) {
                        KLog.e(TAG, "adjust上报成功，剩余${beanList.size}条")
                        saveUtils.putListData(K_ADJUST_LIST, beanList)
                        // Starts only the first complete remaining entry. Its own success callback
                        // continues the chain, so reports never overlap.
                        for (b in beanList) {
                            if (!b.isNullOrEmpty()) {
                                uploadTrackPurchase(model, visitorId, b)
                                break
                            }
                        }
                    } else {
                        KLog.e(TAG, "adjust上报全部成功，清除缓存")
                        saveUtils.remove(K_ADJUST_LIST)
                    }
                }

                // The entry stays stored and the chain stops here until uploadCheck runs again.
                override fun onError(message: String?, code: Int) {
                    KLog.e(TAG, "adjust上报 code=${code} err=${message}")
                }
            })
    }

    private fun uploadTrackToken(
        model: CydaLinLoginModelImpl,
        visitorId: String,
        bean: PurchaseBean
    ) {
        // A fetched token is stored in AccessTokenHolder before reporting, so later reports skip
        // this request; if fetching fails, it is only logged and nothing is reported.
        if (AccessTokenHolder.hasAccessToken()) {
            uploadTrackPurchase(model, visitorId, bean)
        } else {
            RetrofitFactory.getInstance().parseResponseBean(
                model.getRequestToken(),
                object : RequestCallBack<RspTokenBean?> {
                    override fun success(tokenBean: RspTokenBean?) {
                        AccessTokenHolder.setAccessToken(tokenBean?.access_token)
                        KLog.d(TAG, "adjust : token expires in ${tokenBean?.expires_in}")
                        uploadTrackPurchase(model, visitorId, bean)
                    }

                    override fun onError(errorMessage: String?, code: Int) {
                        KLog.e(TAG, "生成token失败 code=$code msg=$errorMessage")
                    }
                })
        }
    }

    private fun uploadTrackUid(bean: PurchaseBean, saveUtils: SaveUtils) {
        val model = CydaLinLoginModelImpl()
        val userIdOnDefault = UserUtils.getUserIdOnDefault()
        // A user id of zero or less is treated as not logged in, and the visitor id is used
        // instead.
        if (userIdOnDefault > 0) {
            KLog.d(TAG, "adjust : userIdOnDefault=$userIdOnDefault")
            val visitorId = userIdOnDefault.toString()
            uploadTrackToken(model, visitorId, bean)
        } else {
            val visitorId = VisitorHolder.getVisitorId()
            KLog.d(TAG, "adjust : visitorId=$visitorId")
            if (TextUtils.isEmpty(visitorId)) {
                // With no visitor id, a token is fetched first, then a visitor is created from the
                // device id and saved. The report is then sent directly, because the token was
                // just set.
                RetrofitFactory.getInstance().parseResponseBean(
                    model.getRequestToken(),
                    object : RequestCallBack<RspTokenBean?> {
                        override fun success(tokenBean: RspTokenBean?) {
                            AccessTokenHolder.setAccessToken(tokenBean?.access_token)
                            RetrofitFactory.getInstance().parseResponseBean(
                                model.createVisitor(
                                    UidUtil.getDeviceId(UIUtils.getContext()).toString()
                                ), object : RequestCallBack<VisitorInfoBean> {
                                    override fun success(responseData: VisitorInfoBean) {
                                        KLog.e(TAG, "访客创建 id=${responseData.uid}")
                                        VisitorHolder.setVisitorId(responseData.uid.toString())
                                        uploadTrackPurchase(
                                            model,
                                            responseData.uid.toString(),
                                            bean
                                        )
                                    }

                                    override fun onError(errorMessage: String?, code: Int) {
                                        KLog.e(TAG, "访客创建 code=${code} err=${errorMessage}")
                                    }
                                })
                        }

                        override fun onError(errorMessage: String?, code: Int) {
                            KLog.e(TAG, "生成token失败 code=$code msg=$errorMessage")
                        }
                    })
            } else {
                uploadTrackToken(model, visitorId, bean)
            }
        }
    }

    /**
     * Starts one chain only: duplicates are removed, then the first complete entry is reported,
     * and later entries follow through the success callbacks.
     */
    fun uploadCheck() {
        val saveUtils = SaveUtils.getInstance(UIUtils.getContext())!!
        val beans = saveUtils.getBeanMutableList()
        if (beans.isEmpty()) {
            return
        }
        KLog.d(TAG, "adjust : uploadCheck size=${beans.size}")
        saveUtils.removeSameBean(beans)
        for (bean in beans) {
            if (!bean.isNullOrEmpty()) {
                uploadTrackUid(bean, saveUtils)
                return
            }
        }
    }

    /**
     * A null purchase returns before anything is stored.
     */
    fun uploadTrackEvent(purchase: Purchase? = null, skuDetails: ProductDetails) {
        if (purchase == null) {
            KLog.d(TAG, "adjust : purchase is null")
            return
        }
        val saveUtils = SaveUtils.getInstance(UIUtils.getContext())!!
        val beans = saveUtils.getBeanMutableList()
        val bean = PurchaseBean(purchase.purchaseToken, skuDetails.productId)
        if (beans.isEmpty()) {
            saveUtils.putListData(K_ADJUST_LIST, mutableListOf(bean))
        } else {
            var isNotDuplicate = true
            for (b in beans) {
                // Both the token and the product id must match for an entry to count as already
                // queued; the loop keeps going after a match.
                if (b.purchaseToken == purchase.purchaseToken && b.productId == skuDetails.productId) {
                    isNotDuplicate = false
                }
            }
            if (isNotDuplicate) {
                beans.add(bean)
            }
            saveUtils.putListData(K_ADJUST_LIST, beans)
        }
        // Reports this purchase even when an identical entry was already queued.
        uploadTrackUid(bean, saveUtils)
    }
}
