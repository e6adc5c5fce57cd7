package tools;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a multipart/form-data body: the first boundary, then fields and files (each after a line
 * break when needEndLine, i.e. after an earlier part, and a boundary), then the closing boundary.
 */
public class MultipartWriter {
    private static final String CRLF = "\r\n";

    public static void writeStart(DataOutputStream out, String boundary) throws IOException {
        out.writeBytes("--" + boundary + CRLF);
    }

    private static void startPart(DataOutputStream out, String boundary, boolean needEndLine) throws IOException {
        if (needEndLine) {
            out.writeBytes(CRLF + "--" + boundary + CRLF);
        }
    }

    public static void writeField(DataOutputStream out, String boundary, String key, String value, boolean needEndLine)
            throws IOException {
        startPart(out, boundary, needEndLine);
        out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF);
        out.writeBytes("Content-Type: text/plain; charset=utf-8" + CRLF + CRLF);
        out.write(value.getBytes("UTF-8"));
    }

    /** A file part: disposition is the whole Content-Disposition line, the content is read to its end. */
    public static void writeFile(DataOutputStream out, String boundary, String disposition, String contentType,
                                 InputStream content, boolean needEndLine) throws IOException {
        startPart(out, boundary, needEndLine);
        out.writeBytes(disposition + CRLF);
        out.writeBytes("Content-Type: " + contentType + CRLF + CRLF);
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = content.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            content.close();
        }
    }

    public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
        out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
        out.flush();
    }
}
