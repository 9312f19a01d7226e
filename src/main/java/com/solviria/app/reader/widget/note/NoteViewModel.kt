/*
 * Declares a note view model that adds no members to BaseViewModel.
 */
package com.solviria.app.reader.widget.note

import com.solviria.app.core.base.viewmodel.BaseViewModel

class NoteViewModel : BaseViewModel()
