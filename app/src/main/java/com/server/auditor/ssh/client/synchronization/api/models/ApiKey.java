/*
 * Holds the username and key that ServerClient puts in the Authorization header, the two base64
 * salts, and two optional parts that only fromJson fills. toJson writes back just the four core
 * fields, so the personal key set and terminal objects don't survive a round trip through JSON.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import androidx.annotation.Nullable;

import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;

import org.json.JSONException;
import org.json.JSONObject;

/** The account key that signs the device in, with the salts its encryption keys come from. */
public class ApiKey {

    private String username;
    private String key;
    private String base64Salt;
    private String base64HmacSalt;
    /**
     * Set by fromJson or setPersonalKeySet; stays null when the server sent none.
     */
    @Nullable
    private String personalKeySet;
    /**
     * Entities sent along with the key; only fromJson sets this field.
     */
    @Nullable
    private BulkModelFullData terminalObjects;

    /**
     * Leaves personalKeySet and terminalObjects null.
     */
    public ApiKey(String username, String key, String base64Salt, String base64HmacSalt) {
        this.username = username;
        this.key = key;
        this.base64Salt = base64Salt;
        this.base64HmacSalt = base64HmacSalt;
    }

    public static ApiKey fromJson(JSONObject json) throws JSONException {
        // All four fields are required; a missing one throws JSONException.
        ApiKey apiKey = new ApiKey(json.getString("username"), json.getString("key"),
                json.getString("salt"), json.getString("hmac_salt"));
        // Null when the field is absent.
        apiKey.personalKeySet = json.optString("personal_key_set", null);
        JSONObject objects = json.optJSONObject("terminal_objects");
        // Parsed only when present; BulkModelFullData then needs an objects array inside it.
        if (objects != null) {
            apiKey.terminalObjects = BulkModelFullData.fromJson(objects);
        }
        return apiKey;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("username", username).put("key", key)
                .put("salt", base64Salt).put("hmac_salt", base64HmacSalt);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getKey() {
        return key;
    }

    public String getBase64Salt() {
        return base64Salt;
    }

    public void setBase64Salt(String base64Salt) {
        this.base64Salt = base64Salt;
    }

    public String getBase64HMacSalt() {
        return base64HmacSalt;
    }

    public void setBase64HmacSalt(String base64HmacSalt) {
        this.base64HmacSalt = base64HmacSalt;
    }

    @Nullable
    public String getPersonalKeySet() {
        return personalKeySet;
    }

    public void setPersonalKeySet(@Nullable String personalKeySet) {
        this.personalKeySet = personalKeySet;
    }

    @Nullable
    public BulkModelFullData getTerminalObjects() {
        return terminalObjects;
    }
}
