/*
 * Keeps the VPN profiles in memory in an insertion-ordered map and mirrors them on disk: each
 * profile is a Java-serialized file named after its UUID, and a comma-joined UUID list plus the
 * selected UUID live in preferences. The first getInstance call loads everything. Later changes to
 * the map are stored only when the caller also calls saveProfile for each profile and
 * saveProfileList for the order, while setSelectedProfile writes the selection at once.
 * getSelectedProfile falls back on the map's order when the selection has no profile.
 */
package com.velrolio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The profile store: one profile per UUID, each saved in its own file, the list of UUIDs (in order) and the
 * selected profile's UUID in preferences, so both outlast a restart.
 */
public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String KEY_LIST = "vpnlist";
    private static final String KEY_SELECTED = "selectedProfile";
    private static final String FILE_SUFFIX = ".vp";

    private static ProfileManager instance;

    /**
     * Insertion order is the order saveProfileList writes, loadProfiles restores and
     * getSelectedProfile falls back on.
     */
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();
    private String selectedUuid;

    private ProfileManager() {}

    /**
     * Only the first call reads storage; the context of later calls is not used.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
            instance.selectedUuid = prefs(context).getString(KEY_SELECTED, null);
        }
        return instance;
    }

    public static VpnProfile getProfile(Context context, String uuid) {
        return getInstance(context).getProfileByUuid(uuid);
    }

    /**
     * A live view of the map: it reflects later adds and clears, and changing the map while
     * iterating it throws ConcurrentModificationException.
     */
    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public VpnProfile getProfileByUuid(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    /**
     * A profile with a UUID already stored replaces the stored one in its place.
     */
    public void addProfile(VpnProfile profile) {
        // In memory only. The key is the UUID at the time of the call, so a later setUUID on the
        // profile leaves it under the old key.
        profiles.put(profile.getUUID(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        File file = new File(context.getFilesDir(), profile.getUUID() + FILE_SUFFIX);
        // An IOException is only logged, so the caller is not told; loadProfiles later logs and
        // skips a file it cannot read.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.e("ProfileManager", "Saving profile " + profile.getName() + " failed", e);
        }
    }

    public void saveProfileList(Context context) {
        // e.g. profiles a and b, added in that order, are stored as "a,b".
        prefs(context).edit().putString(KEY_LIST, TextUtils.join(",", profiles.keySet())).apply();
    }

    /**
     * Removes every profile and its file. The selected UUID is kept, so a profile stored again
     * under it stays selected.
     */
    public void resetProfiles(Context context) {
        // The files are deleted while the keys are still known; afterwards the emptied list is
        // saved as "".
        for (String uuid : profiles.keySet()) {
            new File(context.getFilesDir(), uuid + FILE_SUFFIX).delete();
        }
        profiles.clear();
        saveProfileList(context);
    }

    /**
     * After the profiles were replaced: a selection whose location is gone is dropped.
     */
    public void refreshProfiles(Context context) {
        if (selectedUuid != null && !profiles.containsKey(selectedUuid)) {
            selectedUuid = null;
            prefs(context).edit().remove(KEY_SELECTED).apply();
        }
    }

    /**
     * The chosen profile; when none is chosen or it is gone, the nearest location, else the first.
     */
    public VpnProfile getSelectedProfile() {
        // e.g. with no selection, profiles [x, y nearest] give y; with none nearest, x.
        VpnProfile selected = getProfileByUuid(selectedUuid);
        if (selected != null) {
            return selected;
        }
        for (VpnProfile p : profiles.values()) {
            if (p.isNearest) {
                return p;
            }
        }
        return profiles.isEmpty() ? null : profiles.values().iterator().next();
    }

    public void setSelectedProfile(Context context, VpnProfile profile) {
        selectedUuid = profile.getUUID();
        prefs(context).edit().putString(KEY_SELECTED, profile.getUUID()).apply();
    }

    private void loadProfiles(Context context) {
        // The empty default splits into no UUIDs, so a first run starts with no profiles.
        String list = prefs(context).getString(KEY_LIST, "");
        for (String uuid : TextUtils.split(list, ",")) {
            File file = new File(context.getFilesDir(), uuid + FILE_SUFFIX);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                // Keyed by the UUID read from the file, not by the list entry.
                profiles.put(profile.getUUID(), profile);
            } catch (IOException | ClassNotFoundException e) {
                Log.e("ProfileManager", "Loading profile " + uuid + " failed", e);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
