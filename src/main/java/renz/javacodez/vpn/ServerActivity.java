/*
 * Loads the app's server config as JSON, preferring a servers.json file in the app's files
 * directory and otherwise decoding the bundled raw servers resource through NetworkUtils.Decoder.
 * It also gives subclasses stream-reading and toast helpers.
 */
package renz.javacodez.vpn;

import android.os.Bundle;
import android.widget.Toast;

import app.bdgold.max.vpn.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BaseActivity;

public class ServerActivity extends BaseActivity {
    public JSONObject getServerConfig(){
        File jsFile = new File(this.getFilesDir(), "servers.json");
        try {
            if (jsFile.exists()){
                return new JSONObject(readStream(new FileInputStream(jsFile)));
            } else {
                String jsFileString = NetworkUtils.Decoder.decode(readStream(getResources().openRawResource(R.raw.servers)));
                return new JSONObject(jsFileString);
            }
        } catch (Exception e){
            // A parse failure deletes servers.json and retries, so the next attempt uses the
            // bundled config. When the delete fails, as when no file exists, the result is null.
            return jsFile.delete() ? getServerConfig() : null;
        }
    }
    public JSONArray getServers(){
        try{
            return getServerConfig().getJSONArray("Servers");
        } catch (Exception e){
            // Null covers both a missing config and a config without a Servers array.
            return null;
        }
    }
    public void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public String readStream(InputStream stream){
        BufferedReader reader;
        int read = 0;
        StringBuilder buffer = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            char[] readBuffer = new char[1024];
            // Reads 1,024-character chunks until read returns -1, decoding with the platform
            // default charset. Read errors are swallowed and whatever was read so far is returned.
            while ((read = reader.read(readBuffer, 0, 1024)) > 0){
                buffer.append(readBuffer, 0, read);
            }
            reader.close();
        } catch (Exception e){
        }
        return buffer.toString();
    }
}
