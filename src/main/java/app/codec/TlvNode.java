package app.codec;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The BER-TLV data objects of a byte string, found by tag.
 */
public final class TlvNode {
    private final List<SeosObject> objects = new ArrayList<>();

    /**
     * Parses the whole byte string at once, reading objects until readObject returns null. A
     * malformed object fails the constructor with a SeosException that wraps the IOException.
     */
    public TlvNode(byte[] data) {
        SeosInputStream in = new SeosInputStream(data);
        try {
            for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
                objects.add(object);
            }
        } catch (IOException e) {
            throw new SeosException("Invalid TLV data", e);
        }
    }

    public boolean hasTag(SeosTag tag) {
        return bytesOf(tag) != null;
    }

    /** The value of the first object with this tag; null when there is none. */
    public byte[] bytesOf(SeosTag tag) {
        // Objects keep their order, so with a repeated tag the first one wins.
        for (SeosObject object : objects) {
            if (object.seosTag().equals(tag)) {
                return object.seosData();
            }
        }
        return null;
    }
}
