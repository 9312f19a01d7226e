package com.solviria.app.reader.page.note

import android.graphics.RectF
import android.view.View
import app.reader.highlight.Highlight
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.EnhancedSelectionData

/**
 * 选中后的操作数据
 */
data class SelectionOperateData(
    val renderView: View,
    val selectionData: EnhancedSelectionData,
    val groupedRelations: Map<
        CFIUtil.CfiCompareResult,
        List<CfiRelationAnalyzer.CfiRelationResult>,
    >,
    val clickedHighlight: Highlight? = null,
    // 是否显示复制菜单（默认显示）
    val enableCopyMenu: Boolean = true,
    // 是否显示下划线/高亮菜单（默认显示）
    val enableUnderlineMenu: Boolean = true,
    // 是否显示笔记菜单（默认显示）
    val enableNoteMenu: Boolean = true,
    val hasTtsService: Boolean,
    val shouldShowAskAi: Boolean,
    val enablePlayThis: Boolean = true,
    val playThisLocator: Locator? = null,
    val translationContext: TranslationSelectionContext? = null,
    val selectionInteractionBoundsInWindow: RectF? = null,
)
