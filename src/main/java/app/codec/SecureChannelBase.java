package app.codec;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * Secure messaging with a session's two keys: the encryption key makes the cryptogram of a
 * command's data (CBC from the given IV, with padding when asked), the MAC key's CMAC makes the
 * MACs. A channel adds the chaining value and what it wraps and checks.
 */
public abstract class SecureChannelBase {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final boolean padding;
    private final byte[] iv;

    /**
     * The padding flag decides whether encryptData pads the data before encrypting.
     */
    protected SecureChannelBase(SymmetricKey encryptionKey, SymmetricKey macKey, boolean padding, byte[] iv) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.padding = padding;
        // The IV is copied, so later changes to the caller's array do not change the cryptograms.
        this.iv = iv.clone();
    }

    public SymmetricKey getEncryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey getMacKey() {
        return macKey;
    }

    public byte[] encryptData(byte[] data) {
        // Every call starts from the same stored IV; no call feeds into the next.
        return encryptionKey.encrypt(data, iv, padding);
    }

    /** The MAC key's CMAC of the data, a whole block. */
    public byte[] encrypt(byte[] data) {
        return macKey.cmac(data);
    }

    public abstract SessionEstablishmentResult getSessionResult();

    public abstract TagList createTags(ApduCommand apduCommand, byte[] dataBytes, Byte lengthBytes);

    public abstract byte[] secureCommand(byte[] commandBytes, byte[] headerBytes);

    public abstract byte[] secureResponse(byte[] responseBytes);

    public abstract void verifyResponse(TagList response, StatusWord plainStatusWord);

    public abstract void reset();

    public abstract void setKeyPair(SymmetricKeyPair keyPair);

    public abstract void protect(KekProtected kek);
}
