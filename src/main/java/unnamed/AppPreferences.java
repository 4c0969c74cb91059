/*
 * Lazily creates one shared wrapper over the default shared preferences and a single editor that
 * every setter reuses; getters default to empty strings, and setters apply asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    private static AppPreferences instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    private AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor serves all setters; each setter applies its own change at once.
        editor = prefs.edit();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; only the application context
     * is used, so the context passed in is not held.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public String getUsername() {
        return prefs.getString("USERNAME", "");
    }

    public String getPassword() {
        return prefs.getString("PASSWORD", "");
    }

    public void setSslPort(String port) {
        editor.putString("SSL_PORT", port).apply();
    }

    public void setQueryEnabled(boolean enabled) {
        editor.putBoolean("QUERY_ENABLED", enabled).apply();
    }

    public void setProxyHost(String host) {
        editor.putString("PROXY_HOST", host).apply();
    }
}
