/*
 * Supplies a self-invoking JavaScript snippet as a string. Evaluating it in a page removes one
 * element's parent, and it does nothing when any expected element or class is missing.
 */
package com.solviria.app.page.book.detail.thirdparty

/**
 * 删除快速下载面板的脚本：
 * 在 #md5-panel-downloads 中找到非会员快速下载标题，
 * 若其父元素带有 mb-4 样式则将父元素移除。
 */
internal object RemovePanelScript {

    fun getScript(): String =
        """
(function(){
    const container = document.querySelector('#md5-panel-downloads');
    if (container) {
      const el = container.querySelector('.js-fast-download-no-member-header');
      if (el) {
        const parent = el.parentElement;
        if (
          parent &&
          parent.classList.contains('mb-4')
        ) {
          parent.remove();
        }
      }
    }
})();""".trimIndent()
}
