/*
 * Models one Neon file record. fromJson reads the backend's fields and the phone's flags from
 * JSON, builds a CredentialSpec from expiry, default name, file name and name key, and checks the
 * result with validate. toJson writes the same keys back for storage. update takes a newer
 * record's backend fields, keeps the phone's flags and sets pendingChanges when state or revision
 * moved. equals and getRecordName both identify a file by its default name first and by its file
 * id otherwise.
 */
package com.telmerex.mobile.sdk.credential;

import com.telmerex.mobile.sdk.api.types.ValueType;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.data.CredentialSpec;
import com.telmerex.mobile.sdk.data.FileInfo;
import com.telmerex.mobile.sdk.data.FileRecord;
import com.telmerex.mobile.sdk.store.DataException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A Neon file: a credential the backend deploys to the phone. The backend's fields come from its
 * JSON (see {@link #fromRecord}); the activation and default flags are the phone's own and are kept
 * with the file in storage.
 * <p>
 * JSON: expiry, defaultName, fileId and fileNameKey (hex), state (a {@link CredentialFilter} name),
 * revision, projectId, projectKey, targetPlugin, appIdMode, locked, removable, properties (each
 * with a key or a name, a type (a ValueType name) and a value), and the phone's activated,
 * globalDefault, projectDefault and redeployPending.
 */
public class Credential {

    /**
     * The spec's type is the expiry and its identifier the default name; the file name and its key
     * may be null.
     */
    private CredentialSpec definition;
    private CredentialFilter state;
    private long revision;
    private List<CredentialProperty> properties;
    private long projectId;
    private String projectKey;
    private PluginType targetPlugin;
    private boolean appIdMode;
    private boolean locked;
    private boolean removable;

    /**
     * The phone's own flags: update leaves them as they are, and resetState clears these four.
     */
    private boolean activated;
    private boolean globalDefault;
    private boolean projectDefault;
    private boolean redeployPending;
    /**
     * toJson never writes this flag, so it lives only in memory; only update and setAdded set it.
     */
    private boolean pendingChanges;

    private Credential() {
    }

    public static Credential fromRecord(FileRecord record) throws DataException {
        return fromJson(record.getJson());
    }

    public static Credential fromJson(JSONObject json) throws DataException {
        try {
            Credential file = new Credential();
            CommandResponse fileName = null;
            // A missing expiry becomes 0; the same value is the file name's type and the spec's
            // type, so the two start out equal.
            long expiry = json.optLong("expiry", 0);
            if (json.has("fileId")) {
                // Without fileId the file name stays null, and the file then needs a default name
                // to pass validate.
                fileName = new CommandResponse(expiry, fromHex(json.getString("fileId")));
            }
            byte[] fileNameKey = json.has("fileNameKey") ? fromHex(json.getString("fileNameKey")) : null;
            String defaultName = json.has("defaultName") ? json.getString("defaultName") : null;
            file.definition = new CredentialSpec(expiry, defaultName, fileName, fileNameKey);
            // state is required: a missing key throws JSONException and a name not in
            // CredentialFilter throws IllegalArgumentException, and both end up as
            // FILE_CONVERSION_ERROR below.
            file.state = CredentialFilter.valueOf(json.getString("state"));
            file.revision = json.optLong("revision", 0);
            file.projectId = json.optLong("projectId", 0);
            // A missing projectKey stays null rather than becoming an empty string.
            file.projectKey = json.optString("projectKey", null);
            // A missing targetPlugin defaults to PL1; a name PluginType lacks fails the
            // conversion.
            file.targetPlugin = PluginType.valueOf(json.optString("targetPlugin", "PL1"));
            file.appIdMode = json.optBoolean("appIdMode", false);
            file.locked = json.optBoolean("locked", false);
            file.removable = json.optBoolean("removable", false);
            file.properties = new ArrayList<>();
            JSONArray properties = json.optJSONArray("properties");
            // The null check in the loop condition turns a missing properties array into an empty
            // list.
            for (int i = 0; properties != null && i < properties.length(); i++) {
                JSONObject property = properties.getJSONObject(i);
                ValueType type = ValueType.valueOf(property.getString("type"));
                // longValue properties read "value" as a long with a null string; every other type
                // reads it as a string with long 0, so {"type":"longValue","value":7} holds 7.
                PropertyData value = type == ValueType.longValue
                        ? new PropertyData(type, property.getLong("value"), null)
                        : new PropertyData(type, 0, property.getString("value"));
                // With no "key", the property is not keyed, and its name, which may be null,
                // decides isNamed.
                PropertyKey key = property.has("key") ? new PropertyKey(property.getString("key")) : null;
                file.properties.add(new CredentialProperty(key, property.optString("name", null), value));
            }
            // activated defaults to true, while the other phone flags default to false.
            file.activated = json.optBoolean("activated", true);
            file.globalDefault = json.optBoolean("globalDefault", false);
            file.projectDefault = json.optBoolean("projectDefault", false);
            file.redeployPending = json.optBoolean("redeployPending", false);
            // Running validate before returning means a parsed record with neither name nor a
            // usable state is never handed out.
            file.validate();
            return file;
        } catch (DataException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a missing key, bad hex or an unknown enum name, becomes
            // FILE_CONVERSION_ERROR and keeps the cause.
            throw new DataException(ErrorFactory.createError(SdkResult.FILE_CONVERSION_ERROR, "Invalid file", e), e);
        }
    }

    public static JSONObject toJson(Credential file) throws JSONException {
        // identityToJson supplies expiry, fileId, defaultName, state and revision; this method
        // adds the backend fields and the phone's flags, but not pendingChanges.
        JSONObject json = identityToJson(file);
        // The key is written only when present, so fromJson reads it back as null otherwise.
        if (file.definition.getFileNameKey() != null) {
            json.put("fileNameKey", ErrorFactory.toHexString(file.definition.getFileNameKey()));
        }
        json.put("projectId", file.projectId);
        json.put("projectKey", file.projectKey);
        json.put("targetPlugin", file.targetPlugin.name());
        json.put("appIdMode", file.appIdMode);
        json.put("locked", file.locked);
        json.put("removable", file.removable);
        JSONArray properties = new JSONArray();
        for (CredentialProperty property : file.properties) {
            JSONObject item = new JSONObject();
            if (property.isKeyed()) {
                item.put("key", property.getKey().getName());
            }
            // The name is put even for keyed properties; org.json's put with a null value removes
            // the key, so a null name is simply left out.
            item.put("name", property.getName());
            item.put("type", property.getValue().getType().name());
            if (property.getValue().getType() == ValueType.longValue) {
                item.put("value", property.getValue().getLongValue());
            } else {
                item.put("value", property.getValue().getStringValue());
            }
            properties.put(item);
        }
        json.put("properties", properties);
        json.put("activated", file.activated);
        json.put("globalDefault", file.globalDefault);
        json.put("projectDefault", file.projectDefault);
        json.put("redeployPending", file.redeployPending);
        return json;
    }

    /**
     * A FileInfo gets only the identity fields, without properties or phone flags.
     */
    public static FileInfo toFileInfo(Credential file) throws DataException {
        try {
            return new FileInfo(identityToJson(file));
        } catch (JSONException e) {
            throw new DataException(ErrorFactory.createError(SdkResult.FILE_CONVERSION_ERROR, "Invalid file", e), e);
        }
    }

    static JSONObject fileNameToJson(CommandResponse fileName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("expiry", fileName.getType());
        json.put("fileId", ErrorFactory.toHexString(fileName.getValue()));
        return json;
    }

    private static JSONObject identityToJson(Credential file) throws JSONException {
        // When there is a file name, its type and hex id go in first; the next line then sets
        // expiry from the spec, which fromJson keeps equal to the file name's type.
        JSONObject json = file.hasFileName() ? fileNameToJson(file.getFileName()) : new JSONObject();
        json.put("expiry", file.definition.getType());
        json.put("defaultName", file.definition.getIdentifier());
        json.put("state", file.state.name());
        json.put("revision", file.revision);
        return json;
    }

    private static byte[] fromHex(String hex) {
        // Two hex digits per byte: an odd trailing digit is dropped because the length is halved,
        // and a non-hex character throws NumberFormatException. For example, "0AFF" gives {0x0A,
        // (byte) 0xFF}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A file needs a default name or a file id, and a state the SDK knows.
     */
    public void validate() throws DataException {
        // The state unknown parses in fromJson but is refused here, just like a missing state.
        if ((definition.getIdentifier() == null && !hasFileName()) || state == null || state == CredentialFilter.unknown) {
            throw new DataException(ErrorFactory.createError(SdkResult.FILE_INVALID, "File has no name or state"));
        }
    }

    /**
     * The file's key in storage: its default name, or its file id when it has none.
     */
    public String getRecordName() {
        // For example, expiry 0 with default name "door" gives "N0:door"; without a default name
        // the key is "F" followed by the file name's text form.
        if (definition.getIdentifier() != null) {
            return "N" + definition.getType() + ":" + definition.getIdentifier();
        }
        return "F" + getFileName();
    }

    public CredentialSpec getDefinition() {
        return definition;
    }

    public CommandResponse getFileName() {
        return definition.getFileName();
    }

    public boolean hasFileName() {
        return definition.getFileName() != null;
    }

    public CredentialFilter getState() {
        return state;
    }

    public boolean isDeployed() {
        return state == CredentialFilter.deployed;
    }

    /**
     * An active deployed file is configured in the plugin.
     */
    public boolean isFlagged() {
        // A file needs both flags, so a deactivated deployed file, or an active file in any other
        // state, gives false.
        return activated && isDeployed();
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isActive() {
        return activated;
    }

    public boolean isGlobalDefault() {
        return globalDefault;
    }

    public void setGlobalDefault(boolean globalDefault) {
        this.globalDefault = globalDefault;
    }

    public void setProjectDefault(boolean projectDefault) {
        this.projectDefault = projectDefault;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public PluginType getTargetPlugin() {
        return targetPlugin;
    }

    public boolean supportsAppIdMode() {
        return appIdMode;
    }

    public long getRevision() {
        return revision;
    }

    public List<CredentialProperty> getProperties() {
        return properties;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isRedeployPending() {
        return redeployPending;
    }

    public void setRedeployPending(boolean redeployPending) {
        this.redeployPending = redeployPending;
    }

    public void setAdded(boolean added) {
        this.pendingChanges = added;
    }

    public boolean hasPendingChanges() {
        return pendingChanges;
    }

    /**
     * Takes the backend's fields of a newer record of the same file; the phone's own flags stay.
     * The file has pending changes when the state or revision differs.
     */
    public void update(Credential newer) {
        // This must run before the fields are overwritten, since it compares the old values with
        // the new: the same state with revision 3 becoming 4 gives true.
        pendingChanges = state != newer.state || revision != newer.revision;
        definition = newer.definition;
        state = newer.state;
        revision = newer.revision;
        properties = newer.properties;
        projectId = newer.projectId;
        projectKey = newer.projectKey;
        targetPlugin = newer.targetPlugin;
        appIdMode = newer.appIdMode;
        locked = newer.locked;
        removable = newer.removable;
    }

    /**
     * Drops the phone's own flags.
     */
    public void resetState() {
        // pendingChanges is left as it is here.
        activated = false;
        globalDefault = false;
        projectDefault = false;
        redeployPending = false;
    }

    /**
     * Two records are the same file when their default names match, or else their file names.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Credential)) {
            return false;
        }
        Credential other = (Credential) o;
        // If either record has a default name, expiry and name decide, so a file with a default
        // name never equals one without.
        if (definition.getIdentifier() != null || other.definition.getIdentifier() != null) {
            return definition.getType() == other.definition.getType()
                    && Objects.equals(definition.getIdentifier(), other.definition.getIdentifier());
        }
        // Here neither record has a default name; validate then requires a file name, so
        // getFileName is non-null for validated records.
        return getFileName().getType() == other.getFileName().getType()
                && Arrays.equals(getFileName().getValue(), other.getFileName().getValue());
    }

    @Override
    public int hashCode() {
        // Only the expiry is hashed, and both branches of equals compare it, so equal records hash
        // alike.
        return Long.hashCode(definition.getType());
    }

    @Override
    public String toString() {
        // For example, "N0:door deployed".
        return getRecordName() + " " + state;
    }
}
