/*
 * Reads one-time-password data for a single mobile key from the SEOS applet. Each read opens a
 * session through SeosSecureElement with the key's OID as the selected ADF and privacy disabled on
 * key number 0, runs one get-object command, and closes the session. Lombok generates the
 * constructor that takes the secure element and the key; these are the only state, and both read
 * methods share them unchanged. A result with no response body becomes a SecureElementException
 * that carries the key's string form.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

import lombok.RequiredArgsConstructor;

/**
 * Utility class to read the OTP counter and value from the SEOS.
 */
@RequiredArgsConstructor
public class OtpReader {

    private final SeosSecureElement seosSecureElement;
    private final MobileKey mobileKey;

    /**
     * Retrieves the OTP counter from the SEOS.
     *
     * @return the OTP counter.
     * @throws SessionException In case the SEOS session failed.
     */
    public long readOtpCounter() throws SessionException {
        // Starts as null so the finally block can tell whether openSession succeeded; if opening
        // throws, nothing is closed here.
        Session session = null;
        try {
            SessionParameters sessionParameters =
                    new SessionParameters.Builder()
                        .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                        .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                        .build();

            session = seosSecureElement.openSession(sessionParameters);
            // OTP_COUNTER_VALUE yields an OtpCounter, and ResultChecker inspects the result before
            // any response data is read.
            CommandResult<OtpCounter> result = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));

            ResultChecker.check(result,
                                StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed()^0x94825322), (char) (XorShift128Source.getSeed()^0x1006ed63), (char) (XorShift128Source.getSeed()^0x1006ed26)));

            if (result.hasResponseData()) {
                OtpCounter otpCounter = result.responseData();
                // Returning from inside try still runs the finally block, so the session is closed
                // before the counter reaches the caller.
                return otpCounter.counter();
            }

            // Reached when the command passed the check but carried no data; the mobile key is
            // appended to the message.
            throw new SecureElementException(StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt()^0x10713c59), (char) (XorShift128Source.getSeed()^0x1006ed0b), (char) (SeededLongSource.nextInt()^0x10713c41)) + mobileKey);

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Retrieves the OTP value from the SEOS.
     *
     * @return the formatted OTP value.
     * @throws SessionException In case the SEOS session failed.
     */
    public String readOtpValue() throws SessionException {
        Session session = null;
        try {
            SessionParameters sessionParameters =
                    new SessionParameters.Builder()
                        .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                        .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                        .build();

            session = seosSecureElement.openSession(sessionParameters);
            // Same flow as readOtpCounter, but the OTP_VALUE object yields an OtpValue, and its
            // formatted text is returned.
            CommandResult<OtpValue> result = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));

            ResultChecker.check(result,
                                StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt()^0x10713ccf), (char) (XorShift128Source.getSeed()^0x1006ed26)));

            if (result.hasResponseData()) {
                OtpValue otpValue  = result.responseData();
                return otpValue.formatted();
            }

            throw new SecureElementException(StringDecryptor.decryptAlt("", (char) (SplitMix64Source.nextValue()^0x286f933a), (char) (SplitMix64Source.nextValue()^0x286f93b1)) + mobileKey);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
