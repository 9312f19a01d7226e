/*
 * Recognises WebP files for a media3 extraction pipeline and hands the actual reading to a
 * SingleSampleExtractor set up for image/webp. sniff only peeks at the first twelve bytes, while
 * init, read and seek are forwarded to the inner extractor, which holds all parsing state.
 */
package app.webp;

import androidx.media3.common.util.ParsableByteArray;

import java.io.IOException;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SingleSampleExtractor;
import androidx.media3.extractor.PositionHolder;

public final class WebpExtractor implements Extractor {

    /**
     * Four-byte scratch buffer reused for both tag checks in sniff.
     */
    private final ParsableByteArray headerReader;

    private final SingleSampleExtractor webpReader;

    public WebpExtractor() {
        headerReader = new ParsableByteArray(4);
        webpReader = new SingleSampleExtractor(-1, -1, "image/webp");
    }

    @Override
    public void release() {
    }

    @Override
    public void seek(long position, long timeUs) {
        webpReader.seek(position, timeUs);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // Peeking leaves the read position untouched, and reset rewinds the scratch buffer before
        // each refill; readUnsignedInt reads big-endian, so tag bytes compare in file order.
        headerReader.reset(4);
        input.peekFully(headerReader.getData(), 0, 4);
        long value = headerReader.readUnsignedInt();
        if (value != 1380533830) { // 'RIFF'
            return false;
        }

        // skip size(int32)
        input.advancePeekPosition(4);

        headerReader.reset(4);
        input.peekFully(headerReader.getData(), 0, 4);
        value = headerReader.readUnsignedInt();
        return value == 1464156752; // 'WEBP'
    }

    @Override
    public void init(ExtractorOutput output) {
        webpReader.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        return webpReader.read(input, seekPosition);
    }
}
