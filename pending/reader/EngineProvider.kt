package reader

import preferences.Configurable
import preferences.PdfEditorState

/**
 * The "in" and "out" variances let a provider accept narrower preferences and return a more
 * specific editor state.
 */
interface EngineProvider<S : Configurable.Settings, in P : Configurable.Preferences<P>, out E : PdfEditorState<P>>
