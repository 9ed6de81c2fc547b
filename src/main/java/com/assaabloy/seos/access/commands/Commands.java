package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/**
 * The commands a session runs.
 */
public final class Commands {

    private Commands() {
    }

    /**
     * GET DATA (00 CA, P1 P2 the object's tag, Le 00); the response is the object as a TLV,
     * whose tag must be the one asked for.
     */
    public static <T extends SeosObject> Command<T> getSeosObject(SeosObjects<T> object) {
        int tag = object.tag().tag();
        // Tag 0xDF40 gives P1 0xDF and low byte 0x40 for P2; Ne 256 is the Le 00 of the comment
        // above.
        ApduCommand apdu = new ApduCommand(0x00, 0xCA, tag >> 8, tag, null, 256);
        return new Command<T>() {
            @Override
            public ApduCommand toApdu() {
                return apdu;
            }

            @Override
            public T parseResponse(ApduResult result) {
                try {
                    SeosObject read = new SeosInputStream(result.data()).readObject();
                    // Only the first object is read; empty data gives null and is refused like a
                    // wrong tag.
                    if (read == null || !read.seosTag().equals(object.tag())) {
                        throw new SeosException("Expected object " + object.tag() + " in the response");
                    }
                    return object.create(read.seosData());
                } catch (IOException e) {
                    throw new SeosException("Unreadable response for object " + object.tag(), e);
                }
            }
        };
    }
}
