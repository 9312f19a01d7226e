// Another version of ReaderTopMenuStateManager.observeConversionState (moved out of pending/com/solviria/app/reader/
// page/uistate/ReaderTopMenuStateManager.kt): it follows a ConversionState (Idle/Converting/Completed/Error with
// bookUri, errorType) that the conversion manager no longer has. The manager now follows
// BookFormatConversionManager.observeState(openConfig) through ConversionStateCollector.

    internal fun observeConversionState(originType: MediaType2?, uri: Uri, openConfig: OpenConfig) {
        // Collects the conversion manager's shared state for as long as coroutineScope lives. Each
        // emission for this screen's book becomes an upload bar state, a finish tip or an error
        // bar.
        coroutineScope.launch {
            Reader.bookFormatConversionManager.state.collect { convState ->
                if (convState is ConversionState.Idle) {
                    // Hide the uploading bar when Idle state
                    uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle
                    // Idle is handled before the uri check because it carries no book uri, so an
                    // Idle emission hides the bar whichever book it concerns.
                    return@collect
                }

                val targetUri = when (convState) {
                    is ConversionState.Converting -> convState.bookUri
                    is ConversionState.Error -> convState.bookUri
                    is ConversionState.Completed -> convState.bookUri
                    is ConversionState.Idle -> null
                }

                // States for other books are ignored; the match compares the state's bookUri with
                // uri.toString() as plain strings.
                if (targetUri != uri.toString()) return@collect

                // Check network level
                val isNetworkConnected = com.blankj.utilcode.util.NetworkUtils.isConnected()

                // The network check runs before the state switch. While offline, every non-Idle
                // state for this book, even Completed, gives the retryable network error instead
                // of progress or a finish tip.
                when {
                    !isNetworkConnected -> {
                        // Network disconnected - hide uploading bar, then show error
                        uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle
                        ReaderLogger.debug(MODULE, "observeConversionState: Network not connected, show error")

                        // Show error bar
                        showErrorBar(
                            errorMsg = context.getString(R.string.str_network_error),
                            canTryAgain = true,
                            openConfig = openConfig,
                            uri = uri,
                            originType = originType
                        )
                        return@collect
                    }
                }

                // Converting replaces the bar with a progress bar whose cancel action stops this
                // book's conversion under the same openConfig. The other states reset the bar to
                // Idle first.
                when (convState) {
                    is ConversionState.Converting -> {
                        // Show uploading bar
                        uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Uploading(
                            progress = convState.progressPercent,
                            onCancel = {
                                // Cancel the conversion
                                Reader.bookFormatConversionManager.cancelConversion(
                                    openConfig,
                                    convState.bookUri.toUri()
                                )
                            }
                        )
                    }

                    is ConversionState.Completed -> {
                        // Hide uploading bar
                        uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle

                        // Conversion completed
                        ReaderLogger.debug(MODULE, "observeConversionState: Completed, receivedProgress = ${convState.receivedProgress}")
                        ReaderLogger.debug(MODULE, "observeConversionState: Completed, originType = $originType")
                        // PDF origins get the PDF-finished tip; any other origin type, including
                        // null, gets the AI layout tip.
                        if (originType == MediaType2.Pdf) {
                            showPdfConvertFinishTip(uri, openConfig)
                        } else {
                            showAiLayoutFinishTip(uri, openConfig)
                        }
                    }

                    is ConversionState.Error -> {
                        // Hide uploading bar
                        uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle

                        // Conversion failed
                        ReaderLogger.debug(MODULE, "observeConversionState: Error ${convState.errorType} is shown before? ${ReaderPreference.getErrorBarCloseState(uri.toString())}")

                        // Show error bar
                        showErrorBar(
                            errorMsg = when (convState.errorType) {
                                // Picks the error text by type. FILE_OVER_200_M passes a null
                                // message, and every type not listed falls back to the
                                // not-converted text.
                                ErrorType.FILE_TO_LARGE -> context.getString(R.string.str_book_over_large)
                                ErrorType.NETWORK_UNAVAILABLE -> context.getString(R.string.str_network_error)
                                ErrorType.NO_SEAT -> context.getString(R.string.str_wait_a_moment)
                                ErrorType.FILE_OVER_200_M -> null
                                else -> context.getString(R.string.str_book_format_no_converted)
                            },
                            canTryAgain = when (convState.errorType) {
                                // Retry is offered only for conversion failure and lost network.
                                // For example, NO_SEAT shows the wait message with no retry.
                                ErrorType.CONVERSION_FAILED,
                                ErrorType.NETWORK_UNAVAILABLE -> true

                                else -> false
                            },
                            openConfig = openConfig,
                            uri = uri,
                            originType = originType
                        )
                    }

                    is ConversionState.Idle -> {}
                }
            }
        }
    }

