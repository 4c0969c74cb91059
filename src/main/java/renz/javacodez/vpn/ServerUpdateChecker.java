/*
 * Compares the Version field of a fetched JSON response with version: a match reports no update,
 * otherwise the whole response is saved as servers.json in the app's files directory and the new
 * version is reported.
 */
package renz.javacodez.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class ServerUpdateChecker extends UpdateChecker {
    public interface Callbacks {
        void showUpdateDialog(String newVersion);

        void showNoUpdate(String current);
    }

    public String url, version;
    public Callbacks callbacks;

    public ServerUpdateChecker(Context context) {
        super(context);
    }

    @Override
    public void onPostExecute(String response) {
        // Any parse or write failure, including a response that is not JSON, is swallowed with no
        // callback, so servers.json is left as it was.
        try {
            String newVersion = new JSONObject(response).getString("Version");
            if (newVersion.equals(version)) {
                callbacks.showNoUpdate(version);
            } else {
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "servers.json"));
                out.write(response.getBytes());
                out.close();
                callbacks.showUpdateDialog(newVersion);
            }
        } catch (Exception ignored) {
        }
    }
}
