/*
 * Lazily created singleton around one private preferences file. The server flags are kept as a
 * single JSON string that Gson writes and reads, so each get returns a new map and a change is
 * stored only by passing the map back to setServerFlags.
 */
package com.velrolio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own preferences. The server flags map each location's object id to whether the
 * server listed it as a favourite at the last import of locations.
 */
public class SdkPreferences {
    private static final String KEY_SERVER_FLAGS = "serverFlags";
    private static SdkPreferences instance;

    private final SharedPreferences prefs;

    private SdkPreferences(Context context) {
        prefs = context.getSharedPreferences("com.velrolio.sdk", Context.MODE_PRIVATE);
    }

    public static synchronized SdkPreferences getInstance(Context context) {
        if (instance == null) {
            // The application context is kept when there is one, so the singleton does not hold
            // the caller's context.
            instance = new SdkPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public HashMap<String, Boolean> getServerFlags() {
        HashMap<String, Boolean> flags = new Gson().fromJson(prefs.getString(KEY_SERVER_FLAGS, "{}"),
                new TypeToken<HashMap<String, Boolean>>() {}.getType());
        // Nothing stored yields "{}" and an empty map; a stored "null", which Gson writes for a
        // null map, parses to null, hence the fallback.
        return flags == null ? new HashMap<String, Boolean>() : flags;
    }

    public void setServerFlags(Map<String, Boolean> flags) {
        prefs.edit().putString(KEY_SERVER_FLAGS, new Gson().toJson(flags)).apply();
    }
}
