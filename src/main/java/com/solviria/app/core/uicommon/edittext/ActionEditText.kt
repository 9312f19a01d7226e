/*
 * Edit text whose Enter key sends the keyboard's action instead of inserting a line break, done by
 * clearing one flag in the editor options handed to the input method.
 */
package com.solviria.app.core.uicommon.edittext

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText

/**
 * 去除 IME_FLAG_NO_ENTER_ACTION，让回车键触发输入法动作的 EditText
 */
class ActionEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    //关联输入法接口
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val inputConnection = super.onCreateInputConnection(outAttrs)
        // 修复和清理输入法选项
        fixAndClearInputOptions(outAttrs)
        return inputConnection
    }

    private fun fixAndClearInputOptions(editorInfo: EditorInfo) {
        /**
         * 去除 NO_ENTER_ACTION 标记
         * 否则回车键会被当成一般字符输入，没有功能只是换行
         */
        editorInfo.imeOptions = editorInfo.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
    }
}
