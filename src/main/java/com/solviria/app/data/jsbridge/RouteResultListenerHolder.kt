package com.solviria.app.data.jsbridge

import com.solviria.app.core.utils.MoshiProvider

// Type token for JsInvokeParams
class RouteResultListenerHolder :
    MoshiProvider.TypeToken<JsInvokeParams>()
