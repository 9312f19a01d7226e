/*
 * Shows a bottom sheet for picking a translation display mode. show inflates the layout, colors
 * the current mode's option with the primary color, and wires each option to report its mode
 * through the callback and then dismiss the sheet. Once the sheet is shown, its window and
 * bottom-sheet container backgrounds are made transparent.
 */
package com.solviria.app.reader.translation

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.reader.databinding.TranslationDisplayModeBinding

/**
 * 翻译展示模式选择弹窗
 */
object TranslationModeDialog {

    /**
     * Called from the show listener; both lookups are null-safe, so a missing window or container
     * simply keeps its default background.
     */
    private fun configureBottomSheet(sheet: BottomSheetDialog, di: DialogInterface) {
        sheet.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val bottomSheet = sheet.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        )
        bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
        bottomSheet?.clipToOutline = true
    }

    /**
     * The choice is reported before dismissing, so the callback runs while the sheet is still on
     * screen.
     */
    private fun onTranslationOnlyClick(onSelected: (TranslationDisplayMode) -> Unit, sheet: BottomSheetDialog, v: View) {
        onSelected(TranslationDisplayMode.TRANSLATION_ONLY)
        sheet.dismiss()
    }

    private fun onBilingualClick(onSelected: (TranslationDisplayMode) -> Unit, sheet: BottomSheetDialog, v: View) {
        onSelected(TranslationDisplayMode.BILINGUAL)
        sheet.dismiss()
    }

    fun show(
        context: Context,
        selectedMode: TranslationDisplayMode,
        onSelected: (TranslationDisplayMode) -> Unit
    ) {
        val sheet = BottomSheetDialog(context)
        val dialogBinding = TranslationDisplayModeBinding.inflate(sheet.layoutInflater)
        sheet.setContentView(dialogBinding.root)
        sheet.setOnShowListener { configureBottomSheet(sheet, it) }

        // Set selection state
        val primaryColor = ContextCompat.getColor(context, com.solviria.app.core.R.color.core_color_primary)
        val textColor = ContextCompat.getColor(context, com.solviria.app.reader.R.color.reader_color_text_1)
        
        // Only the currently selected option gets the primary color; the other keeps the normal
        // reader text color.
        dialogBinding.translationOnlyText.setTextColor(
            if (selectedMode == TranslationDisplayMode.TRANSLATION_ONLY) primaryColor else textColor
        )
        dialogBinding.bilingualText.setTextColor(
            if (selectedMode == TranslationDisplayMode.BILINGUAL) primaryColor else textColor
        )

        dialogBinding.translationOnlyText.setOnClickListener { onTranslationOnlyClick(onSelected, sheet, it) }
        dialogBinding.bilingualText.setOnClickListener { onBilingualClick(onSelected, sheet, it) }

        sheet.show()
    }
}
