/*
 * Implements WebImportService by building navigation state through ComputerImportGuideActivity's
 * Launcher and starting it from the given context.
 */
package com.solviria.app.page.computer

import android.content.Context
import app.image.source.NavigationLauncher
import com.solviria.app.core.component.WebImportService

class ComputerWebImportService : WebImportService {
    override fun startImport(context: Context, importType: WebImportService.ImportType) {
        NavigationLauncher.startActivity(
            ComputerImportGuideActivity.Launcher.createIntent(importType),
            context
        )
    }
}
