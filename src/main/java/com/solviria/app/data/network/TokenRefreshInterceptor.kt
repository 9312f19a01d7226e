package com.solviria.app.data.network

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.data.repository.user.IUserRepository
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

/**
 * Base of the member and guest token interceptors. A reply with HTTP 401, or whose JSON body
 * carries the subclass's expired-token code, makes it refresh the token once (one refresh at a
 * time for all requests) and send the request again with the new token in the subclass's header.
 * When the refresh gives no token, the original reply goes back to the caller.
 */
abstract class TokenRefreshInterceptor(
    protected val appContext: Context,
    protected val userRepositoryAction: () -> IUserRepository,
) : Interceptor {

    abstract fun getTag(): String

    /** The "code" the server puts in the body when this token has expired. */
    abstract fun getExpiredTokenCode(): Int

    /** Request header that carries this token. */
    abstract fun getAuthHeaderName(): String

    /** Gets a new token; null when it cannot (the subclass then handles logout / re-login). */
    abstract fun refreshToken(): String?

    /** The token currently stored for the user. */
    abstract fun currentToken(): String?

    private val refreshLock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val sentToken = request.header(getAuthHeaderName())
        val response = chain.proceed(request)
        if (!isTokenExpired(response)) return response

        ReaderLogger.info(getTag(), "token expired: url=${request.url.encodedPath}")
        val newToken = synchronized(refreshLock) {
            // Another request may have refreshed while this one waited: use its token then.
            val latest = currentToken()
            if (!latest.isNullOrEmpty() && sentToken != null && latest != sentToken) latest else refreshToken()
        }
        if (newToken.isNullOrEmpty()) return response

        response.close()
        return chain.proceed(request.newBuilder().header(getAuthHeaderName(), newToken).build())
    }

    /** HTTP 401, or a JSON body whose "code" is [getExpiredTokenCode]. */
    protected open fun isTokenExpired(response: Response): Boolean {
        if (response.code == 401) return true
        val body = try {
            response.peekBody(PEEK_BYTES).string()
        } catch (e: Exception) {
            return false
        }
        if (body.isBlank()) return false
        return try {
            JSONObject(body).optInt("code", 0) == getExpiredTokenCode()
        } catch (e: Exception) {
            false
        }
    }

    private companion object {
        const val PEEK_BYTES = 256L * 1024
    }
}
