/*
 * Common base for note-list rows, so the adapter and the Markdown export can take any row type.
 */
package app.reader.note

import com.solviria.app.ui.list.ListItem

abstract class BaseNoteItem : ListItem
