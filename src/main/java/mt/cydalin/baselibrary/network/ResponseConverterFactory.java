/*
 * Retrofit converter factory that answers every request and response type with
 * GsonRequestBodyConverter and GsonResponseBodyConverter, so it claims all bodies regardless of
 * type or annotations. The constructor is private, so instances come only from create(); the
 * response converter receives the target type while the request converter does not.
 */
package mt.cydalin.baselibrary.network;

import androidx.annotation.NonNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class ResponseConverterFactory extends Converter.Factory {
    private ResponseConverterFactory() {
    }

    public static ResponseConverterFactory create() {
        return new ResponseConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(@NonNull Type type, @NonNull Annotation[] parameterAnnotations, @NonNull Annotation[] methodAnnotations, @NonNull Retrofit retrofit) {
        return new GsonRequestBodyConverter<>();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(@NonNull Type type, @NonNull Annotation[] annotations, @NonNull Retrofit retrofit) {
        return new GsonResponseBodyConverter<>(type);
    }
}
