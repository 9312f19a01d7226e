/*
 * Gives every reader state a contentLanguage, resolved from its publication on each access.
 */
package reader.session

import com.solviria.app.reader.utils.ReaderLanguageResolver
import org.readium.r2.shared.util.Language

val PublicationHolder.contentLanguage: Language?
    get() = ReaderLanguageResolver.resolveContentLanguage(publication)
