/*
 * Wraps a Sling response so that both its byte stream and its character writer fill one in-memory
 * buffer instead of reaching the client. Callers read the result through the getBuffered methods.
 * Each of these first flushes the writer, so that characters still held by the PrintWriter and its
 * encoder reach the buffer before they are counted or read.
 */
package com.adobe.dxml.flattening.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.wrappers.SlingHttpServletResponseWrapper;

/**
 * Keeps all that is written to the response in memory, so the filter can store it, not send it.
 */
public class ContentBufferResponseWrapper extends SlingHttpServletResponseWrapper {

    private final Buffer buffer = new Buffer();
    private PrintWriter writer;

    public ContentBufferResponseWrapper(SlingHttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // A new stream on each call, but all of them write to the same buffer. isReady is always
        // true and the listener is never stored, since writes go to memory.
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                buffer.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
    }

    // One writer, so that included children append to the same buffer.
    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The charset is fixed when the writer is first created; a later setCharacterEncoding
            // does not re-encode through this writer.
            writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        }
        return writer;
    }

    public int getBufferedContentLength() {
        flushWriter();
        return buffer.size();
    }

    public String getBufferedContent() throws IOException {
        flushWriter();
        // Decodes with the encoding current at this call, which may differ from the one the writer
        // was created with.
        return buffer.toString(getCharacterEncoding());
    }

    // The buffer itself, not a copy: only its first getBufferedContentLength() bytes count.
    public byte[] getBufferedRawContent() {
        flushWriter();
        return buffer.raw();
    }

    private void flushWriter() {
        if (writer != null) {
            writer.flush();
        }
    }

    private static class Buffer extends ByteArrayOutputStream {

        /**
         * Exposes ByteArrayOutputStream's protected array, which is usually longer than size().
         */
        byte[] raw() {
            return buf;
        }
    }
}
