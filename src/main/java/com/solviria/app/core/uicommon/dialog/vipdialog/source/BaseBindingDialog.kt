package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import app.gesture.GestureDismissData
import dragdismiss.DragToDismissHelper

/**
 * DialogFragment whose content is the data binding of getLayoutId(). Hooks run in this order:
 * onDialogAttached (attach), initWindow, bindViews, initViews (view created), then
 * setupSizeAndGravity and setupSize on every start. With an enabled GestureDismissData the
 * gesture root view can be dragged down to dismiss the dialog.
 */
abstract class BaseBindingDialog<VB : ViewDataBinding> : DialogFragment() {

    protected lateinit var binding: VB

    /** The same binding as [binding]. */
    protected val mBinding: VB get() = binding

    private var dismissCallback: (() -> Unit)? = null

    /** Log tag of the dialog: its class name. */
    val logTag: String get() = javaClass.simpleName

    @LayoutRes
    abstract fun getLayoutId(): Int

    /** Drag-to-dismiss settings; disabled by default. */
    open fun getGestureDismissData(): GestureDismissData = GestureDismissData()

    open fun onDialogAttached() {}

    open fun initWindow() {}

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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onDialogAttached()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissCallback?.invoke()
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
