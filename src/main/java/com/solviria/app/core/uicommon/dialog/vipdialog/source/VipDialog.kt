package com.solviria.app.core.uicommon.dialog.vipdialog.source

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import android.view.MotionEvent
import app.gesture.GestureDismissData
import dragdismiss.DragToDismissHelper

/**
 * A DialogFragment configured by a block (see VipDialogHelper.showVipDialog): its layout is
 * inflated as a data binding, then the init block and the bind block run on the new view.
 */
class VipDialog : DialogFragment() {

    @LayoutRes
    private var layoutRes: Int = 0

    private var initAction: (VipDialog.() -> Unit)? = null

    private var bindAction: (VipDialog.(ViewDataBinding) -> Unit)? = null

    private var dismissAction: (() -> Unit)? = null

    private var cancelOnTouchOutside: Boolean = true

    private var gestureDismissData = GestureDismissData()

    fun setLayoutRes(@LayoutRes layoutRes: Int) {
        this.layoutRes = layoutRes
    }

    /** Runs when the view exists, before the bind block. */
    fun doOnInit(action: VipDialog.() -> Unit) {
        initAction = action
    }

    /** Receives the layout's binding, cast to the type the block declares. */
    @Suppress("UNCHECKED_CAST")
    fun <B : ViewDataBinding> onBindView(action: VipDialog.(B) -> Unit) {
        bindAction = { binding -> action(binding as B) }
    }

    /** Runs once the dialog is dismissed, by any way. */
    fun doOnDismiss(action: () -> Unit): VipDialog {
        dismissAction = action
        return this
    }

    /** With enabled data, the gesture root view can be dragged down to dismiss the dialog. */
    fun setGestureDismissData(data: GestureDismissData) {
        gestureDismissData = data
    }

    fun setDialogCancelable(cancelable: Boolean) {
        isCancelable = cancelable
    }

    fun setCancelOnTouchOutside(cancel: Boolean) {
        cancelOnTouchOutside = cancel
        dialog?.setCanceledOnTouchOutside(cancel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (layoutRes == 0) return null
        val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, layoutRes, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog spans the screen's width (a sheet does); the init block may size it otherwise.
        dialog?.window?.run { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, attributes.height) }
        initAction?.invoke(this)
        setupGestureDismiss(view)
        val binding = DataBindingUtil.getBinding<ViewDataBinding>(view) ?: return
        bindAction?.invoke(this, binding)
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(cancelOnTouchOutside)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissAction?.invoke()
    }

    private fun setupGestureDismiss(root: View) {
        val data = gestureDismissData
        if (!data.enabled) return
        val gestureRoot = root.findViewById<View>(data.gestureRootViewResId) ?: root
        val helper = DragToDismissHelper(
            dialogFragment = this,
            gestureRootView = gestureRoot,
            scrollableViews = data.scrollableViewIdRes.mapNotNull { root.findViewById<View>(it) }
        )
        val handles = data.gestureHandleViewIdRes.mapNotNull { root.findViewById<View>(it) }
        (handles.ifEmpty { listOf(gestureRoot) }).forEach { handle ->
            handle.setOnTouchListener { _, event: MotionEvent -> helper.onTouchEvent(event) }
        }
    }
}
