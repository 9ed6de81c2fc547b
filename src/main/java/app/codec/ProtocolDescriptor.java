/*
 * Holds a protocol descriptor made of a version, a numeric identifier kept as text, and a maximum
 * length, decoded from an ASN.1 sequence. EMPTY stands for an absent descriptor, and isPresent
 * tells it apart by reference, not by value.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class ProtocolDescriptor {

    public static final SeosTag DESCRIPTOR_TAG = new SeosTag(65281);
    /**
     * Version 1, null identifier and max length -1; only this exact instance counts as absent.
     */
    public static final ProtocolDescriptor EMPTY = new ProtocolDescriptor(1, null, -1);

    private final int version;
    private final String identifier;
    private final int maxLength;

    public ProtocolDescriptor(int version, String identifier, int maxLength) {
        this.version = version;
        this.identifier = identifier;
        this.maxLength = maxLength;
    }

    public static ProtocolDescriptor parse(byte[] data) {
        try (ASN1InputStream input = new ASN1InputStream(data)) {
            // The first object must be a sequence whose first three elements are integers in the
            // order version, identifier and length, and any elements after them are ignored.
            ASN1Sequence l = (ASN1Sequence) input.readObject();
            Enumeration e = l.getObjects();
            final int version = ((ASN1Integer) e.nextElement()).getValue().intValue();
            // Only version 1 is accepted, and any other value aborts parsing with an ApiException.
            if (version != 1) {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR, StringDecryptor.decrypt("", (char) (CharSeed.getKey() ^ 0x948253de), (char) (MaskSeed.getKey() ^ 0x286f930a), (char) (XorSeed.getKey() ^ 0x10713c40)) + version);
            }

            ASN1Integer ident = (ASN1Integer) e.nextElement();
            ASN1Integer length = (ASN1Integer) e.nextElement();
            // The identifier becomes the decimal text of its unsigned value, and intValue keeps
            // only the low 32 bits of a larger length.
            return new ProtocolDescriptor(version, String.valueOf(ident.getPositiveValue()), length.getPositiveValue().intValue());
        } catch (IOException error) {
            // Read failures are rethrown as an ApiException with INTERNAL_ERROR, carrying the
            // IOException as the cause.
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, error, StringDecryptor.decrypt("", (char) (XorSeed.getKey() ^ 0x10713c0e), (char) (KeySeed.getKey() ^ 0x1006edab), (char) (KeySeed.getKey() ^ 0x1006ed22)));
        }
    }

    public int getVersion() {
        return version;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isPresent() {
        // A descriptor built with the same values as EMPTY still counts as present.
        return this != EMPTY;
    }
}
