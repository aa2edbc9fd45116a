/*
 * Streams a set of files as a request body shaped like a JSON array of strings. Each string is one
 * file's contents, Base64-encoded while it is read. The factories only turn paths into File
 * objects; no file is opened until writeTo runs, and writeTo then opens, encodes and closes one
 * file at a time.
 */
package cn.lanvevia.org.upload;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.commons.codec.binary.Base64InputStream;

public class Base64ArrayRequestBody extends RequestBody {
    private final File[] files;

    private Base64ArrayRequestBody(String... files) {
        checkNull(files);
        // Paths are not checked here, so a missing file shows up as FileNotFoundException from
        // writeTo.
        this.files = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            this.files[i] = new File(files[i]);
        }
    }

    private Base64ArrayRequestBody(File... files) {
        checkNull(files);
        // The caller's array is kept itself, so changing it later changes what is sent.
        this.files = files;
    }


    public static Base64ArrayRequestBody newInstance(File... files) {
        return new Base64ArrayRequestBody(files);
    }

    public static Base64ArrayRequestBody newInstance(String... files) {
        return new Base64ArrayRequestBody(files);
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/json");
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        // 数组左括号
        bufferedSink.writeUtf8("[");
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            Source source = getSource(file);
            // Quotes wrap each encoded file and commas go between items but not after the last, so
            // three files give ["A","B","C"] and zero files give [].
            bufferedSink.writeUtf8("\"");
            bufferedSink.writeAll(source);
            bufferedSink.writeUtf8("\"");
            // Each source is closed before the next file is opened.
            source.close();
            if (i < files.length - 1) {
                bufferedSink.writeUtf8(",");
            }
            bufferedSink.flush();
        }
        // 数组右括号
        bufferedSink.writeUtf8("]");
        bufferedSink.flush();
    }


    private Source getSource(File file) throws FileNotFoundException {
        FileInputStream fileInputStream = new FileInputStream(file);
        // Encoding is on (true), and a line length of -1 means no line breaks, so each file
        // becomes one unbroken string that can sit inside JSON quotes.
        Base64InputStream base64InputStream = new Base64InputStream(fileInputStream, true, -1, null);
        return Okio.source(base64InputStream);
    }

    /**
     * Only the array itself is checked; a null element fails later, when it is used.
     */
    private void checkNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }
}
