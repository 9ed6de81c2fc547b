package com.assaabloy.mobilekeys.api.ble;

/**
 * What a trigger asks the BLE session to do: open this reader in this way.
 */
public final class OpeningTriggerAction {

    private final Reader reader;
    private final OpeningType openingType;

    private OpeningTriggerAction(Reader reader, OpeningType openingType) {
        this.reader = reader;
        this.openingType = openingType;
    }

    /**
     * The only way to make one. Neither argument is checked, so a null reader or type is kept as
     * given.
     */
    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(reader, openingType);
    }

    public Reader getReader() {
        return reader;
    }

    public OpeningType getOpeningType() {
        return openingType;
    }
}
