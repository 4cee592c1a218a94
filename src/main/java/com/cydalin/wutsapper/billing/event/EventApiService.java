package com.cydalin.wutsapper.billing.event;

import io.reactivex.Observable;

import mt.cydalin.baselibrary.network_report.ApiConstant;
import mt.cydalin.baselibrary.network_report.BuildFactory;
import mt.cydalin.baselibrary.network_report.ResponseBean;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The campaign/config calls of the report API (host ApiConstant.getAppHost()), used by
 * EventManager: the FCM token of the device, and the current campaign/config (EventBean).
 */
public interface EventApiService {
    @POST("/v1/activity/firebase-token")
    Observable<ResponseBean<String>> postUserFirebaseToken(@Body RequestBody requestBody);

    @POST("/v1/activity/config")
    Observable<ResponseBean<EventBean>> requestActivity(@Body RequestBody requestBody);

    class Builder {
        public static EventApiService getApiServer() {
            // Same as ApiService: the host is read on each call, one service is kept per host.
            return BuildFactory.getInstance().create(EventApiService.class, ApiConstant.getAppHost());
        }
    }
}
