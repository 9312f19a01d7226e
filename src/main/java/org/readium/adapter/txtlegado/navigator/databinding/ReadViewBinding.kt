package org.readium.adapter.txtlegado.navigator.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView

/**
 * Binding of the TXT document fragment's view: a full-size [ReadView] as root
 * (built in code; the engine has no layout file).
 */
class ReadViewBinding private constructor(private val rootView: ReadView) : ViewBinding {

    val readView: ReadView get() = rootView

    override fun getRoot(): ReadView = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReadViewBinding {
            val view = ReadView(inflater.context)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            if (attachToParent) parent?.addView(view)
            return ReadViewBinding(view)
        }
    }
}
