/*
 * Holds one alias row's filename, wcaid and qualifier; only the filename can be read back, as
 * bytes from ByteConverter.toBytes.
 */
package com.telmerex.mobile.sdk.alias;

public class AliasRecord {
    private String filename;
    private String wcaId;
    private int qualifier;

    public void setQualifier(int qualifier) {
        this.qualifier = qualifier;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public byte[] getFilenameBytes() {
        return ByteConverter.toBytes(this.filename);
    }

    public void setWcaId(String wcaId) {
        this.wcaId = wcaId;
    }
}
