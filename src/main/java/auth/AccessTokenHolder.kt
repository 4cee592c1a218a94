package auth

import android.text.TextUtils

/**
 * The account API's bearer token: the client token (v3/user/client/token) or the signed-in
 * user's access_token. RetrofitFactory sends it as "Authorization: Bearer <token>" on every
 * request; while it is empty, the stored "once_token" is sent instead. Kept for the process only.
 */
object AccessTokenHolder {

    class TokenStore {
        @Volatile
        var token: String? = null

        fun hasToken(): Boolean = !TextUtils.isEmpty(token)
    }

    @JvmField
    val tokenStore = TokenStore()

    val accessToken: String?
        get() = tokenStore.token

    fun setAccessToken(accessToken: String?) {
        tokenStore.token = accessToken
    }

    fun hasAccessToken(): Boolean = tokenStore.hasToken()
}
