package mn.mongoldaatgal.www.mongoldaatgal.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP client for the JSON lists (products, branches). It must run off the main thread.
 */
public class ServiceHandler {
    private static final int POST = 2;

    /**
     * Requests url with GET (method 1) or with an empty POST (method 2) and returns the reply
     * body, or null when the request fails or the server answers with an error status.
     */
    public String makeServiceCall(String url, int method) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15-second limits on connecting and on reading, so an unresponsive server yields null
            // instead of hanging.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any method other than 2 is sent as GET.
            if (method == POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Sends an empty body with Content-Length 0. Closing the stream ends the request
                // before the response is read.
                conn.setFixedLengthStreamingMode(0);
                conn.getOutputStream().close();
            } else {
                conn.setRequestMethod("GET");
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e("ServiceHandler", url + " answered " + status);
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline is appended after every line, so the result always ends with one, even
                // when the body did not.
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return for an error status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
