package server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multipart/form-data body split into its text fields and its file parts (those with a
 * filename). It is parsed as bytes, so binary file parts come through unchanged.
 */
final class Multipart {

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();

    /** Throws IllegalArgumentException when contentType names no boundary. */
    static Multipart parse(String contentType, byte[] body) {
        String boundary = param(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) throw new IllegalArgumentException("no multipart boundary");
        byte[] delimiter = ascii("--" + boundary);
        Multipart form = new Multipart();
        for (int at = indexOf(body, delimiter, 0), next; at >= 0; at = next) {
            int from = at + delimiter.length;
            next = indexOf(body, delimiter, from);
            // "--" right after a delimiter closes the body.
            if (next < 0 || (body[from] == '-' && body[from + 1] == '-')) break;
            if (body[from] == '\r') from++;
            if (body[from] == '\n') from++;
            // The CRLF before a delimiter belongs to the delimiter, not to the value.
            int to = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            form.addPart(body, from, to);
        }
        return form;
    }

    private void addPart(byte[] body, int from, int to) {
        int headersEnd = indexOf(body, ascii("\r\n\r\n"), from);
        if (headersEnd < 0 || headersEnd + 4 > to) return;
        String name = null, fileName = null;
        for (String line : new String(body, from, headersEnd - from, StandardCharsets.UTF_8).split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                name = param(line, "name");
                fileName = param(line, "filename");
            }
        }
        if (name == null) return;
        byte[] value = new byte[to - headersEnd - 4];
        System.arraycopy(body, headersEnd + 4, value, 0, value.length);
        if (fileName != null) files.put(name, value);
        else fields.put(name, new String(value, StandardCharsets.UTF_8));
    }

    /** The value of a header parameter such as boundary=... or name="...", or null. */
    static String param(String header, String key) {
        for (String piece : header == null ? new String[0] : header.split(";")) {
            String p = piece.trim();
            if (!p.regionMatches(true, 0, key + "=", 0, key.length() + 1)) continue;
            String v = p.substring(key.length() + 1).trim();
            return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
        }
        return null;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
