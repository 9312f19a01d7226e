package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import app.gesture.GestureDismissData
import dragdismiss.DragToDismissHelper

/**
 * DialogFragment whose content is the plain view inflated from getLayoutId() (subclasses bind it
 * themselves). Hooks as in [BaseBindingDialog]: onDialogAttached (attach), onViewCreated(view) (the
 * subclass binds its view there), initWindow, bindViews, initViews (view created), then setupSizeAndGravity and
 * setupSize on every start. With an enabled GestureDismissData the gesture root view can be
 * dragged down to dismiss the dialog.
 */
abstract class BaseDialog : DialogFragment() {

    /** Tag for log lines of this dialog. */
    val logTag: String get() = javaClass.simpleName

    private var mContentView: View? = null

    /** The inflated content; valid between onCreateView and onDestroyView. */
    val contentView: View get() = requireNotNull(mContentView) { "$logTag: no content view" }

    private var dismissCallback: (() -> Unit)? = null

    @LayoutRes
    abstract fun getLayoutId(): Int

    /** Drag-to-dismiss settings; disabled by default. */
    open fun getGestureDismissData(): GestureDismissData = GestureDismissData()

    open fun onDialogAttached() {}

    open fun initWindow() {}

    /** Runs first once the content view exists, before initWindow, bindViews and initViews. */
    open fun onViewCreated(view: View) {}

    open fun bindViews() {}

    open fun initViews() {}

    open fun setupSizeAndGravity() {}

    /** A dialog spans the screen's width (a sheet does); one of another size sets it here. */
    open fun setupSize() {
        dialog?.window?.run { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, attributes.height) }
    }

    /** Runs right before a drag gesture dismisses the dialog. */
    open fun onCallbackBeforeDismiss() {}

    /** Called once the dialog is dismissed, by any way. */
    fun setDismissCallback(callback: (() -> Unit)?) {
        dismissCallback = callback
    }

    private val dismissActions = mutableListOf<() -> Unit>()

    /** Adds an action run once the dialog is dismissed, after the dismiss callback; actions add up. */
    fun addDismissAction(action: () -> Unit) {
        dismissActions += action
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onDialogAttached()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(getLayoutId(), container, false)
        mContentView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view)
        initWindow()
        bindViews()
        initViews()
        setupGestureDismiss(view)
    }

    override fun onStart() {
        super.onStart()
        setupSizeAndGravity()
        setupSize()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mContentView = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissCallback?.invoke()
        dismissActions.forEach { it() }
    }

    private fun setupGestureDismiss(root: View) {
        val data = getGestureDismissData()
        if (!data.enabled) return
        val gestureRoot = root.findViewById<View>(data.gestureRootViewResId) ?: root
        val helper = DragToDismissHelper(
            dialogFragment = this,
            gestureRootView = gestureRoot,
            scrollableViews = data.scrollableViewIdRes.mapNotNull { root.findViewById<View>(it) },
            onCallbackBeforeDismiss = { onCallbackBeforeDismiss() }
        )
        val handles = data.gestureHandleViewIdRes.mapNotNull { root.findViewById<View>(it) }
        (handles.ifEmpty { listOf(gestureRoot) }).forEach { handle ->
            handle.setOnTouchListener { _, event: MotionEvent -> helper.onTouchEvent(event) }
        }
    }
}
