/*
 * Wraps streams into Resource objects and parses a Resource's reader into a DOM Document. Parsing
 * goes through toInputSource, which returns null for a null resource or for a resource with no
 * reader. In that case the parse methods return null instead of calling the builder. Parser errors
 * still surface as SAXException and read failures as IOException.
 */
package app.util2;

import com.solviria.reader.nativ.epublib.domain.Resource;

import app.reader.href.XmlParsers;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML 文件辅助方法。
 */
public class XmlResourceUtils {

    public static Resource createResource(String href, InputStream inputStream) throws IOException {
        // Resource takes the stream first and the href second, the reverse of this method's
        // parameters.
        return new Resource(inputStream, href);
    }

    public static Document parseDocument(Resource resource) throws IOException, SAXException {
        return parseDocumentWithBuilder(resource, XmlParsers.newDocumentBuilder());
    }

    public static Document parseDocumentWithBuilder(Resource resource, DocumentBuilder builder) throws IOException, SAXException {
        final InputSource source = toInputSource(resource);
        return null == source ? null : builder.parse(source);
    }

    /**
     * The reader comes from the resource and is not closed here.
     */
    public static InputSource toInputSource(Resource resource) throws IOException {
        if (resource == null) {
            return null;
        }

        final Reader reader = resource.getReader();
        if (reader == null) {
            return null;
        }

        return new InputSource(reader);
    }
}
