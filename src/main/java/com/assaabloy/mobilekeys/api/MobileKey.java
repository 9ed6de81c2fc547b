package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Oid;

import java.util.Objects;

/**
 * A key held in the SEOS applet.
 */
public final class MobileKey {

    private final Identifier identifier;
    private final String externalId;
    private final String readbackURL;

    /**
     * @param externalId  the key's id at the endpoint server
     * @param readbackURL where the key's readback data goes, or null when it has none
     */
    public MobileKey(Identifier identifier, String externalId, String readbackURL) {
        this.identifier = identifier;
        this.externalId = externalId;
        this.readbackURL = readbackURL;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getReadbackURL() {
        return readbackURL;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MobileKey)) {
            return false;
        }
        MobileKey that = (MobileKey) other;
        // The identifier is dereferenced directly, so a null one makes equals throw. The external
        // id and readback URL may be null.
        return identifier.equals(that.identifier) && Objects.equals(externalId, that.externalId)
                && Objects.equals(readbackURL, that.readbackURL);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, externalId, readbackURL);
    }

    @Override
    public String toString() {
        // Shows only the identifier's value, leaving out the external id and readback URL. A null
        // identifier makes this throw.
        return "MobileKey(" + identifier.value + ")";
    }

    /**
     * Where the key lives in the applet (the OID of its ADF) and the key's own identifier.
     */
    public static final class Identifier {

        private final Oid oid;
        private final String value;

        public Identifier(Oid oid, String value) {
            this.oid = oid;
            this.value = value;
        }

        public Oid oid() {
            return oid;
        }

        public String value() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            // The OID must be non-null on this side; the value may be null on either.
            return other instanceof Identifier && oid.equals(((Identifier) other).oid)
                    && Objects.equals(value, ((Identifier) other).value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(oid, value);
        }
    }
}
