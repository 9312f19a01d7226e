package com.solviria.app.reader.page

import com.solviria.app.reader.page.bean.BookFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reader.session.OnlineReadingSource

/** Opening a book the way the app does: import, the container's ReaderLauncher, ReaderActivity and its fragment. */
@RunWith(RobolectricTestRunner::class)
class ReaderOpenBookTest {

    @Test
    fun importedEpubOpensInTheNativeReader() {
        val fragment = ReaderBooks.open(ReaderBooks.epub())
        assertTrue(fragment.javaClass.simpleName, fragment is NativeReaderFragment)
        assertEquals(BookFormat.EPUB, (fragment.viewModel.getRepositoryInfo() as OnlineReadingSource).bookFormat)
    }

    @Test
    fun importedTxtOpensSplitIntoItsChapters() {
        val source = ReaderBooks.open(ReaderBooks.txt()).viewModel.getRepositoryInfo() as OnlineReadingSource
        assertEquals(BookFormat.TXT, source.bookFormat)
        assertEquals(3, source.publication.readingOrder.size)
    }
}
