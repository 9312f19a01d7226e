/*
 * Uploads log text over HTTP with OkHttp. upload adds appId and isZip query parameters to the base
 * URL, encodes the content as UTF-8, compresses it when isZip is set, and posts it asynchronously.
 * The response callback reports success to the listener only for an HTTP 200 whose JSON body
 * yields status_code 0. Every other outcome reaches the listener through onFailure.
 */
package upload.okhttp;

import callback.UploadListener;

import com.zenvivo.android.b2c.logger.lognetcore.net.NetErrorException;
import com.zenvivo.android.b2c.logger.lognetcore.net.ServerErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import logcore.InternalLogger;
import util.ZipUtils;

public class OkHttpLogUploader implements UploadCallback {

  private OkHttpClient client;
  private HttpUrl baseUrl;

  public OkHttpLogUploader(OkHttpClient okHttpClient, HttpUrl baseHttpUrl) {
    client = okHttpClient;
    baseUrl = baseHttpUrl;
    // Both dependencies are checked after assignment, so a null client or base URL makes
    // construction fail with IllegalArgumentException.
    if (client == null) {
      throw new IllegalArgumentException("okHttpClient is null");
    }
    if (baseUrl == null) {
      throw new IllegalArgumentException("baseHttpUrl is null");
    }
  }

  @Override
  public void upload(String appId, boolean isZip, String content, UploadListener callback) {

    InternalLogger.getInstance()
        .d("OkHttpLogUploadClient", "OkHttpLogUploadClient.upload() url={}?appId={}&isZip={}", baseUrl,
            appId, isZip);

    HttpUrl url = buildUrl(baseUrl, appId, isZip);
    RequestBody requestBody = buildRequestBody(isZip, content);
    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .build();
    Call call = client.newCall(request);
    call.enqueue(new UploadResponseCallback(callback));

  }

  private class UploadResponseCallback implements Callback {

    UploadListener callback;

    public UploadResponseCallback(UploadListener callback) {
      this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
      if (callback != null) {
        callback.onFailure(e);
      }
    }

    @Override
    public void onResponse(Call call, Response response) {
      // -1 marks a non-200 reply, and -2 stays when a 200 body cannot be read or parsed. A 200
      // body without status_code gives 0 through optInt and counts as success.
      int statusCode = -1;
      String content = null;
      Throwable error = null;
      if (response.code() == 200) {
        statusCode = -2;
        try {
          content = response.body().string();
          statusCode = new JSONObject(content).optInt("status_code");
        } catch (Exception e) {
          error = new IllegalStateException("jsonObject error  content=" + content, e);
        }
      } else {
        response.close();
      }

      if (statusCode == 0) {
        if (callback != null) {
          callback.onSuccess();
        }
      } else {
        RuntimeException exception;
        // Any HTTP code of 200 or above, including a 200 with a nonzero status_code, becomes
        // ServerErrorException, and codes below 200 become NetErrorException. A 500 reply gives
        // "failed:response=500,code=-1".
        if (response.code() >= 200) {
          exception = new ServerErrorException(
              "failed:response=" + response.code() + ",code=" + statusCode,
              error);
        } else {
          exception = new NetErrorException("failed:response=" + response.code() + ",code=" + statusCode,
              error);
        }
        if (callback != null) {
          callback.onFailure(exception);
        }
      }
    }
  }

  private HttpUrl buildUrl(HttpUrl baseUrl, String appId, boolean isZip) {
    // For appId "a1" and isZip true, this appends appId=a1&isZip=1 to the base URL, and OkHttp
    // encodes the values.
    return baseUrl.newBuilder()
        .addQueryParameter("appId", appId)
        .addQueryParameter("isZip", (isZip ? "1" : "0"))
        .build();
  }

  private RequestBody buildRequestBody(boolean isZip, String content) {
    // With isZip set, the UTF-8 bytes are compressed by ZipUtils before sending, and the body is
    // labelled text/plain either way.
    byte[] originBytes = content.getBytes(StandardCharsets.UTF_8);
    byte[] finalBytes = isZip ? ZipUtils.zip(originBytes) : originBytes;
    return RequestBody.create(MediaType.get("text/plain; charset=utf-8"), finalBytes);
  }
}
