package network

import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * okhttp callback that reads the JSON body into T (the type argument of the subclass, read with
 * Gson) and hands it to [onResult]; a failed call, an HTTP error or an unreadable body goes to
 * [onError].
 */
abstract class ResponseCallback<T> : Callback {

    abstract fun onError(e: Exception)

    abstract fun onResult(response: T)

    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val result: T = try {
            response.use {
                if (!it.isSuccessful) throw IOException("http ${it.code}")
                @Suppress("UNCHECKED_CAST")
                Gson().fromJson<Any?>(it.body?.string().orEmpty(), resultType()) as T
            }
        } catch (e: Exception) {
            onError(e)
            return
        }
        onResult(result)
    }

    private fun resultType(): Type {
        val superType = javaClass.genericSuperclass as ParameterizedType
        return superType.actualTypeArguments[0]
    }
}
