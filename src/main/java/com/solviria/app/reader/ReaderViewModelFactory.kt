/*
 * A ViewModelProvider.Factory for the reader screens. create tests the requested class against
 * four known ViewModels in order and builds the first match; any other class makes it throw
 * IllegalArgumentException.
 */
package com.solviria.app.reader

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.language.LanguageSelectViewModel
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigViewModel
import com.solviria.app.reader.widget.note.NoteViewModel

/**
 * ViewModel工厂，用于创建带参数的ViewModel实例
 * 
 * 使用示例：
 * ```
 * private val viewModel: ReaderViewModel by viewModels {
 *     ReaderViewModelFactory(extraParam, applicationContext)
 * }
 * ```
 */
class ReaderViewModelFactory(
    private val extra: Any?,
    private val appContext: Context
) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds because a branch runs only when modelClass equals or is a supertype
     * of the class it builds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // The checks run top to bottom, so a request for a shared supertype such as ViewModel
            // itself gets a ReaderViewModel.
            modelClass.isAssignableFrom(ReaderViewModel::class.java) -> {
                ReaderViewModel() as T
            }

            modelClass.isAssignableFrom(LanguageSelectViewModel::class.java) -> {
                LanguageSelectViewModel() as T
            }

            modelClass.isAssignableFrom(MultiRoleDialogueConfigViewModel::class.java) -> {
                // This is the only ViewModel here that gets a constructor argument: the
                // application context that the factory holds.
                MultiRoleDialogueConfigViewModel(appContext) as T
            }

            modelClass.isAssignableFrom(NoteViewModel::class.java) -> {
                NoteViewModel() as T
            }

            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
