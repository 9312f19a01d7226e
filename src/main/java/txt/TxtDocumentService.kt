package txt

import org.readium.r2.shared.publication.Publication

/** Keeps a TXT publication's opened [document], so navigators and iterators read the same one. */
class TxtDocumentService(val document: TxtDocument) : Publication.Service {

    companion object {
        fun createFactory(document: TxtDocument): (Publication.Service.Context) -> TxtDocumentService =
            { TxtDocumentService(document) }
    }
}
