/*
 * Fetches a URL's body off the UI thread, then on the UI thread parses it as a JSON object and
 * reports a boolean plus a message to the listener. The boolean is looked up first under the value
 * of the app string resource, then under the package name. If neither key exists, the listener is
 * not called.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.os.AsyncTask;

import app.bdgold.max.vpn.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateChecker extends AsyncTask<String, Void, String> {
    public Context context;
    public interface UpdateListener {
        void onResult(boolean result, String message);
    }
    public UpdateListener listener;
    public UpdateChecker(Context context){
        this.context = context;
    }

    @Override
    public String doInBackground(String... strings) {
        String url = strings[0];
        // Stays null on any connection or read failure, which makes onPostExecute skip the
        // listener.
        String result = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
            httpURLConnection.connect();
            StringBuilder buffer = new StringBuilder();
            BufferedReader  reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            int read = 0;
            char[] readBuffer  = new char[1024];
            // Reads until -1 marks the end of the stream, decoding with the platform default
            // charset.
            while ((read = reader.read(readBuffer)) > 0) {
                buffer.append(readBuffer, 0, read);
            }
            result = buffer.toString();
        } catch (Exception ignored){
        } finally {
            if (httpURLConnection != null){
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(String response) {
        if (response != null) {
            String appKey = context.getString(R.string.app);
            String packageKey = context.getPackageName();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has(appKey)){
                    // A non-boolean value or a missing Message key throws before the listener
                    // runs, and the catch below hides it; an unset listener fails the same way.
                    listener.onResult(jsonObject.getBoolean(appKey), jsonObject.getString("Message"));
                } else if (jsonObject.has(packageKey)){
                    listener.onResult(jsonObject.getBoolean(packageKey), jsonObject.getString("Message"));
                }
            }
            catch (Exception ignored) {
            }
        }
        super.onPostExecute(response);
    }
}
