package app.codec;

/** What a {@link Persistable} record belongs to (an {@link ArchiveEntry}, say). */
public interface RecordOwner {
}
