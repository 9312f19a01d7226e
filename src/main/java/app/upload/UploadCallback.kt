package app.upload

/**
 *
 * 上传日志回调接口
 *
 */
interface UploadCallback {

    /**
     * 上传成功回调
     */
    fun onSuccess()

    /**
     * 上传失败回调
     *
     * @param e          异常信息
     */
    fun onFailure(e: Exception)
}
