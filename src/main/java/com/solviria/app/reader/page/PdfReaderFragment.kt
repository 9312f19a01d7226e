package com.solviria.app.reader.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.commitNow
import app.log.ReaderLogger
import com.solviria.app.reader.R
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import reader.session.PdfReaderState

/**
 * Reader for PDF books: shows the publication in Readium's PDF navigator, built from the
 * [PdfReaderState] the view model opened (initial page, saved preferences, view model as listener).
 * Everything else (menus, progress, read aloud) comes from [VisualReaderFragment].
 */
class PdfReaderFragment : VisualReaderFragment() {

    override lateinit var navigator: PdfNavigatorFragment<*, *>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be in place before super.onCreate restores child fragments.
        val readerData = readerViewModel().getRepositoryInfo() as? PdfReaderState
        if (readerData == null) {
            ReaderLogger.warn(TAG, "no PDF reader data, closing")
            super.onCreate(savedInstanceState)
            requireActivity().finish()
            return
        }
        childFragmentManager.fragmentFactory = readerData.navigatorFactory.createFragmentFactory(
            initialLocator = readerData.initialLocation,
            initialPreferences = readerData.preferencesManager.preferences.value,
            listener = readerViewModel(),
        )
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (childFragmentManager.findFragmentByTag(NAVIGATOR_TAG) == null) {
            childFragmentManager.commitNow {
                add(R.id.fragment_content_container, PdfNavigatorFragment::class.java, Bundle(), NAVIGATOR_TAG)
            }
        }
        navigator = childFragmentManager.findFragmentByTag(NAVIGATOR_TAG) as PdfNavigatorFragment<*, *>
        return view
    }

    override fun isReflowableContent(): Boolean = false

    private companion object {
        const val TAG = "PdfReaderFragment"
        const val NAVIGATOR_TAG = "navigator"
    }
}
