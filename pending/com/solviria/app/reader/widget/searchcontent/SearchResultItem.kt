package com.solviria.app.reader.widget.searchcontent

import adapter.ListItem

// 基类
abstract class SearchResultItem : ListItem
