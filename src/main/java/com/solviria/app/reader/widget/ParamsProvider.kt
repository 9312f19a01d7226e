package com.solviria.app.reader.widget

import org.readium.r2.shared.publication.Link

/**
 * 根据 publication.link 映射
 * @param selectedLink 点击目录targetLink
 * */
fun resolveDisplayedLink(
    selectedLink: Link,
    displayedLinks: List<Link>,
    isOnlineBook: Boolean
): Link {
    // Only online books need mapping; the selected link is already the one displayed for local
    // books.
    if (!isOnlineBook) {
        // 本地书籍直接返回选中的链接
        return selectedLink
    }

    // 在线书籍
    // 在显示列表中找出与选中链接匹配的项，找不到时返回选中的链接
    val indexOfSelectedLink = displayedLinks.indexOfFirst {
        // Matches on the href of both links rather than link equality, so a different instance with the
        // same key still resolves to the displayed one.
        it.href == selectedLink.href
    }

    // Falls back to the selected link when nothing in the displayed list matches.
    return if (indexOfSelectedLink != -1) {
        displayedLinks[indexOfSelectedLink]
    } else {
        selectedLink
    }
}
