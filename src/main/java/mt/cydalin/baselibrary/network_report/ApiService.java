package mt.cydalin.baselibrary.network_report;

import http.Body;
import http.Post;
import http.QueryMap;

import java.util.Map;

import okhttp3.RequestBody;

import reactive.Observable;

public interface ApiService {
    @Post("/v1/subscription/purchase")
    Observable<ResponseBean<String>> postSubscription(@QueryMap Map<String, String> options, @Body RequestBody requestBody);

    class Builder {
        public static ApiService getApiServer() {
            // The host is read on each call. BuildFactory caches one service per host, so a new
            // host yields a new service.
            return BuildFactory.getInstance().create(ApiService.class, ApiConstant.getAppHost());
        }
    }
}
