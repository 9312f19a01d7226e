// Another version of ReaderViewModel.resolveNoteRange (moved out of pending/.../ReaderViewModel.kt): it is built on
// NoteRangeResolver, NoteRangeLocation, updateAutoSelectNote and handleAddHighlight, which exist nowhere.
// The view model now resolves the merged note range with handleMergeHighlightAction.

    private fun resolveNoteRange(intersectNoteList: List<CfiRelationAnalyzer.CfiRelationResult>, context: CoroutineScope, mergedParsedCfi: CFIUtil.ParsedCfi, injector: ReaderInjector, event: EnhancedSelectionData, oldNote: String?) {
        // With no intersecting notes there is nothing to merge, so no dialog opens and no
        // highlight changes.
        if (intersectNoteList.isEmpty()) return
        // The resolver hands back the merged text, the final CFI and the auto-selected index; an
        // empty merged text ends the flow.
        NoteRangeResolver.resolve(intersectNoteList, context) { contentList, finalParsedCfi, lastAutoSelectId ->
            if (contentList.isEmpty()) return@resolve
            // When an existing note text is given, the merged range updates that note instead of
            // prompting. The edit dialog below opens only for a new note.
            if (oldNote != null) {
                ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: compute each note end note, old len=${oldNote.length}, i=$lastAutoSelectId")
                this.updateAutoSelectNote(oldNote = oldNote, autoSelectContent = contentList, finalFixedParsedCfi = finalParsedCfi, currentHighlightIndex = lastAutoSelectId)
                return@resolve
            }
            ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: compute each start note, new len=${contentList.length}")
            // The dialog's chapter and percent are derived from the final CFI, the selection
            // event, the auto-selected index and the injector's current offset.
            val location = NoteRangeLocation.fromCfi(finalParsedCfi, event, lastAutoSelectId, contentList, injector.getOffset())
            dialogStateMutable.value = Event(
                ShowEditNoteDialogUiState(
                    originalText = contentList,
                    chapter = location.chapter,
                    percent = location.percent
                ) { newNoteText ->
                    ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: newNoteText len=${newNoteText.length}")
                    // Whitespace-only input such as "  " trims to empty and is dropped, so no
                    // highlight is added.
                    if (newNoteText.trim().isEmpty()) {
                        ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: newNoteText is blank!!")
                        return@ShowEditNoteDialogUiState
                    }
                    // The highlight is stored with the merged CFI as a string, the merged text and
                    // the typed note.
                    this.handleAddHighlight(completeCfi = finalParsedCfi.toCfiString(), selectedText = contentList, newNoteText = newNoteText,
                        staticSpannableData = event)
                }
            )
        }
    }
