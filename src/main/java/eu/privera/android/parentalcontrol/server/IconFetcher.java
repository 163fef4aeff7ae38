/*
 * Downloads one icon image from the server by posting form-encoded account and device details, and
 * returns the response body as raw bytes. fetchIcon builds the encoded body, sends it, and checks
 * both the HTTP status and an "info" response header before handing the stream to readAll, which
 * buffers it into a byte array. Every failure returns an empty array. A non-OK status or a
 * non-success header also adds a code to the instance's error list.
 */
package eu.privera.android.parentalcontrol.server;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class IconFetcher {
    private final String tag = getClass().getSimpleName();
    private String serverUrl;
    /**
     * Grows by one code per failed fetch for the life of the instance: 1 for a non-OK HTTP status,
     * 2 for an OK status without the success header. An IOException adds nothing.
     */
    private List<Integer> errorCodes;

    public IconFetcher(String serverUrl) {
        this.serverUrl = serverUrl;
        errorCodes = new ArrayList<Integer>();
    }

    /**
     * Drains the stream in 2048-byte reads into a growable buffer and closes the stream on every
     * path. An IOException part way through resets the buffer, so the caller gets an empty array
     * rather than a partial image.
     */
    private static byte[] readAll(InputStream input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
        try {
            byte[] buffer = new byte[2048];
            int size;
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
        }
        catch (IOException e) {
            Log.e("HTTPFile", "File could not be downloaded", e);
            // a cut download is no icon
            output.reset();
        } finally {
                try {
                    input.close();
                } catch (IOException ignored) {
                    ;
                }
        }
        return output.toByteArray();
    }

    public byte[] fetchIcon(String email, String password, long devId, String iconFileName){
        // Returned unchanged on every failure path, so callers test the length rather than null.
        byte[] imageBytes = new byte[0];
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "askIconGlobalTask");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("devId", String.valueOf(devId));
        builder.appendQueryParameter("iconFileName", iconFileName);
        // Yields percent-encoded pairs joined by '&', such as
        // tag=askIconGlobalTask&email=a%40b.c&devId=7&..., which become the POST body.
        String parameters = builder.build().getEncodedQuery();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(true);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // With these limits, a slow server raises an IOException, which is only printed and
            // leaves the empty result.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            // The body must be written and closed before getResponseCode, which completes the
            // request.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(parameters);
            writer.flush();
            writer.close();
            os.close();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The server reports its outcome in a custom "info" header as well as the status.
                // Only the exact value "success" leads to reading the body.
                String replay = urlConnection.getHeaderField("info");
                Log.d(tag, ">>>>>>>> REPLAY " + replay);
                if ("success".equals(replay)){
                    imageBytes = readAll(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    errorCodes.add(2);
                }
            }
            else {
                Log.e(tag, "+++++++++++++++++++The Server is not available");
                errorCodes.add(1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an IOException, so the connection is always
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return imageBytes;
    }
}
