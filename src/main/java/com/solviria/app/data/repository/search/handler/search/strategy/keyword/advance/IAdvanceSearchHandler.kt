package com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance

import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.IKeywordSearchHandler

/** Search by title and author together, also started in batches ahead of time (preload). */
interface IAdvanceSearchHandler : IKeywordSearchHandler<SearchParam.AdvanceParam>
