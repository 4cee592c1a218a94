/*
 * Names the server's integer result codes; SUCCESS (0) is the default success code that
 * ResponseBodyUtil compares each response code against.
 */
package mt.cydalin.baselibrary.network

enum class NetErrorCode(val value: Int) {
    //主站错误码
    SUCCESS(0),

    PARAM_ERROR(230011) ,

    UN_KNOW_ERROR(230012) ,

    DATABASE_ERROR(230017) ,

    CACHE_ERROR(230018) ,

    PASSWORD_ERROR(231000) ,

    PASSWORD_ERROR_LIMIT(231001) ,

    USER_NOT_FOUND_ERROR(230015) ,

    //封禁ip
    USER_IP_LIMIT_ERROR(231004) ,

    //封禁账户
    USER_LIMIT_ERROR(231006) ,

    //登录态不合法
    TOKEN_ERROR(140013),

    //转换错误码
    TIME_OUT(10),

    DATA_HAD_DONE(14),

    DATA_UN_FINE(15),

    HAD_BEAN_LIMIT(16),

    TOKEN_EXPIRED(231003),

    OTHER_SERVER_ERROR(19) ,
}
