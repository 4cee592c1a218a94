/*
 * Retrofit interface for posting a subscription purchase with query parameters and a raw body.
 * getApiServer uses the current ApiConstant host as base URL, so setAppHost must run first.
 */
package mt.cydalin.baselibrary.network_report;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface ApiService {
    @POST("/v1/subscription/purchase")
    Observable<ResponseBean<String>> postSubscription(@QueryMap Map<String, String> options, @Body RequestBody requestBody);

    class Builder {
        public static ApiService getApiServer() {
            return BuildFactory.getInstance().create(ApiService.class, ApiConstant.getAppHost());
        }
    }
}
