package com.velrolio.sdk.smb.adapter;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velrolio.sdk.smb.response.ACL;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads a JSON object into an ACL whose properties map is keyed by the object's member names.
 * Writing hands the properties map to the serialization context, which gives the same shape.
 */
public class AclTypeAdapter implements JsonSerializer<ACL>, JsonDeserializer<ACL> {

    @Override
    public ACL deserialize(JsonElement json,
                           Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        ACL acl = null;

        // Any non-object input, including JSON null and arrays, makes this return null rather than
        // throw.
        if (json instanceof JsonObject){

            acl = new ACL();
            // A plain Gson, so adapters registered on the calling Gson do not apply when reading
            // each ACL.Properties.
            Gson gson = new Gson();
            // Each member of the object maps a key to its ACL properties
            for (Map.Entry<String, JsonElement> entry : ((JsonObject)json).entrySet()) {
                ACL.Properties properties = gson.fromJson(entry.getValue(), ACL.Properties.class);
                acl.getPropertiesList().put(entry.getKey(), properties);
            }
        }

        return acl;
    }


    @Override
    public JsonElement serialize(ACL src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.getPropertiesList());
    }
}
