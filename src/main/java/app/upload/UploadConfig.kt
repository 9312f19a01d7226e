package app.upload

/**
 *
 * 上传配置接口
 *
 */
interface UploadConfig {

    /**
     * 上传地址
     */
    val url: String

    /**
     * 公钥
     */
    val publicKey: String

    /**
     * appId
     */
    val appId: String

    /**
     * keyId
     */
    val keyId: String?

    /**
     * uuid
     */
    val uuid: String?

}
