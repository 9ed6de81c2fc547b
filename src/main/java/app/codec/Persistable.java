package app.codec;

import java.io.IOException;

/** A record of its owner, made at a time that it writes first. */
public abstract class Persistable {
    private final RecordOwner owner;
    /**
     * Set when the record is constructed, not when writeTo runs, so a late write keeps the earlier
     * time.
     */
    private final long timestamp = System.currentTimeMillis();

    protected Persistable(RecordOwner owner) {
        this.owner = owner;
    }

    public RecordOwner getOwner() {
        return owner;
    }

    /** When the record was made, in milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public abstract void writeTo(JsonNameList out) throws IOException;
}
