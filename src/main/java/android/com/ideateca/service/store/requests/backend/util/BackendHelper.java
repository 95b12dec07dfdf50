package android.com.ideateca.service.store.requests.backend.util;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The one place that talks to the store's backend server: each request goes to the url that it
 * holds and names the platform; the server answers in JSON.
 */
public class BackendHelper {
    private static final String TAG = "BackendHelper";

    private int mPlatform;
    private String mUrl;
    private boolean mDebug;

    public BackendHelper(Activity activity, int platform, String url, boolean debug) {
        mPlatform = platform;
        mUrl = url;
        mDebug = debug;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Posts the data (if any) to the path and returns the server's answer; a refusal throws with
     * the server's "error" message. Call it off the main thread.
     */
    public JSONObject request(String path, String data) throws IOException, JSONException {
        URL url = new URL(mUrl + path + "?platform=" + mPlatform);
        if (mDebug)
            Log.d(TAG, "Request " + url + (data != null ? " " + data : ""));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Writing to the output stream turns the request into a POST. With no data it stays a
            // GET.
            if (data != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(data.getBytes("UTF-8"));
            }

            int status = connection.getResponseCode();
            // For a status of 400 or more, getInputStream would throw, so the body is read from
            // the error stream.
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            // The "\\A" delimiter reads the whole stream as one token. An empty body makes next()
            // throw NoSuchElementException, which is outside the declared exceptions.
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (mDebug)
                Log.d(TAG, "Answer " + status + " " + answer);

            // The body is parsed before the status check, so a non-JSON error body throws
            // JSONException instead of the status message.
            JSONObject json = new JSONObject(answer);
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new IOException(json.optString("error", "Server error " + status));
            return json;
        } finally {
            connection.disconnect();
        }
    }
}
