package com.solviria.reader.nativ.epublib.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** One file of a book (chapter, stylesheet, image ...): its href in the package and its bytes. */
public class Resource implements Serializable {

    private final String href;
    private final byte[] data;
    private String inputEncoding = StandardCharsets.UTF_8.name();

    /** Reads the whole stream; the caller closes it. */
    public Resource(InputStream in, String href) throws IOException {
        this.href = href;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        this.data = out.toByteArray();
    }

    public String getHref() {
        return href;
    }

    public byte[] getData() {
        return data;
    }

    public String getInputEncoding() {
        return inputEncoding;
    }

    public void setInputEncoding(String inputEncoding) {
        this.inputEncoding = inputEncoding;
    }

    /** The content as text in its input encoding (UTF-8 unless set otherwise). */
    public Reader getReader() throws IOException {
        return new InputStreamReader(new ByteArrayInputStream(data), inputEncoding);
    }
}
