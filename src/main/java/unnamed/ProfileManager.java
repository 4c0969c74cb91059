/*
 * Keeps a static app context and a static map of VpnProfile objects. buildProfileName gives server
 * "Loopback" with index 0 as "Loopback" and with index 2 as "Loopback (2)". findByName scans the
 * map's values and returns the first profile whose name matches, or null when none does.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

public class ProfileManager {
    public static Context context;
    public static final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static String buildProfileName(String server, int index) {
        return index == 0 ? server : server + " (" + index + ")";
    }

    public static VpnProfile findByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }
}
