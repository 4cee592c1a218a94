package mt.cydalin.baselibrary.network_report;

import java.util.concurrent.TimeUnit;

import mt.cydalin.baselibrary.network.ResponseConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * One OkHttp client for the report API (BuildFactory's services), the image and log uploads and
 * file downloads.
 */
public class RetrofitManager {

    private final OkHttpClient okHttpClient;

    private static class StaticSingletonHolder {
        private static final RetrofitManager INSTANCE = new RetrofitManager();
    }

    public static RetrofitManager getInstance() {
        return StaticSingletonHolder.INSTANCE;
    }

    private RetrofitManager() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * A builder on baseUrl with the shared client, the JSON converters and RxJava 2 calls; the
     * caller builds it and creates its service.
     */
    public Retrofit.Builder getBuilder(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(ResponseConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }
}
