package app.upload

/**
 * Implementations report each upload outcome through the given UploadCallback.
 */
interface MonitorUploader {

    /**
     * 上传信息
     *
     * @param message     上报信息
     * @param userInfoMd5 用户交易信息md5
     * @param callback    上报结果回调
     */
    fun upload(message: String, userInfoMd5: String?, callback: UploadCallback)
}
