/*
 * Builds the objects needed to open publications: an asset retriever over the content resolver and
 * an HTTP client, an optional LCP service, and a publication opener. All of this is wired in the
 * constructor, so each public property is ready as soon as an instance exists. The opener combines
 * the default parser, which gets the PDF factory and one extra text parser, with whatever content
 * protection the LCP service supplies.
 */
package com.solviria.app.reader

import android.content.Context
import org.readium.adapter.pdfium.document.PdfiumDocumentFactory
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.adapter.txtlegado.navigator.services.content.iterators.LegadoTextResourceContentIterator
import org.readium.r2.lcp.LcpError
import org.readium.r2.lcp.LcpService
import org.readium.r2.lcp.auth.LcpDialogAuthentication
import org.readium.r2.shared.publication.protection.ContentProtection
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.txt.TxtParser

class ReaderEnvironment(
    context: Context
) {
    private val httpClient: DefaultHttpClient
    val assetRetriever: AssetRetriever

    val lcpService: Try<LcpService, LcpError.Unknown>
    private val lcpAuthentication: LcpDialogAuthentication
    private val contentProtections: List<ContentProtection>
    val publicationOpener: PublicationOpener

    init {

        // This runs before every other step, so the SDK is set up before any Readium object below
        // is created.
        org.readium.r2.shared.sdk.ReadiumSdk.init(context)

        httpClient = DefaultHttpClient()
        val contentResolver = context.contentResolver
        assetRetriever = AssetRetriever(contentResolver, httpClient)

        // When LcpService returns null, the result becomes a failure value instead of an
        // exception, so construction still succeeds without LCP.
        lcpService = LcpService(context, assetRetriever)?.let { Try.success(it) }
            ?: Try.failure(LcpError.Unknown(DebugError("liblcp is missing on the classpath")))
        lcpAuthentication = LcpDialogAuthentication()

        // With no LCP service this list is empty, and the opener handles no protected content.
        contentProtections = listOfNotNull(
            lcpService.getOrNull()?.contentProtection(lcpAuthentication)
        )
        val legadoDocumentFactory = LegadoTxtDocumentFactory(context)
        val legadoIteratorFactory = LegadoTextResourceContentIterator.LegadoFactory()
        // The text parser uses the document and iterator factories above, and it is the only extra
        // parser given to the default parser.
        val parsers = listOf(
            TxtParser(context, legadoDocumentFactory, legadoIteratorFactory)
        )

        val pdfFactory = PdfiumDocumentFactory(context)
        val ocrEngineFactory = org.readium.r2.pdf.ocr.paddle.PaddlePdfOcrEngineFactory()
        // The default parser shares the same HTTP client and asset retriever that the LCP service
        // uses.
        val parserAssetFactory =
            org.readium.r2.streamer.parser.DefaultPublicationParser(context, httpClient, assetRetriever, pdfFactory, parsers)
        publicationOpener = PublicationOpener(
            parserAssetFactory,
            contentProtections
        )
    }


}
