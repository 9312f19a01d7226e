package com.solviria.app.data.repository.search.handler.search.strategy.ai

import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.search.handler.search.strategy.ISearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam

/** Search from a description in natural language; results come only through the stream. */
interface IAISearchHandler : ISearchHandler<SearchParam.AiParam, AiSearchEvent>
