/*
 * Builds and sends a multipart/form-data POST by hand over an HttpURLConnection. Calls must come
 * in order: open() to connect and get the body stream, any number of writeField and writeFile
 * calls to append parts, finish() to write the closing delimiter, then readJson() to get the
 * status and parse the reply. Every part starts with the boundary fixed when the instance is
 * created, so one instance serves one request.
 */
package eu.privera.android.parentalcontrol.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multipart request is a way to transfer mixed type data / files
 */
class MultipartRequest {
    /**
     * Both stay null until open() runs, so every write and read method depends on open() having
     * been called first.
     */
    private HttpURLConnection connection;
    private OutputStream output;
    private String url;

    private String dashes = "--";
    /**
     * Fixed per instance from the creation time in milliseconds. It must match the one sent in the
     * Content-Type header and must not occur inside any part's data.
     */
    private String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";

    MultipartRequest(String address) {
        url = address;
    }

    /**
     * A part consists of the delimiter line, its headers, a blank line, then the value. The
     * trailing CRLF ends the value and separates it from the next delimiter.
     */
    private void writeTextPart(String name, String value) throws IOException {
        output.write((dashes + boundary + "\r\n").getBytes("UTF-8"));
        output.write(("Content-Type: text/plain\r\n").getBytes("UTF-8"));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes("UTF-8"));
        output.write(("\r\n" + value + "\r\n").getBytes("UTF-8"));
    }

    /**
     * Reads all incoming bytes of the response to string
     * @return null or string
     * @throws IOException
     */
    private String readResponse() throws IOException {
        // This call completes the request, so finish() must already have written the closing
        // delimiter.
        int status = connection.getResponseCode();
        String response = null;
        if (status == HttpURLConnection.HTTP_OK){
            InputStream is = connection.getInputStream();
            int ch;
            byte[] buffer = new byte[1024];
            // bytes first, decoded once: a character may span two reads
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((ch = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, ch);
            }
            is.close();
            response = bytes.toString("UTF-8");
        }
        // The connection is dropped whatever the status. Any status other than 200 yields null.
        connection.disconnect();
        return response;
    }

    void open() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // The body stream fetched next stays open for the write calls that follow, until finish()
        // flushes it.
        connection.connect();
        output = connection.getOutputStream();
    }

    void writeField(String name, String value) throws IOException {
        writeTextPart(name, value);
    }

    /**
     * The data bytes are written unchanged between the blank header line and a trailing CRLF, so
     * binary content needs no escaping.
     */
    void writeFile(String field, String fileName, byte[] data) throws IOException {
        output.write((dashes + boundary + "\r\n").getBytes());
        output.write(("Content-Disposition: form-data; name=\"" + field + "\"; filename=\""
                + fileName + "\"" + "\r\n").getBytes());
        output.write(("Content-Type: application/octet-stream\r\n").getBytes());
        output.write(("Content-Transfer-Encoding: binary\r\n").getBytes());
        output.write(("\r\n").getBytes());
        output.write(data);
        output.write(("\r\n").getBytes());
    }

    void finish() throws IOException {
        // The closing delimiter carries two dashes on both sides, for example --SwA123SwA--, which
        // tells the server that no parts follow.
        output.write((dashes + boundary + dashes + "\r\n").getBytes());
        output.flush();
    }

    /**
     * Reads all incoming bytes of the response as JSON object
     * @return null or JSON object
     * @throws IOException
     * @throws JSONException
     */
    JSONObject readJson() throws IOException, JSONException {
        JSONObject jsonObject;
        String responseString = readResponse();
        // A null reply (non-200 status) and an empty body both give null. Any other text must be a
        // JSON object, or JSONException is thrown.
        if (responseString != null && !responseString.equals("")){
            jsonObject = new JSONObject(responseString);
        } else
            jsonObject = null;
        return jsonObject;
    }
}
