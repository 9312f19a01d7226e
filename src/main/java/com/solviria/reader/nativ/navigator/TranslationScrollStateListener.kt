/*
 * Forwards each scrolling flag it receives, unchanged, to the fragment's
 * updateTranslationScrollState.
 */
package com.solviria.reader.nativ.navigator

/**
 * 翻译滚动状态监听器：把滚动状态转交给
 * [NativeNavigatorFragment.updateTranslationScrollState]。
 */
private class TranslationScrollStateListener(
    private val fragment: NativeNavigatorFragment,
) : (Boolean) -> Unit {
    override fun invoke(isScrolling: Boolean) {
        fragment.updateTranslationScrollState(isScrolling)
    }
}
