/*
 * Holds one LC message bound for the backend and turns it into the JSON object the backend reads.
 * The constructor copies the data bytes, so later changes to the caller's array do not reach the
 * payload. toJson writes the enum fields by constant name, the file name through
 * Credential.fileNameToJson, and the data as standard Base64.
 */
package com.telmerex.mobile.sdk.credential;

import com.telmerex.mobile.sdk.data.ApduCommand2;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.data.MessageOrigin;
import com.telmerex.mobile.sdk.types.InterfaceKind;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

/**
 * An LC message queued for the backend.
 */
public class DataPayload {

    private final int version;
    private final int count;
    private final MessageOrigin origin;
    private final ApduCommand2 kind;
    private final CommandResponse fileName;
    private final long mobileAppId;
    private final String deviceId;
    private final InterfaceKind interfaceKind;
    private final byte[] data;

    public DataPayload(int version, int count, MessageOrigin origin, ApduCommand2 kind, CommandResponse fileName,
                       long mobileAppId, String deviceId, InterfaceKind interfaceKind, byte[] data) {
        this.version = version;
        this.count = count;
        this.origin = origin;
        this.kind = kind;
        this.fileName = fileName;
        this.mobileAppId = mobileAppId;
        this.deviceId = deviceId;
        this.interfaceKind = interfaceKind;
        // Cloning lets the caller reuse its array; a null data array throws NullPointerException
        // here at construction.
        this.data = data.clone();
    }

    /**
     * The message as the backend reads it; the file name is left out when there is none.
     */
    public static JSONObject toJson(DataPayload payload) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", payload.version);
        json.put("count", payload.count);
        // Enum constants are written by their declared names, for example HOST or MOB; a null
        // origin, kind or interface kind throws NullPointerException.
        json.put("origin", payload.origin.name());
        json.put("type", payload.kind.name());
        // A null file name leaves the fileName key out altogether instead of writing a JSON null.
        if (payload.fileName != null) {
            json.put("fileName", Credential.fileNameToJson(payload.fileName));
        }
        json.put("mobileAppId", payload.mobileAppId);
        // The deviceId field is written under the key mobileAppInstanceId.
        json.put("mobileAppInstanceId", payload.deviceId);
        json.put("rfInterface", payload.interfaceKind.name());
        // Standard Base64 with padding turns every three bytes into four characters, so a 5-byte
        // array gives 8 characters.
        json.put("data", Base64.getEncoder().encodeToString(payload.data));
        return json;
    }
}
