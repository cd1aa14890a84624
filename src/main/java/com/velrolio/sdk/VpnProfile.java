/*
 * Serializable profile record with public fields that the parser and the app fill in, identified
 * by a random UUID given at construction. ProfileManager stores it by Java serialization, and
 * getStartServiceIntent hands an engine service only that UUID, so the service has to look the
 * profile up by it.
 */
package com.velrolio.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.webroot.mobile.wifisecurity.R;

import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN location as the engines use it. Profiles are the same profile when their UUIDs are equal.
 */
public class VpnProfile implements Serializable {
    /**
     * Files saved by ProfileManager are read back against this value; changing it, or changing the
     * class incompatibly, makes reading throw and loadProfiles skip those profiles.
     */
    private static final long serialVersionUID = 1L;

    /** Extra of the start intent that names the profile to connect. */
    public static final String EXTRA_PROFILE_UUID = "com.velrolio.sdk.profileUUID";

    private String mUuid;

    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    /**
     * Default port, kept when a parsed configuration names none.
     */
    public String mServerPort = "1194";
    public String mPrimaryDns;
    public String mAlternateDns;
    public boolean mUseAlternateDns;
    public String mIkev2ServerName;
    public String mFlagImageUrl;
    public String mMapImageUrl;
    public Float mMapImagePx;
    public Float mMapImagePy;

    public boolean isFavorite;
    public boolean isPrivate;
    public boolean isPublic;
    public boolean isMostRecommended;
    public boolean isNearest;
    public boolean isAutomatic;

    public VpnProfile(String name) {
        mName = name;
        mUuid = UUID.randomUUID().toString();
    }

    public String getName() {
        return mName;
    }

    public String getUUID() {
        return mUuid;
    }

    /**
     * Changes identity: equals, hashCode and the file name ProfileManager saves under all follow
     * the UUID.
     */
    public void setUUID(String uuid) {
        mUuid = uuid;
    }

    public void setUseAlternateDns(boolean useAlternateDns) {
        mUseAlternateDns = useAlternateDns;
    }

    /**
     * The intent that starts the given engine service on this profile.
     */
    public Intent getStartServiceIntent(Context context, Class serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PROFILE_UUID, mUuid);
        return intent;
    }

    /**
     * Returns R.string.no_error_found when the profile names a server to connect to, else the
     * resource of the problem.
     */
    public int checkProfile(Context context) {
        // Either a server name or a primary DNS is enough to pass.
        if (TextUtils.isEmpty(mServerName) && TextUtils.isEmpty(mPrimaryDns)) {
            return R.string.no_server_defined;
        }
        return R.string.no_error_found;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VpnProfile)) return false;
        // TextUtils.equals treats two null UUIDs as equal, matching hashCode's 0 for null.
        return TextUtils.equals(mUuid, ((VpnProfile) o).mUuid);
    }

    @Override
    public int hashCode() {
        return mUuid == null ? 0 : mUuid.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
