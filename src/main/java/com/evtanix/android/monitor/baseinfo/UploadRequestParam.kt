package com.evtanix.android.monitor.baseinfo

/** What one base-info upload sends: the app and key ids, the public key to wrap the AES key with, the device uuid, the content and its digest. */
class UploadRequestParam {
    var appId: String = ""
    var keyId: String = ""
    var publicKey: String = ""
    var uuid: String = ""
    var content: String? = null
    var baseMd5: String = ""
}
