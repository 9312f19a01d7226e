/*
 * Builds and dismisses the shared alert dialog through VipDialogHelper, keyed by the dialog id
 * carried in the UI state. showCommonDialog sets the style and layout, then in onBindView fills in
 * the title, an optional body and both buttons from the state's resolvable texts and colors. The
 * body is a link-enabled description for ShowDialogUiState, or a weighted-length-filtered text
 * field for ShowEditDialogUiState. The edit field feeds inputTextHandle, so callers can read the
 * current text, and warningStringLiveData, so warnings show under it. A countdown job kept in a
 * local variable can hold the positive button disabled for some seconds; doOnDismiss cancels that
 * job before the state's onDismiss runs.
 */
package com.solviria.app.core.uicommon.dialog.vipdialog

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.binding4.ActionEditTextBinding
import app.binding4.DialogBinding
import app.binding4.TextViewBinding
import com.blankj.utilcode.util.KeyboardUtils
import com.solviria.app.core.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.image.source.DialogUiState
import app.image.source.HideDialogState

/**
 * Dismisses the dialog VipDialogHelper holds for this owner under the state's dialogId, so the id
 * must match the one used when showing.
 */
fun LifecycleOwner.dismissDialog(dialogData: HideDialogState = HideDialogState()) {
    // 关闭弹窗
    VipDialogHelper.dismissVipDialog(
        this,
        dialogData.dialogId
    )
}

/**
 * context resolves every text and color in dialogData, and dialogData.dialogId is the key a later
 * dismissDialog must use.
 */
