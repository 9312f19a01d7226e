package com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional

import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.IKeywordSearchHandler

/** Search by one keyword (title or author) over the enabled sources. */
interface ITraditionalSearchHandler : IKeywordSearchHandler<SearchParam.TraditionalParam>
