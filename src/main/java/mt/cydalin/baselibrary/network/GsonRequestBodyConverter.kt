package mt.cydalin.baselibrary.network

import com.alibaba.fastjson.JSON

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Converter

/**
 * Writes a request body object (the Req*Bean of a @Body parameter) as a UTF-8 JSON body, the
 * counterpart of GsonResponseBodyConverter's fastjson parse.
 */
class GsonRequestBodyConverter<T> : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody {
        return RequestBody.create(MEDIA_TYPE, JSON.toJSONString(value))
    }

    companion object {
        private val MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8")
    }
}