fun LifecycleOwner.showCommonDialog(context: Context, dialogData: DialogUiState) {
    // Shared by genDelayRefresh and doOnDismiss, so a running countdown is cancelled when it
    // restarts or when the dialog dismisses.
    var delayRefreshJob: Job? = null

    VipDialogHelper.showVipDialog(this, dialogData.dialogId) {

        // 设置主题,
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.IOSAlertDialog)

        // 设置布局
        setLayoutRes(R.layout.core_view_alert_dialog)

        ReaderLogger.debug("showCommonDialog", "showCommonDialog: dialogData=${dialogData.cancelOnTouchOutside}")
        // 绑定数据到布局
        onBindView { bind: DialogBinding ->
            val bgColor = dialogData.bgColor
            // The card color is only overridden when the state provides one; otherwise the
            // layout's background stays.
            bgColor?.let {
                bind.rootView.setCardBackgroundColor(it.resolve(context))
            }

            val titleData = dialogData.title
            val text = titleData?.text
            // The title is hidden unless both the title state and its text are present.
            if (text == null || titleData == null) {
                bind.titleView.visibility = View.GONE
            } else {
                bind.titleView.visibility = View.VISIBLE
                bind.titleView.text = text.resolve(context)
                bind.titleView.setTextColor(titleData.textColor.resolve(context))
            }

            // Called only after the positive label and colors are set further down, so
            // originalText and originalAlpha capture the configured label; the button is disabled
            // and dimmed at once, leaving no enabled gap before the coroutine's first tick.
            fun genDelayRefresh(dialog: VipDialog, delay: Int) {
                // 确认按钮倒计时
                val originalText = bind.positiveButton.text
                val originalAlpha = bind.positiveButton.alpha

                bind.positiveButton.let { button ->
                    button.isEnabled = false
                    button.alpha = .4f
                    button.text = "$originalText (${delay}s)"
                }

                delayRefreshJob?.cancel()
                // Runs in the dialog view's lifecycle scope, so it stops with the view; with delay
                // 3 the label reads (3s), (2s), (1s) one second apart, and after the third second
                // the original text, alpha and enabled state return.
                delayRefreshJob = dialog.viewLifecycleOwner.lifecycleScope.launch {
                    for (i in delay downTo 1) {
                        bind.positiveButton.text = "$originalText (${i}s)"
                        delay(1000)
                    }
                    bind.positiveButton.let { button ->
                        button.text = originalText
                        button.alpha = originalAlpha
                        button.isEnabled = true
                    }
                }
            }

            // Plain dialogs always close on a positive click; edit dialogs take this flag from
            // dismissAfterClickPositiveBtn.
            var dismissOnPositive = true
            val contentView: View? =
                when (dialogData) {
                    is DialogUiState.ShowDialogUiState -> {
                        val message = dialogData.description
                        val messageTip = message?.text
                        // With no description, or a description without text, no content view is
                        // produced and the container is hidden further down.
                        if (message == null || messageTip == null) {
                            null
                        } else {
                            val messageBinding = DataBindingUtil.inflate<TextViewBinding>(
                                layoutInflater,
                                R.layout.core_alert_dialog__description,
                                bind.contentContainer,
                                false
                            )

                            messageBinding.textView.text = messageTip.resolve(context)
                            messageBinding.textView.setTextColor(
                                message.textColor.resolve(context)
                            )
                            // LinkMovementMethod makes clickable spans in the resolved description
                            // respond to taps.
                            messageBinding.textView.movementMethod =
                                LinkMovementMethod.getInstance()

                            // Gravity is only replaced when the state sets one; otherwise the
                            // layout's gravity applies.
                            message.textGravity?.let {
                                messageBinding.textView.gravity = it
                            }

                            messageBinding.root
                        }
                    }

                    is DialogUiState.ShowEditDialogUiState -> {
                        dismissOnPositive = dialogData.dismissAfterClickPositiveBtn

                        // 根据是否有内容设置确认按钮状态
                        fun updateButtonState(hasText: Boolean) {
                            // With text the button is enabled at full opacity; without it, it is
                            // disabled at 0.2 alpha.
                            bind.positiveButton.let { button ->
                                button.isEnabled = hasText
                                button.alpha = if (hasText) 1f else .2f
                            }
                        }

                        // 读取编辑框内容
                        fun getInputText(binding: ActionEditTextBinding): String {
                            return binding.editText.text.toString()
                        }

                        dialogData.let {
                            // Inflated with attachToParent false; it is added to contentContainer
                            // after the when block returns it.
                            val bindingView = DataBindingUtil.inflate<ActionEditTextBinding>(
                                layoutInflater,
                                R.layout.core_alert_dialog__edittext,
                                bind.contentContainer,
                                false
                            )

                            // 设置提示
                            dialogData.hint?.let { hint ->
                                bindingView.editText.hint = hint.resolve(context)
                            }

                            // 设置输入类型
                            dialogData.inputType?.let { inputType ->
                                bindingView.editText.inputType = inputType
                            }
                            // 初始内容
                            updateButtonState(
                                dialogData.defaultEditText?.let { text ->
                                    val initialText = text.resolve(context).toString()
                                    // The default text is set before the watcher and the length
                                    // filter are installed, so it neither triggers
                                    // afterTextChanged nor is checked against charLimit; the
                                    // initial button state comes from its untrimmed emptiness.
                                    bindingView.editText.setText(initialText)
                                    initialText.isNotEmpty()
                                } ?: false
                            )

                            // 提供输入框当前内容
                            dialogData.inputTextHandle.setProvider { getInputText(bindingView) }

                            // 限制字符串最长长度
                            fun checkLength(
                                sequence: CharSequence,
                                start: Int,
                                end: Int,
                                spanned: Spanned,
                                dstart: Int,
                                dend: Int
                            ): CharSequence? {
                                // Builds the text as it would read after this edit by splicing
                                // source[start, end) over dest[dstart, dend), so the limit is
                                // checked on the whole result and not only on the inserted part.
                                val editable = StringBuilder(spanned)
                                editable.replace(dstart, dend, sequence.subSequence(start, end).toString())
                                val temp = editable.toString()
                                // Without a charLimit the filter returns null and accepts every
                                // edit.
                                val max: Int = dialogData.charLimit ?: return null
                                var tempNum = 0

                                /*循环判断然后吧每一个汉字转化成的字符串算成两个*/
                                for (i in 0 until temp.length) {
                                    // Characters in this range weigh 2 and all others 1; with
                                    // charLimit 4 and "ab" already entered, typing one such
                                    // character totals 4 and is kept, while a second totals 6 and
                                    // the whole insertion is rejected with an empty string.
                                    if (temp[i].toString().matches("[\u4E00-\u9FA5]".toRegex())) {
                                        tempNum += 2
                                    } else {
                                        tempNum++
                                    }
                                }
                                return if (tempNum <= max) {
                                    //没有超过最大数量，返回null即不做修改
                                    null
                                } else {
                                    //超出的话拒绝本次输入
                                    ""
                                }
                            }

                            // 输入过滤
                            val filter = InputFilter { p0, p1, p2, p3, p4, p5 ->
                                checkLength(
                                    p0, p1, p2, p3, p4, p5
                                )
                            }
                            // Replaces any filters the layout set on the field, so only this
                            // weighted length check applies.
                            bindingView.editText.filters = arrayOf(filter)

                            // 延时弹出 弹出键盘，光标定位到结尾
                            bindingView.editText.postDelayed({
                                // Runs 500 ms after binding; the keyboard then opens and the
                                // cursor moves past any default text.
                                KeyboardUtils.showSoftInput(bindingView.editText) // 弹出键盘
                                val text = bindingView.editText.text
                                bindingView.editText.setSelection((text ?: "").length)
                            }, 500L)

                            // 添加警告提示
                            fun bindTipText(bind: DialogBinding, s: String?) {
                                bind.warningView.text = s
                                // INVISIBLE rather than GONE keeps the warning's space reserved,
                                // so the layout does not shift when a warning appears or clears.
                                bind.warningView.visibility = if (s.isNullOrEmpty()) {
                                    View.INVISIBLE
                                } else {
                                    View.VISIBLE
                                }
                            }

                            // 监听文本变化
                            fun addTextChangedListener(binding: ActionEditTextBinding) {

                                binding.editText.addTextChangedListener(object : TextWatcher {
                                    override fun beforeTextChanged(
                                        s: CharSequence?,
                                        start: Int,
                                        count: Int,
                                        after: Int
                                    ) {
                                    }

                                    override fun onTextChanged(
                                        s: CharSequence?,
                                        start: Int,
                                        before: Int,
                                        count: Int
                                    ) {
                                    }

                                    override fun afterTextChanged(s: Editable?) {
                                        val text = getInputText(binding)
                                        // Unless whitespace-only input is allowed, text such as "
                                        // " trims to empty and keeps the positive button disabled.
                                        val silentTrim =
                                            if (!dialogData.allowWhitespaceOnly) {
                                                text.trim()
                                            } else {
                                                text
                                            }

                                        val hasText = silentTrim.isNotEmpty()

                                        updateButtonState(hasText)
                                        // Every edit clears the current warning; the observer
                                        // below then hides the warning view through bindTipText.
                                        dialogData.warningStringLiveData?.value = ""
                                    }
                                })
                            }

                            addTextChangedListener(bindingView)

                            // Observed with the dialog as lifecycle owner; a non-empty value shows
                            // under the field and an empty one hides it.
                            dialogData.warningStringLiveData?.observe(this, { s ->
                                bindTipText(bind, s)
                            })

                            bindingView.root
                        }
                    }
                }

            // The edit variant always yields a view; a plain dialog without a description
            // collapses the container.
            if (contentView == null) {
                bind.contentContainer.visibility = View.GONE
            } else {
                bind.contentContainer.visibility = View.VISIBLE
                bind.contentContainer.addView(contentView)
            }

            val positiveBtnUiState = dialogData.positiveBtnUiState
            // Both variants share this positive button state; the ripple color is only replaced
            // when one is given.
            bind.positiveButton.text = positiveBtnUiState.text.resolve(context)
            bind.positiveButton.setTextColor(positiveBtnUiState.textColor.resolve(context))
            bind.positiveButton.backgroundTintList =
                positiveBtnUiState.backgroundTint.resolve(context).let {
                    ColorStateList.valueOf(it)
                }
            positiveBtnUiState.rippleColor?.let {
                bind.positiveButton.rippleColor = ColorStateList.valueOf(it.resolve(context))
            }

            // 设置确认按钮点击回调
            bind.positiveButton.throttleClick {
                // Dismiss is requested before onClick runs; an edit dialog with
                // dismissAfterClickPositiveBtn false stays open and only the callback fires.
                if (dismissOnPositive) {
                    dismiss() // 点击后关闭弹窗
                }
                positiveBtnUiState.onClick?.invoke()
            }

            // Edit dialogs and values of zero or less skip the countdown and leave the button as
            // configured.
            val delay = (dialogData as? DialogUiState.ShowDialogUiState)?.positiveButtonCountdownSeconds ?: 0
            if (delay <= 0) {
            } else {
                genDelayRefresh(this, delay)
            }

            // 仅当存在取消按钮时显示
            val negativeBtnUiState = dialogData.negativeBtnUiState
            negativeBtnUiState?.let { buttonState ->
                bind.negativeButton.visibility = View.VISIBLE
                bind.negativeButton.text = buttonState.text.resolve(context)
                bind.negativeButton.backgroundTintList =
                    buttonState.backgroundTint.resolve(context).let { color ->
                        ColorStateList.valueOf(color)
                    }
                bind.negativeButton.setTextColor(buttonState.textColor.resolve(context))
                buttonState.rippleColor?.let {
                    bind.negativeButton.rippleColor = ColorStateList.valueOf(it.resolve(context))
                }
                bind.negativeButton.throttleClick {
                    // Only the edit variant hides the soft keyboard before closing, as only it
                    // opens one.
                    if (dialogData is DialogUiState.ShowEditDialogUiState) {
                        dialog?.window?.let {
                            KeyboardUtils.hideSoftInput(it) // 关闭键盘
                        }
                    }
                    dismiss() // 点击后关闭弹窗
                    buttonState.onClick?.invoke()
                }
            } ?: run {
                // With no negative state the button is removed, leaving only the positive one.
                bind.negativeButton.visibility = View.GONE
            }
            // Applied at the end of onBindView, after all views are bound.
            setCancelOnTouchOutside(dialogData.cancelOnTouchOutside)
        }
    }.doOnDismiss {
        // The countdown is cancelled first, then the state's onDismiss runs.
        delayRefreshJob?.cancel()
        dialogData.onDismiss?.invoke()
    }
}
