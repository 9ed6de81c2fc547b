package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * The SEOS applet's command APDUs: those the SDK sends on its own, and the rest of the applet's
 * command set, which the endpoint server sends in its scripts and the debug formatter names.
 * Proprietary commands have CLA 80; ADFs are named by OID TLVs (06 len content).
 */
public final class SeosApduFactory {

    private SeosApduFactory() {
    }

    /** SELECT by name: 00 A4 04 00 Lc AID 00. */
    public static ApduCommand selectAidCommand(byte[] aid) {
        // Le 256 is encoded as 00, asking for the whole response.
        return new ApduCommand(0x00, 0xA4, 0x04, 0x00, aid, 256);
    }

    /** SELECT ADF: 80 A5 04 keyRef, the candidate ADFs' OIDs, Le 00. */
    public static ApduCommand selectAdfCommand(byte keyRef, byte[][] adfNames) {
        // keyRef goes to P2; several ADF OIDs are concatenated in the given order.
        return new ApduCommand(0x80, 0xA5, 0x04, keyRef, oids(adfNames), 256);
    }

    /** SELECT ADF for administration, creating the ADF when it is missing: 80 A5 05 00, the OIDs. */
    public static ApduCommand adminSelectAdfCommand(byte[][] adfNames) {
        return new ApduCommand(0x80, 0xA5, 0x05, 0x00, oids(adfNames), 256);
    }

    /** SELECT of the global ADF answering its data: 80 A5 06 keyRef. */
    public static ApduCommand selectGlobalAdfWithResponseCommand(byte keyRef) {
        return new ApduCommand(0x80, 0xA5, 0x06, keyRef, null, 256);
    }

    /** SELECT of the global ADF: 80 A5 07 00. */
    public static ApduCommand selectGlobalAdfCommand() {
        // No Le, unlike selectGlobalAdfWithResponseCommand, so no response data is asked for.
        return new ApduCommand(0x80, 0xA5, 0x07, 0x00, null, null);
    }

    /** LIST ADF: 80 A8 00 P2 (bit 0 also inactive ADFs, bit 1 with their data); the OIDs answer. */
    public static ApduCommand listAdfCommand(boolean inactiveToo, boolean withData) {
        // Example: asking for inactive ADFs with their data gives P2 03.
        return new ApduCommand(0x80, 0xA8, 0x00, (inactiveToo ? 1 : 0) | (withData ? 2 : 0), null, 256);
    }

    /** GENERAL AUTHENTICATE asking a challenge: 00 87 00 keyRef, dynamic authentication data. */
    public static ApduCommand getChallengeCommand(byte keyRef, byte[] data) {
        return new ApduCommand(0x00, 0x87, 0x00, keyRef, data, 256);
    }

    /** GENERAL AUTHENTICATE of the key exchange (AKE): 00 87 01 keyRef. */
    public static ApduCommand akeCommand(byte keyRef) {
        return new ApduCommand(0x00, 0x87, 0x01, keyRef, null, 256);
    }

    /** GENERAL AUTHENTICATE by elliptic curves: 00 87 02 keyRef. */
    public static ApduCommand generalAuthenticateEcc(byte keyRef) {
        return new ApduCommand(0x00, 0x87, 0x02, keyRef, null, 256);
    }

    /** GENERAL AUTHENTICATE by elliptic curves, the terminal's side: 00 87 03 keyRef. */
    public static ApduCommand generalAuthenticateEccTerminalMode(byte keyRef) {
        return new ApduCommand(0x00, 0x87, 0x03, keyRef, null, 256);
    }

    /** GET DATA by a tag list: 00 CB 3F FF data Le 00. */
    public static ApduCommand getDataCommand(byte[] data) {
        return new ApduCommand(0x00, 0xCB, 0x3F, 0xFF, data, 256);
    }

    /** PUT DATA of the selected ADF: 00 DA 00 00; the data is the object as a TLV. */
    public static ApduCommand putDataCommand() {
        return new ApduCommand(0x00, 0xDA, 0x00, 0x00, null, null);
    }

    /** Access management record of the selected ADF: 80 E2 00 00. */
    public static ApduCommand amrCommand() {
        return new ApduCommand(0x80, 0xE2, 0x00, 0x00, null, null);
    }

    /** Removes an ADF: 80 E4 00 00, its OID. */
    public static ApduCommand removeApplicationCommand(Oid oid) {
        return new ApduCommand(0x80, 0xE4, 0x00, 0x00, oid.toBytes(), null);
    }

    /** ACTIVATE of an ADF: 80 44 P1 00 (P1 01 once only), its OID. */
    public static ApduCommand activateAdfCommand(byte[] oid, boolean oneTime) {
        // Takes the raw OID bytes and builds the Oid itself, unlike removeApplicationCommand,
        // which takes an Oid.
        return new ApduCommand(0x80, 0x44, oneTime ? 0x01 : 0x00, 0x00, new Oid(oid).toBytes(), null);
    }

    /** ACTIVATE of the whole applet: 80 44 02 00. */
    public static ApduCommand activateGlobal() {
        return new ApduCommand(0x80, 0x44, 0x02, 0x00, null, null);
    }

    /** ACTIVATE of the whole applet once only: 80 44 03 00. */
    public static ApduCommand activateGlobalOneTime() {
        return new ApduCommand(0x80, 0x44, 0x03, 0x00, null, null);
    }

    /** DEACTIVATE of an ADF: 80 04 P1 00 (P1 01 once only), its OID. */
    public static ApduCommand deactivateAdfCommand(byte[] oid, boolean oneTime) {
        return new ApduCommand(0x80, 0x04, oneTime ? 0x01 : 0x00, 0x00, new Oid(oid).toBytes(), null);
    }

    /** DEACTIVATE of the whole applet: 80 04 02 00. */
    public static ApduCommand deactivateGlobalCommand() {
        return new ApduCommand(0x80, 0x04, 0x02, 0x00, null, null);
    }

    /** Clears the applet's file system, every ADF with it: 80 0E 00 00. */
    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(0x80, 0x0E, 0x00, 0x00, null, null);
    }

    /** Initializes (installs) the applet's file system with its global data: 80 E0 00 00. */
    public static ApduCommand initializeFileSystemCommand(byte[] data) {
        return new ApduCommand(0x80, 0xE0, 0x00, 0x00, data, null);
    }

    /**
     * An empty array gives no data, so the command then carries none.
     */
    private static byte[] oids(byte[][] names) {
        FluentOutputStream out = new FluentOutputStream();
        for (byte[] name : names) {
            out.write(new Oid(name).toBytes());
        }
        return out.toByteArray();
    }

    /** GET RESPONSE for a 61 XX status: 00 C0 00 00 XX. */
    public static ApduCommand getResponseCommand(StatusWord bytesRemaining) {
        int remaining = bytesRemaining.sw2();
        // SW2 00 means 256 bytes remain, sent as Le 00; for example, 61 10 gives Le 16.
        return new ApduCommand(0x00, 0xC0, 0x00, 0x00, null, remaining == 0 ? 256 : remaining);
    }
}
