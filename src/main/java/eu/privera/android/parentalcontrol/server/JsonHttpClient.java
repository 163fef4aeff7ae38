package eu.privera.android.parentalcontrol.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form-encoded parameters and parses the reply as JSON. A non-200 status or any exception is
 * turned into the reply {"info":"network", ...}, so post returns null only when the body is not
 * valid JSON.
 */
class JsonHttpClient {
    private final String tag = getClass().getSimpleName();
    private JSONObject result;
    /**
     * Set on every path of post before it is parsed.
     */
    private String responseText = "";

    /**
     * Connect to parent child server, build output stream with key value pairs,
     * set timeouts. Send server replay as string and build JSONObject result.
     *
     * @param url
     * @param parameters
     * @return
     */
    JSONObject post(String url, String parameters){

        HttpURLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url);
            Log.d(tag, ">>>> URL: " + urlObj);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(parameters);
            writer.flush();
            writer.close();
            os.close();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined back with "\n", so the text always ends with a newline;
                    // JSONObject skips that trailing whitespace.
                    sb.append(line).append("\n");
                }
                br.close();
                responseText = (sb.toString());
            }
            else {
                Log.e(tag, "+++++++++++++++++++The Server is not available");
                // fall back to a network error reply in JSON form
                responseText = "{\"info\":\"network\", \"error\": \"Server is not available\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // fall back to a network error reply in JSON form
            responseText = "{\"info\":\"network\", \"error\": \"Server is not available\"}";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        try {
            result = new JSONObject(responseText);
        } catch (JSONException e) {
            Log.e(tag, e.toString());
            // no reply of this call: not the one of an earlier call
            result = null;
        }
        return result;
    }

}
