/*
 * Names the type List<RemoteVoice>? by subclassing MoshiProvider.TypeToken; only the list itself
 * may be null.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider.TypeToken
import com.solviria.app.reader.data.model.network.response.RemoteVoice

class NullableRemoteVoiceListTypeToken : TypeToken<List<RemoteVoice>?>()
