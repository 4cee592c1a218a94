package mt.cydalin.baselibrary.network_report;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;

import mt.cydalin.baselibrary.utils.Image64BitKeyScanUtil;
import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Pictures of the 64-digit key: reading the key from one (on the phone, then by the report API's
 * server) and sending pictures to the server for the failure/success report. The server is
 * ApiConstant.getAppHost(); nothing is sent while it is not set.
 */
public class ImageUploadUtils {
    private static final String TAG = "ImageUploadUtils";

    /**
     * multipart "phone", "client_sign", "file": answers a ResponseBean whose data is the key, or
     * HTTP 400 when the picture holds no readable key.
     */
    private static final String PATH_SCAN_KEY = "/v1/image/scan-key";
    /**
     * multipart "type", "client_sign", "version", "file": stores the picture under its type.
     */
    private static final String PATH_UPLOAD = "/v1/image/upload";

    private static final MediaType IMAGE = MediaType.parse("image/jpeg");

    /**
     * Reads the key with the phone's text recognition; when that gives no 64-digit key, the
     * picture goes to the server (requestNetwork). The callback's flag is true only for a server
     * 400.
     */
    public static void uploadImageScanKey(String phone, String imagePath, ImageScanKeyCallback callback) {
        Image64BitKeyScanUtil.detectImageSync(imagePath, (key, found) -> {
            String code = key == null ? "" : key.replace(" ", "").replace("\n", "");
            if (code.length() == 64) {
                callback.callback(code, false);
            } else {
                KLog.d(TAG, "no key on the phone (" + code.length() + "), asking the server");
                requestNetwork(phone, imagePath, callback);
            }
        });
    }

    /**
     * Sends the picture to the server, which reads the key. Answers on OkHttp's thread: (key,
     * false) on success, ("", true) for a 400, ("", false) for any other failure.
     */
    public static void requestNetwork(String phone, String imagePath, ImageScanKeyCallback callback) {
        HttpUrl url = url(PATH_SCAN_KEY);
        File file = new File(imagePath);
        if (url == null || !file.exists()) {
            KLog.e(TAG, "requestNetwork: no server or no picture");
            callback.callback("", false);
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("phone", phone == null ? "" : phone)
                .addFormDataPart("client_sign", UidUtil.getDeviceId())
                .addFormDataPart("file", file.getName(), RequestBody.create(IMAGE, file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        RetrofitManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KLog.e(TAG, "requestNetwork: " + e);
                callback.callback("", false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 400) {
                        callback.callback("", true);
                        return;
                    }
                    ResponseBean<String> bean = parse(response);
                    if (bean != null && bean.getCode() == ApiConstant.CODE_SUCCESS && bean.getData() != null) {
                        callback.callback(bean.getData(), false);
                    } else {
                        KLog.e(TAG, "requestNetwork: " + response.code() + " " + bean);
                        callback.callback("", false);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Sends the picture with its type ("err", "dec_err", "dec_suc") and waits for the answer, so
     * call it off the main thread. A missing picture or server sends nothing; failures are logged.
     */
    public static void uploadFailImage(String type, String imagePath) {
        HttpUrl url = url(PATH_UPLOAD);
        File file = new File(imagePath);
        if (url == null || !file.exists()) {
            KLog.e(TAG, "uploadFailImage " + type + ": no server or no picture");
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", type)
                .addFormDataPart("client_sign", UidUtil.getDeviceId())
                .addFormDataPart("version", String.valueOf(UIUtils.versionName))
                .addFormDataPart("file", file.getName(), RequestBody.create(IMAGE, file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = RetrofitManager.getInstance().getOkHttpClient().newCall(request).execute()) {
            KLog.d(TAG, "uploadFailImage " + type + ": " + response.code() + " " + parse(response));
        } catch (IOException e) {
            KLog.e(TAG, "uploadFailImage " + type + ": " + e);
        }
    }

    private static HttpUrl url(String path) {
        String host = ApiConstant.getAppHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        HttpUrl base = HttpUrl.parse(host);
        return base == null ? null : base.resolve(path);
    }

    private static ResponseBean<String> parse(Response response) {
        try {
            ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            return JSON.parseObject(body.string(), new TypeReference<ResponseBean<String>>() {
            });
        } catch (Exception e) {
            KLog.e(TAG, "bad answer: " + e);
            return null;
        }
    }
}
