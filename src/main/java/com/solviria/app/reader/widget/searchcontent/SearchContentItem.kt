package com.solviria.app.reader.widget.searchcontent

import com.solviria.app.ui.list.ListItem

// 基类
abstract class SearchContentItem : ListItem
