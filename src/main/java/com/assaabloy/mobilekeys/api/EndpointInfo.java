package com.assaabloy.mobilekeys.api;

import java.util.Objects;

/**
 * This device's endpoint: the SEOS id it is registered under and whether it has been
 * personalized; the last sync time follows the host's record of it.
 */
public final class EndpointInfo {

    private final String seosId;
    private final boolean personalized;
    /**
     * Not final: the setter below changes it, and equals and hashCode read it. Changing it on an
     * instance used as a hash key loses that entry.
     */
    private long lastServerSyncTime;

    public EndpointInfo(String seosId, boolean personalized, long lastServerSyncTime) {
        this.seosId = seosId;
        this.personalized = personalized;
        this.lastServerSyncTime = lastServerSyncTime;
    }

    public String getSeosId() {
        return seosId;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    /** Sets the time of the last sync with the endpoint server. */
    public void ШШ042804280428Ш0428(long lastServerSyncTime) {
        this.lastServerSyncTime = lastServerSyncTime;
    }

    @Override
    public boolean equals(Object other) {
        // Null and other types are unequal, because instanceof is false for them.
        if (!(other instanceof EndpointInfo)) {
            return false;
        }
        EndpointInfo that = (EndpointInfo) other;
        return personalized == that.personalized && lastServerSyncTime == that.lastServerSyncTime
                && Objects.equals(seosId, that.seosId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(seosId, personalized, lastServerSyncTime);
    }
}
