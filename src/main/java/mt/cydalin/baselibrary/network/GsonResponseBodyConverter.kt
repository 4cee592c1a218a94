/*
 * Turns a Retrofit response body into the requested type with fastjson; any read or parse failure
 * becomes a BaseException with status -1 and a localized network-error message.
 */
package mt.cydalin.baselibrary.network

import com.alibaba.fastjson.JSON

import java.lang.reflect.Type

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.UIUtils

import okhttp3.ResponseBody

import retrofit2.Converter

class GsonResponseBodyConverter<T>(private val type: Type) : Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T {
        var netErr = UIUtils.getString(R.string.wutsapper_net_err);
        try {
            val response = value.string()
            var rsp: T
            try {
               rsp = JSON.parseObject(response,type)
            }catch (e:Throwable){
                // Parse failures are first reported with the raw body and target type.
                DataAnalyticsUtil.convertException("ResConvertError",e,"${response}:${type}")
                 throw BaseException(-1, netErr!!)
            }
            return rsp
        } catch (e: Throwable) {
            // This outer catch also catches the inner BaseException, so every failure ends as a
            // status -1 error.
            throw BaseException(-1, netErr!!)
        }
    }

}
