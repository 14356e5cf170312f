// Stand-in for the device library's settings (net.caldara.isus, not served): the device's set-up,
// kept in SharedPreferences.
package net.caldara.isus.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.caldara.isus.ISUS;

public class PreferenceManager {
    private static final PreferenceManager INSTANCE = new PreferenceManager();

    public static PreferenceManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return ISUS.getContext().getSharedPreferences("isus", Context.MODE_PRIVATE);
    }

    public boolean getInitialized() {
        return prefs().getBoolean("initialized", false);
    }

    public void setInitialized(boolean initialized) {
        prefs().edit().putBoolean("initialized", initialized).apply();
    }

    public String getServer() {
        return prefs().getString("server", "");
    }

    public void setServer(String server) {
        prefs().edit().putString("server", server).apply();
    }

    public String getSchoolId() {
        return prefs().getString("school_id", "");
    }

    public void setSchoolId(String schoolId) {
        prefs().edit().putString("school_id", schoolId).apply();
    }

    public String getEXVoIPGateway() {
        return prefs().getString("ex_voip_gateway", "");
    }

    public void setEXVoIPGateway(String gateway) {
        prefs().edit().putString("ex_voip_gateway", gateway).apply();
    }
}
