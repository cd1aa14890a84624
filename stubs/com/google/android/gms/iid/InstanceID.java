// Stand-in for the Play services instance id (com.google.android.gms.iid.InstanceID): no Play
// services here. The instance id is made once per installation and kept in the app's preferences;
// a token names that id, the sender and the scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("instanceid", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        // Ignores options and never throws; InstanceID's getToken blocks on a network request and
        // can throw IOException.
        return id + ":" + authorizedEntity + ":" + scope;
    }
}
