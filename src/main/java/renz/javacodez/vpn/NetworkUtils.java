package renz.javacodez.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Stand-in: the bundled server list (R.raw.servers) is hidden by an encoding that is not part of
     * this project. This returns what it is given; raw/servers holds a plain empty config.
     */
    public static class Decoder {
        public static String decode(String data) {
            return data;
        }
    }
}
