/*
 * Acts as a one-shot layout listener. On the first layout change of the view it is attached to, it
 * detaches itself, logs the ReadView and ContentTextView sizes, clears the fragment's
 * initial-restore flag, and starts loading the book's first chapter in the fragment's lifecycle
 * scope.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import kotlinx.coroutines.launch

private class DoOnLayoutListener(
    private val rv: ReadView,
    private val ctv: ContentTextView,
    private val fragment: com.solviria.reader.nativ.navigator.NativeNavigatorFragment,
    private val path: String,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removing itself first means later layout passes cannot launch further loads.
        v.removeOnLayoutChangeListener(this)

        Log.d("NativeBoot",
            "NativeNavigatorFragment.onViewCreated ctv.doOnLayout fired rv=${rv.width}x${rv.height} ctv=${ctv.width}x${ctv.height}")

        fragment.initialRestoreCompleted =
            false

        // The launched job is stored on the fragment, and the coroutine is cancelled with the
        // fragment's lifecycle.
        fragment.initialContentLoadJob =
            fragment.lifecycleScope.launch {
                fragment.initReadBookAndLoadFirstChapter(path, rv)
            }
    }
}
