package app.codec;

/** Turns what it holds into a record of the given owner. */
public interface NodeProvider {
    Persistable serialize(RecordOwner owner);
}
