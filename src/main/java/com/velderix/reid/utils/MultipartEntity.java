/*
 * Builds a multipart/form-data request body in memory behind Apache HttpClient's HttpEntity
 * interface. Each addPart call appends a token field and a file field to a byte buffer, reading
 * its whole stream. The closing boundary is added only when the body is read, so parts can be
 * added until then. Every content method rebuilds the same bytes from the buffer, which is why the
 * entity can report itself repeatable and give an exact length.
 */
package com.velderix.reid.utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body with the boundary "AaB03x" (the callers set that Content-Type header).
 * addPart writes the user's token as the form field "token" and the data as a file field.
 */
public class MultipartEntity implements HttpEntity {
    private static final String BOUNDARY = "AaB03x";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** token, field name, file name, data */
    public void addPart(String token, String fieldName, String fileName, InputStream in) {
        // Guessed from the file name's extension; when the type is unknown, the part falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        try {
            write("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"token\"\r\n\r\n"
                    + token + "\r\n"
                    + "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n");
            byte[] buf = new byte[4096];
            // Reads the stream to its end; closing it is left to the caller.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // Ends the part's data before the next boundary line.
            write("\r\n");
        } catch (IOException e) {
            // Wraps read failures in an unchecked exception because addPart declares no checked
            // one.
            throw new IllegalStateException(e);
        }
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the parts and appends the closing boundary without touching out, so repeated calls
     * give the same bytes.
     */
    private byte[] body() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(out.toByteArray(), 0, out.size());
        byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(end, 0, end.length);
        return body.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // Builds the whole body just to measure it. For example, 200 bytes of parts plus the
        // 12-byte closing line give 212.
        return body().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    @Override
    public Header getContentEncoding() {
        // The body has no content encoding.
        return null;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(body());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(body());
        outstream.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    @Deprecated
    public void consumeContent() {
    }
}
