/*
 * Declares how log content for an app is uploaded and reported back.
 */
package upload.okhttp;

import callback.UploadListener;

/**
 * 日志上传接口
 */
public interface UploadCallback {

  void upload(String appId, boolean isZip, String content, UploadListener callback);
}
