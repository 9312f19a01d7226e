package com.solviria.reader.nativ.navigator

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.solviria.reader.nativ.online.OnlineBookSource
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Factory for creating NativeNavigatorFragment instances with optional book file path.
 *
 * The factory can also be configured with an [onlineChapterSource].
 */
class NativeNavigatorFactory(
    private val publication: Publication,
    private val bookFilePath: String? = null,
    private val onlineChapterSource: OnlineBookSource? = null,
) {
    /**
     * Creates a FragmentFactory that injects the publication, locator, and optional
     * bookFilePath into the NativeNavigatorFragment at instantiation time.
     */
    fun createFragmentFactory(
        initialLocator: Locator?,
        listener: NativeNavigatorFragment.Listener? = null,
        paginationListener: NativeNavigatorFragment.PaginationListener? = null,
    ): FragmentFactory {
        // Only NativeNavigatorFragment gets the injected arguments; every other class name uses
        // the default instantiation.
        return object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
                return if (className == NativeNavigatorFragment::class.java.name) {
                    // The same initial locator is passed on every instantiation, so a fragment
                    // recreated by the framework starts at that locator again unless the fragment
                    // restores its own state.
                    NativeNavigatorFragment.newInstance(
                        publication, initialLocator, bookFilePath, onlineChapterSource,
                    ).apply {
                        // Listeners are set after construction; a null listener leaves the
                        // fragment without that callback.
                        this.listener = listener
                        this.paginationListener = paginationListener
                    }
                } else {
                    super.instantiate(classLoader, className)
                }
            }
        }
    }
}
