package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * Checks that a command on the applet completed (90 00).
 */
public final class ResultChecker {
    private ResultChecker() {
    }

    /** @throws SecureElementException with the message and the status word otherwise */
    public static void check(CommandResult<?> result, String message) {
        // Only 90 00 passes; ISO 7816 warnings such as 62 xx count as failures too.
        if (!StatusWord.NO_ERROR.equals(result.status())) {
            // The status word follows the message directly, so the message should end with its own
            // separator.
            throw new SecureElementException(message + result.status());
        }
    }
}
