// Stand-in for the VPN engine's ProfileManager (de.blinkt.openvpn): the imported profiles, kept in
// SharedPreferences so that they outlive the process (a restart or a boot finds them again).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private final SharedPreferences profiles;

    private ProfileManager(Context context) {
        profiles = context.getSharedPreferences("VPNProfiles", Context.MODE_PRIVATE);
    }

    /** Every instance reads the same stored list. */
    public static ProfileManager getInstance(Context context) {
        return new ProfileManager(context);
    }

    public void clearManager() {
        profiles.edit().clear().commit();
    }

    public void addProfile(VpnProfile profile) {
        profiles.edit().putString(profile.getUUIDString(), profile.toStoredString()).commit();
    }

    /** The profile stored under uuid, or null. */
    public static VpnProfile get(Context context, String uuid) {
        String stored = getInstance(context).profiles.getString(uuid, null);
        return stored == null ? null : VpnProfile.fromStoredString(uuid, stored);
    }
}
