/*
 * Builds and sends a multipart/form-data HTTP request by writing the body by hand. Calls must run
 * in order: open, then any number of addTextPart and addFilePart calls, then finish, then
 * readResponse. Each part is written straight to the output stream taken in open, and finish
 * writes the closing delimiter. The boundary is fixed per instance and readResponse disconnects,
 * so one instance serves one request.
 */
package jagy.smartpark.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultipartUploader {

    private String boundaryPrefix = "--";
    /**
     * Made unique per instance from the creation time in milliseconds; it must not occur inside
     * any part's content.
     */
    private String boundary =  "HCM" + Long.toString(System.currentTimeMillis()) + "HCM";
    private HttpURLConnection conn;
    private OutputStream outstream;
    private String url;
    private String method;

    public MultipartUploader(String url, String method) {
        this.url =url;
        this.method = method;
    }

    private void writeTextPart(String name, String val) throws IOException
    {
        // Each part opens with "--" plus the boundary. Header lines end in CRLF and a blank line
        // separates them from the value. getBytes uses the platform default charset.
        outstream.write((boundaryPrefix+boundary+"\r\n").getBytes());
        outstream.write(("Content-Type: text/plain\r\n").getBytes());
        outstream.write(("Content-Disposition: form-data; name=\""+name+"\"\r\n").getBytes());
        outstream.write(("\r\n"+val+"\r\n").getBytes());
    }

    public String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads UTF-8 line by line and appends "\n" after every line, including the last, so
        // "a\r\nb" becomes "a\nb\n".
        BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
        String line;
        while ((line = br.readLine()) != null) {
            sb.append( line + "\n" );
        }
        return sb.toString();
    }

    public void open() throws IOException {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        // Request properties must be set before connect, and the same boundary must be used in
        // every part written later.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
        conn.connect();
        outstream = conn.getOutputStream();
    }

    public void addTextPart(String name, String value) throws IOException {
        writeTextPart(name, value);
    }

    public void addFilePart(String fieldName, String fileName, byte[] bytes) throws IOException {
        // Before open, outstream is null and the NullPointerException is caught, so nothing is
        // written and the caller gets no error.
        try {
            outstream.write((boundaryPrefix+boundary+"\r\n").getBytes());
            outstream.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
            outstream.write(("Content-Type: application/octet-stream\r\n").getBytes());
            outstream.write(("Content-Transfer-Encoding: binary\r\n").getBytes());
            outstream.write("\r\n".getBytes());
            outstream.write(bytes);
            outstream.write("\r\n".getBytes());
        } catch (NullPointerException error) {
            // Ignored when the connection was not opened
        }
    }

    public void finish() throws IOException {
        try {
            // The closing delimiter is the boundary followed by "--". Before open this throws
            // NullPointerException.
            outstream.write((boundaryPrefix+boundary+boundaryPrefix+"\r\n").getBytes());
        } catch (NullPointerException error) {
            throw error;
        }
    }

    /**
     * On an HTTP error status, the error body is read and prefixed with the code, as in "404 "
     * followed by the body. When no answer came, the I/O error is thrown. The connection is always
     * disconnected afterwards, so call this only once.
     */
    public String readResponse() throws IOException
    {
        String response = null;
        InputStream is = null;
        try {
            is = conn.getInputStream();
            response = readStream(is);
        } catch (IOException err) {
            is = conn.getErrorStream();
            if (is == null) {
                throw err;
            }
            response = String.valueOf(getResponseCode()) + " " + readStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
            // Runs even when the I/O error is rethrown, so the connection cannot be reused
            // afterwards.
            conn.disconnect();
        }
        return response;
    }

    public int getResponseCode()
    {
        // Returns -1 when the status cannot be read, for example when no response arrived.
        int code = -1;
        try {
            code = conn.getResponseCode();
        } catch (IOException ioex){ }
        return code;
    }
}
