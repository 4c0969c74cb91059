/*
 * Profile with a uuid, a name and a preferences object from which the server address and port are
 * read on each call.
 */
package unnamed;

import android.content.SharedPreferences;

import renz.javacodez.vpn.InjectorService;

public class VpnProfile {
    public SharedPreferences prefs;
    public String uuid, name;

    public VpnProfile(SharedPreferences prefs, String uuid, String name) {
        this.prefs = prefs;
        this.uuid = uuid;
        this.name = name;
    }

    public String getServerAddress() {
        return prefs.getString("server_address", "");
    }

    public int getServerPort() {
        // Falls back to the injector's local PORT, so a profile with no saved port points at the
        // local endpoint.
        return prefs.getInt("server_port", InjectorService.PORT);
    }
}
