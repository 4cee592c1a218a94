/*
 * Builds and holds one shared Retrofit client and turns its RxJava calls into RequestCallBack
 * results. A lazily created singleton sets up three OkHttp interceptors in a chain. The outer one
 * adds common and authorization headers and retries failed GET calls. The middle one logs in debug
 * builds, and the inner one stores the server clock from the date header and reports JSON
 * responses as 200. init(baseUrl) must run before create(), because it sets the lateinit Retrofit
 * instance; the helpers then build request bodies or subscribe calls on the IO scheduler and
 * deliver results on the main thread.
 */
package mt.cydalin.baselibrary.network

import android.annotation.SuppressLint
import android.text.TextUtils

import auth.AccessTokenHolder

import com.trello.rxlifecycle3.RxLifecycle
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.bean.ResponseBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.DeviceID
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import okio.Buffer

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * The private constructor means the only instance comes from the lazy companion property, so the
 * interceptors and the Retrofit built by init are shared by every caller.
 */
class RetrofitFactory private constructor() {

    /**
     * Read once when the singleton is created and sent unchanged as the User-Agent header on every
     * request.
     */
    private val userAgent: String
    /**
     * Stays unset until init(baseUrl) runs; calling create() first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var retrofit: Retrofit
    private val interceptor: Interceptor
    private val respInterceptor: Interceptor

    init {
        userAgent = ToolUtil.getUserAgent()
        interceptor = Interceptor {
            val request = it.request()
            val url = request.url().toString()
            // Refreshes the static token before each request, so getHeaders always sees the
            // holder's current value rather than one captured when the client was built.
            accessToken = AccessTokenHolder.accessToken
            val builder = request.newBuilder()
            val new_request =
                builder.headers(getHeaders(request)).url(url).build()
            // Any exception from the chain is caught here. Non-GET calls fail at once, while a GET
            // that fails with an IOException is rebuilt and tried again.
            try {
                it.proceed(new_request)
            } catch (e: Exception) {
                // Only GET requests are retried, up to two more times
                if (it.request().method() != "GET") {
                    throw Exception(UIUtils.getString(R.string.wutsapper_net_err))
                } else {
                    // EOFException is itself an IOException, so the second test alone decides the
                    // branch; other exception types skip the retry.
                    if (e is EOFException || e is IOException) {
                        try {
                            KLog.e(logTag, "EOFException or IOException to retry")
                            val tempRequest = new_request.newBuilder().build()
                            // Worked case: a GET whose first two attempts throw IOException but
                            // whose third succeeds returns that third response. If all three
                            // attempts fail, the caller gets the generic network-error exception
                            // instead.
                            it.proceed(tempRequest)
                        } catch (ee: Exception) {
                            KLog.e(logTag, "EOFException or IOException to retry2222")
                            try {
                                val tempRequest = new_request.newBuilder().build()
                                it.proceed(tempRequest)
                            } catch (eee: Exception) {
                                throw Exception(UIUtils.getString(R.string.wutsapper_net_err))
                            }
                        }
                    } else
                        throw Exception(UIUtils.getString(R.string.wutsapper_net_err))
                }
            }
        }
        // As the last interceptor it sees the raw server response before the logging and header
        // interceptors see it on the way back out.
        respInterceptor = Interceptor {
            val request = it.request()
            var response = it.proceed(request)
            try {
                // Store the server time taken from the "date" response header
                if (response != null) {
                    val date = response.headers().get("date")
                    // Responses without a date header skip the clock update entirely; a header
                    // that fails to parse only prints the ParseException and leaves the response
                    // untouched.
                    if (!TextUtils.isEmpty(date) && date != null) {
                        val format =
                            SimpleDateFormat(
                                "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US
                            )
                        format.timeZone = TimeZone.getDefault()
                        val serverTime = format.parse(date)
                        if (serverTime != null) {
                            // Stores epoch milliseconds from the parsed Date, so other code can
                            // compare the server clock with the device clock.
                            SaveUtils.saveServiceTime(serverTime.time)
                            KLog.d(
                                logTag,
                                "response header:" + TimeUtil.dateToString(
                                    serverTime,
                                    "yyyy-MM-dd HH:mm:ss"
                                )
                            )
                        }
                    }
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            if (response != null && response.headers() != null && response.headers()
                    .get("Content-Type") != null
            ) {
                // JSON responses are passed on with status code 200
                if (response.headers().get("Content-Type")?.contains("application/json")!!) {
                    // Retrofit hands only 2xx responses to the converter, so forcing 200 lets
                    // ResponseConverterFactory parse error bodies sent as JSON. For example, a 401
                    // with a JSON body reaches the caller as parsed data, not an HTTP error. The
                    // body, headers, message and protocol are carried over unchanged.
                    response = Response.Builder()
                        .body(response.body())
                        .headers(response.headers())
                        .code(200)
                        .request(request)
                        .message(response.message())
                        .protocol(response.protocol())
                        .build()
                }
            }
            response
        }
    }

    @SuppressLint("BadHostnameVerifier")
    class UnSafeHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String, session: SSLSession): Boolean {
            return true
        }
    }

    /**
     * Application interceptors run in the order they are added, so header injection and retry wrap
     * logging, which wraps the date and status handling. All four timeouts are 30 seconds.
     */
    private fun initClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .addInterceptor(initLogInterceptor())
            .addInterceptor(respInterceptor)
            .build()
    }

    /**
     * Debug builds log full request and response bodies; other builds log nothing.
     */
    private fun initLogInterceptor(): Interceptor {
        val httpLoggingInterceptor =
            HttpLoggingInterceptor().apply {
                if (!UIUtils.isDebug()) {
                    setLevel(HttpLoggingInterceptor.Level.NONE)
                } else {
                    setLevel(HttpLoggingInterceptor.Level.BODY)
                }
            }
        return httpLoggingInterceptor
    }

    /**
     * Starts from the request's own headers and appends to them rather than replacing them, so
     * headers set on a Retrofit method survive alongside these.
     */
    private fun getHeaders(request: Request): Headers {
        // X-Client-Sn uses removingDId while it is non-empty and falls back to
        // DeviceID.get_client_id() when it is empty, which is its initial value.
        val builder = request.headers().newBuilder().add("Content-Type", "application/json")
            .add("Content-Type", "application/json")
            .add("charset", "utf-8")
            .add(
                "X-Client-Sn",
                if (!TextUtils.isEmpty(removingDId)) removingDId else DeviceID.get_client_id()
            )
            .add("X-Client-Type", "4")
            .add("X-Lang", ToolUtil.getDeviceDefaultLanguage())
            .add("User-Agent", userAgent)
            .add("X-Prod-Ver", versionName)
            .add("X-Ver", "3")
            .add(
                "X-App-Key",
                AppKeyAndIdConfig.getInstance().getWSID_API_APPKEY()
            )
            .add(
                "X-Prod-Id",
                AppKeyAndIdConfig.getInstance().getAPP_ID()
            ).add(
                "username",
                AppKeyAndIdConfig.getInstance().getWSID_API_APPKEY()
            ).add(
                "password",
                AppKeyAndIdConfig.getInstance().getWSID_API_SRC()
            )

        // Falls back to the stored one-time token when no access token is used
        if (!TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(request.header("Authorization")))
            // The else branch adds a non-empty once_token only when the request has no
            // Authorization header of its own.
            builder.add("Authorization", "Bearer $accessToken")
        else if (TextUtils.isEmpty(request.header("Authorization"))) {
            // Read fresh from SaveUtils on every request, so a newly saved once_token applies to
            // the next call without rebuilding the client.
            val onceToken = SaveUtils.getInstance(UIUtils.getContext()).getString("once_token", "")
            if (!TextUtils.isEmpty(onceToken)) {
                builder.add("Authorization", "Bearer $onceToken")
            }
        }
        return builder.build()
    }

    /**
     * Each call builds a new OkHttpClient and replaces the Retrofit instance, so services created
     * earlier keep using the previous base URL.
     */
    fun init(baseUrl: String): RetrofitFactory {
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ResponseConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(initClient())
            .build()
        return this
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class
    )
    private fun setCertificates(stream: InputStream?): SSLSocketFactory? {
        try {
            val certificateFactory =
                CertificateFactory.getInstance("X.509")
            val keyStore =
                KeyStore.getInstance(KeyStore.getDefaultType())
            keyStore.load(null)
            keyStore.setCertificateEntry(
                0.toString(),
                certificateFactory.generateCertificate(stream)
            )
            try {
                stream?.close()
            } catch (e: IOException) {
            }
            val sslContext = SSLContext.getInstance("TLS")
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(keyStore)
            sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
            return sslContext.socketFactory
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Turns a request body into its text by writing it into an okio Buffer and reading it back as
     * UTF-8; a null body yields an empty string.
     */
    private fun bodyToString(body: RequestBody?): String? {
        val buffer = Buffer()
        return try {
            if (body == null) {
                ""
            } else {
                body.writeTo(buffer)
                buffer.readUtf8()
            }
        } catch (e: IOException) {
            // On a write failure the exception message, which may be null, is returned in place of
            // the body text.
            e.message
        }
    }

    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

    /**
     * Encodes the map as a form body and then re-wraps that encoded text with an explicit UTF-8
     * form content type. An empty map yields an empty body; for example, {a=1, b=2} becomes
     * "a=1&b=2".
     */
    fun getPostBody(dataMaps: Map<String, String>): RequestBody {
        val builder = FormBody.Builder()
        if (dataMaps.size > 0) {
            for (item in dataMaps.entries) {
                builder.add(item.key, item.value)
            }
        }
        val body = builder.build()
        return RequestBody.create(
            MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),
            bodyToString(body)
        )
    }

    /**
     * Wraps a raw string, expected to be JSON, as the request body with a UTF-8 JSON content type.
     */
    fun getRedictBody(string: String?): RequestBody {
        return RequestBody.create(
            MediaType.parse("application/json;charset=UTF-8"),
            string
        )
    }

    /**
     * Produces exactly the same form-encoded body as getPostBody.
     */
    fun getRequestBody(dataMaps: Map<String, String>): RequestBody {
        return getPostBody(dataMaps)
    }

    /**
     * Subscribes on the IO scheduler and delivers on the main thread. The returned Disposable is
     * the only way to cancel, since this overload is not bound to a lifecycle.
     */
    fun <T> parseResponseBean(
        responseBeanObservable: Observable<ResponseBean<T>>,
        back: RequestCallBack<in T>?
    ): Disposable {
        return responseBeanObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { responseBean ->
                if (responseBean.code == NetErrorCode.SUCCESS.value && back != null) {
                    // Success requires both the SUCCESS code and a non-null callback; with a null
                    // callback even a successful response goes to the else branch, which only
                    // logs.
                    back.success(responseBean.data)
                    KLog.e(logTag, "subsResultForBean: " + responseBean.data)
                } else {
                    KLog.e(logTag, "subsResultForBean: " + responseBean.code)
                    // When msg is null, the numeric code doubles as the message: code 401 with no
                    // msg gives onError("401", 401).
                    back?.onError(
                        responseBean.msg ?: responseBean.code.toString(),
                        responseBean.code
                    )
                }
            },
                Consumer { throwable ->
                    if (throwable is BaseException) {
                        back?.onError(throwable.msg, throwable.status)
                    } else {
                        // Errors other than BaseException, such as the interceptor's network-error
                        // exception, report status -1 with the throwable's localized message.
                        back?.onError(throwable.localizedMessage, -1)
                    }
                })
    }

    /**
     * Passes the emitted value straight to success without checking any response code. When a
     * fragment lifecycle is given, the stream is cut at FragmentEvent.STOP, so no callback fires
     * after the fragment stops.
     */
    fun <T> subsResultForDesign(
        responseBeanObservable: Observable<T>,
        back: RequestCallBack<T>?,
        lifecycle: Observable<FragmentEvent>? = null
    ): Disposable {
        val observable: Observable<T> =
            lifecycle?.let { responseBeanObservable.compose(RxLifecycle.bindUntilEvent(it, FragmentEvent.STOP)) }
                ?: responseBeanObservable
        return observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                if (it != null) {
                    KLog.e(logTag, "subsResultForDesign: success")
                    back?.success(it)
                } else {
                    KLog.e(logTag, "subsResultForDesign: onError")
                    back?.onError(null, -1)
                }
            },
                Consumer { throwable ->
                    if (throwable is BaseException) {
                        back?.onError(
                            throwable.msg,
                            throwable.status
                        )
                    } else {
                        back?.onError(throwable.localizedMessage, -1)
                    }
                })
    }

    /**
     * Same routing as subsResultForDesign, but it is bound to an activity lifecycle and ends at
     * ActivityEvent.DESTROY. A null lifecycle leaves the stream unbound.
     */
    fun <T> subsResultForDesign1(
        responseBeanObservable: Observable<T>,
        back: RequestCallBack<T>?,
        lifecycle: Observable<ActivityEvent>?
    ): Disposable {
        val observable: Observable<T> =
            lifecycle?.let { responseBeanObservable.compose(RxLifecycle.bindUntilEvent(it, ActivityEvent.DESTROY)) }
                ?: responseBeanObservable
        return observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                if (it != null) {
                    KLog.e(logTag, "subsResultForDesign: success")
                    back?.success(it)
                } else {
                    KLog.e(logTag, "subsResultForDesign: onError")
                    back?.onError(null, -1)
                }
            },
                Consumer { throwable ->
                    if (throwable is BaseException) {
                        back?.onError(
                            throwable.msg,
                            throwable.status
                        )
                    } else {
                        back?.onError(throwable.localizedMessage, -1)
                    }
                })
    }

    /**
     * Same success and error routing as the two-argument overload, with the caller's transformer
     * applied first, typically a lifecycle binding.
     */
    fun <T> parseResponseBean(
        responseBeanObservable: Observable<ResponseBean<T>>,
        back: RequestCallBack<in T>?,
        lifecycle: ObservableTransformer<ResponseBean<T>, ResponseBean<T>>
    ): Disposable {
        // The transformer is composed before subscribeOn and observeOn, so it sees the upstream
        // stream before any thread switching is added.
        return responseBeanObservable
            .compose(lifecycle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { responseBean ->
                if (responseBean.code == NetErrorCode.SUCCESS.value && back != null) {
                    back.success(responseBean.data)
                    KLog.e(logTag, "subsResultForBean: " + responseBean.data)
                } else {
                    KLog.e(logTag, "subsResultForBean: " + responseBean.code)
                    back?.onError(
                        responseBean.msg ?: responseBean.code.toString(),
                        responseBean.code
                    )
                }
            },
                Consumer { throwable ->
                    if (throwable is BaseException) {
                        back?.onError(throwable.msg, throwable.status)
                    } else {
                        back?.onError(throwable.localizedMessage, -1)
                    }
                })
    }

    companion object {
        /**
         * Tag used for every KLog call in this class.
         */
        const val logTag = "NetCenter"

        /**
         * Static and rewritten by the header interceptor on every request; an empty or null value
         * lets getHeaders fall back to once_token.
         */
        var accessToken: String? = null
        /**
         * Read once when the companion initializes and sent as X-Prod-Ver on every request.
         */
        val versionName = UIUtils.versionName
        /**
         * Renaming the JVM getter to instance() keeps it from clashing with the explicit
         * getInstance() below; the lazy delegate creates the singleton once, in a synchronized
         * way, on first use.
         */
        @get:JvmName("instance")
        val instance: RetrofitFactory by lazy {
            RetrofitFactory()
        }
        /**
         * The setter is renamed for the same reason, so it does not collide with setRemovingDId;
         * while the value is empty, the device id is sent instead.
         */
        @set:JvmName("removingDId")
        var removingDId: String = ""

        // Callers use both the property form and the getInstance()/setRemovingDId() form.
        fun getInstance(): RetrofitFactory = instance
        fun setRemovingDId(dId: String) { removingDId = dId }
    }
}
