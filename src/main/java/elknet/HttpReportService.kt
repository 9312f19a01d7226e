/*
 * Sends event batches over OkHttp asynchronously. report() posts the batch JSON to the URL last
 * set, and the callback fires later from OkHttp's worker thread, not from the caller's. The URL
 * starts as the ReportParams default, and either setter replaces it for later calls.
 */
package elknet

import com.solviria.mid.elk.CommonException
import com.solviria.mid.elk.model.EventReportJsonData
import elk2.ReportService
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Posts each batch's JSON array to the report URL; any 2xx answer is success, anything else (or
 * no answer) a failure carrying the HTTP code or the cause.
 */
class HttpReportService(
    private val client: OkHttpClient = OkHttpClient(),
) : ReportService {
    /**
     * Volatile so a URL set on one thread is seen by report() running on another.
     */
    @Volatile
    private var reportUrl: String = ReportService.ReportParams().reportUrl

    fun setReportParams(params: ReportService.ReportParams) {
        reportUrl = params.reportUrl
    }

    override fun setReportUrl(url: String) {
        reportUrl = url
    }

    override fun report(data: EventReportJsonData, callback: ReportService.ReportCallback) {
        val body = data.eventDataArrayJson.toRequestBody(JSON)
        val request = Request.Builder().url(reportUrl).post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFailure(CommonException(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response in both branches. isSuccessful covers codes 200 to 299,
                // so a 404 reaches onFailure carrying code 404 and its message.
                response.use {
                    if (it.isSuccessful) callback.onSuccess()
                    else callback.onFailure(CommonException(it.code, it.message))
                }
            }
        })
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
