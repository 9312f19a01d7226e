/*
 * Captures List<RemoteVoice> as a superclass type argument for building Moshi adapters.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.RemoteVoice

class RemoteVoiceListTypeToken : MoshiProvider.TypeToken<List<RemoteVoice>>()
