package com.solviria.app.reader.usecase

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.model.ReaderConversationStreamResponse

//流式响应类型令牌
internal class StreamResponseType : MoshiProvider.TypeToken<ReaderConversationStreamResponse>()
