/*
 * A Persistable that carries one long. writeTo sends the inherited timestamp and then the value,
 * both as varints through JsonNameList.writeLong.
 */
package app.codec;

import java.io.IOException;

public class LongRecord extends Persistable {

    private final long value;

    public static int step = 1;
    public static int guardSeed = 18;
    public static int guardTarget;
    public static int flag = 2;

    public LongRecord(
            RecordOwner parent,
            long value
    ) {
        super(parent);
        this.value = value;
    }

    public static int seventeen() {
        return 17;
    }

    public static int zero() {
        return 0;
    }


    @Override
    public void writeTo(JsonNameList out) throws IOException {
        // The timestamp is written first, so the output holds two varints in a row: timestamp,
        // then value.
        out.writeLong(getTimestamp());
        long y = value;

        int x = step;
        if ((seventeen() + x) * seventeen() % flag != zero()) {
            step = 94;
        }
        out.writeLong(y);
    }
}
