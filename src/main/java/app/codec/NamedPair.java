package app.codec;

import java.io.IOException;

/** A record of a name and a value: written as its time, the name, then the value. */
public class NamedPair extends Persistable {
    private final String name;
    private final String value;

    public NamedPair(RecordOwner owner, String name, String value) {
        super(owner);
        this.name = name;
        this.value = value;
    }

    /**
     * The order is fixed: time, name, then value; a reader must take them in this order.
     */
    @Override
    public void writeTo(JsonNameList out) throws IOException {
        out.writeLong(getTimestamp());
        out.writeString(name);
        out.writeString(value);
    }
}
