package com.telmerex.mobile.sdk.data;

/**
 * A Neon file's definition: its default name with the number that goes with it (the expiry the
 * app sees) and, once the file is deployed, its file name and the key the plugin finds it by.
 */
public class CredentialSpec {

    private final long type;
    private final String identifier;
    private final CommandResponse fileName;
    private final byte[] fileNameKey;

    public CredentialSpec(long type, String identifier) {
        // A default definition: file name and key stay null until the file is deployed.
        this(type, identifier, null, null);
    }

    public CredentialSpec(long type, String identifier, CommandResponse fileName, byte[] fileNameKey) {
        this.type = type;
        this.identifier = identifier;
        this.fileName = fileName;
        this.fileNameKey = fileNameKey;
    }

    public long getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public CommandResponse getFileName() {
        return fileName;
    }

    /**
     * Returned without a copy, and stored as given, so callers share the array with this object.
     */
    public byte[] getFileNameKey() {
        return fileNameKey;
    }

    @Override
    public String toString() {
        // Shows only the default name and number, never the file name or key.
        return identifier + "/" + type;
    }
}
