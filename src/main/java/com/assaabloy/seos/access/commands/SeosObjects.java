/*
 * Pairs each readable object's tag with the constructor that wraps its value;
 * Commands.getSeosObject builds its GET DATA from tag() and, once the response carries that same
 * tag, calls create to make the typed object.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;

import java.util.function.BiFunction;

/**
 * The data objects a session can read from the selected ADF, with this SDK's tags for them.
 */
public final class SeosObjects<T extends SeosObject> {

    /**
     * Two-byte tags, so DF40 goes on the wire as DF 40 in P1 P2.
     */
    public static final SeosObjects<OtpCounter> OTP_COUNTER_VALUE = new SeosObjects<>(0xDF40, OtpCounter::new);
    public static final SeosObjects<OtpValue> OTP_VALUE = new SeosObjects<>(0xDF41, OtpValue::new);

    private final SeosTag tag;
    private final BiFunction<SeosTag, byte[], T> factory;

    private SeosObjects(int tag, BiFunction<SeosTag, byte[], T> factory) {
        this.tag = new SeosTag(tag);
        this.factory = factory;
    }

    public SeosTag tag() {
        return tag;
    }

    T create(byte[] value) {
        return factory.apply(tag, value);
    }
}
