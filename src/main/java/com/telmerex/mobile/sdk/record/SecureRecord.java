package com.telmerex.mobile.sdk.record;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.storage.StorageException;

import java.util.Arrays;

/**
 * A file as an older plugin left it in its file store: a type byte (0 for file content), then the
 * content. Moved into the database, it is kept under the ids it is given.
 */
public class SecureRecord {

    private final int type;
    private final byte[] content;
    private ApduBuffer primaryId;
    private ApduBuffer secondaryId;

    private SecureRecord(int type, byte[] content) {
        this.type = type;
        this.content = content;
    }

    public static SecureRecord parse(byte[] file) throws StorageException {
        // A record needs at least its type byte, so null and empty files are rejected.
        if (file == null || file.length == 0) {
            throw new StorageException("Empty file record");
        }
        // The type byte is read unsigned (0..255); the content is everything after it and may be
        // empty.
        return new SecureRecord(file[0] & 0xFF, Arrays.copyOfRange(file, 1, file.length));
    }

    /**
     * The clear content, as the database keeps it.
     */
    public static byte[] serialize(SecureRecord record) throws StorageException {
        // Only a record given ids by setIds is written; the ids themselves are not part of the
        // bytes.
        if (record.primaryId == null) {
            throw new StorageException("File record has no id");
        }
        // A copy, so later changes to the result leave the record untouched.
        return record.content.clone();
    }

    public int getType() {
        return type;
    }

    public void setIds(ApduBuffer primaryId, ApduBuffer secondaryId) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    public ApduBuffer getPrimaryId() {
        return primaryId;
    }

    public ApduBuffer getSecondaryId() {
        return secondaryId;
    }
}
