/*
 * Hosts each subclass layout inside a shared base layout and keeps a data binding for that inner
 * layout only while the view exists. onCreateView builds the view tree and binding. onViewCreated
 * optionally attaches a keyboard height observer, then calls initListeners before initViews.
 * onPause and onResume forward to that observer, and each lifecycle callback is logged under the
 * concrete class name.
 */
package com.solviria.app.core.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import app.feature.Availability
import app.keyboard.KeyboardHeightProvider
import app.log.ReaderLogger
import com.solviria.app.core.R

abstract class BaseFragment<VB : ViewDataBinding>(
    private val layoutId: Int = 0
) : Fragment(), Availability {

    /**
     * Binding of the subclass content view, not of the base layout; it is null before onCreateView
     * and after onDestroyView.
     */
    private var binding: VB? = null
    private val simpleName: String by
        lazy { javaClass.simpleName }
    protected val logTag: String
        get() = simpleName

    /**
     * Looked up in the current base layout on each access, so it must be read after onCreateView
     * and before onDestroyView.
     */
    protected val emptyOrErrorView: FrameLayout
        get() = requireView().findViewById(R.id.emptyOrErrorLayout)

    /**
     * Throws while the binding is null, so read it only between onCreateView and onDestroyView.
     */
    protected val viewBinding: VB
        get() = binding!!

    private var keyboardObserver: KeyboardHeightProvider? = null
    /**
     * Read in onViewCreated, onPause and onResume, so it should return the same value throughout.
     */
    protected open fun needsKeyboardObserver(): Boolean = false

    protected open fun onKeyboardHeightChanged(keyboardHeight: Int) {

    }

    protected abstract fun initListeners()
    protected abstract fun initViews()

    override fun isAvailable() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReaderLogger.debug(logTag, "onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        ReaderLogger.debug(logTag, "onCreateView")
        // This local is the returned base root; it shadows the binding field, which gets the
        // content binding below.
        val binding = layoutInflater.inflate(R.layout.core_fragment_base, container, false)
        // Inflated without a parent and then added to baseChildContainer, so the subclass layout
        // ends up inside the base layout.
        val content = layoutInflater.inflate(layoutId, null)
        val baseContainer = binding.findViewById<FrameLayout>(R.id.baseChildContainer)
        baseContainer.addView(content)
        this.binding = DataBindingUtil.bind(content)
        return binding
    }

    override fun onDestroy() {
        super.onDestroy()
        ReaderLogger.debug(logTag, "onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ReaderLogger.debug(logTag, "onDestroyView")
        // Cleared so the destroyed view tree is not retained; viewBinding throws from here until
        // the next onCreateView.
        binding = null
    }

    override fun onPause() {
        super.onPause()
        ReaderLogger.debug(logTag, "onPause")
        if (needsKeyboardObserver()) {
            keyboardObserver?.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        ReaderLogger.debug(logTag, "onResume")

        if (needsKeyboardObserver()) {
            keyboardObserver?.onResume()
        }
    }

    override fun onStart() {
        super.onStart()
        ReaderLogger.debug(logTag, "onStart")
    }

    override fun onStop() {
        super.onStop()
        ReaderLogger.debug(logTag, "onStop")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ReaderLogger.debug(logTag, "onViewCreated")
        if (needsKeyboardObserver()) {
            // A new observer is built on every view creation. The listener forwards only the
            // height and ignores the visibility flag.
            keyboardObserver = KeyboardHeightProvider(requireActivity())
            keyboardObserver?.addListener(object : KeyboardHeightProvider.KeyboardHeightListener {
                override fun onKeyboardHeightChanged(imeVisible: Boolean, imeHeight: Int) {
                    this@BaseFragment.onKeyboardHeightChanged(imeHeight)
                }
            })
        }
        // Listeners are set before initViews, which BaseVMFragment uses to create its view model.
        initListeners()
        initViews()
    }
}
