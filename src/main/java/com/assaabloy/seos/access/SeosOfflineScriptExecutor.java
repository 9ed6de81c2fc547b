package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a script of command APDUs prepared by the server on the selected applet.
 */
public class SeosOfflineScriptExecutor {

    private final SecureElementConnection connection;

    public SeosOfflineScriptExecutor(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** Sends the commands in order and stops after the first response that is not a success. */
    public List<ApduResult> execute(List<ApduCommand> commands) throws IOException {
        List<ApduResult> results = new ArrayList<>(commands.size());
        for (ApduCommand command : commands) {
            // An IOException ends the run, and the results gathered so far are not returned.
            ApduResult result = connection.send(command);
            // The failing result is kept, so the last element shows where the script stopped.
            results.add(result);
            // 61 XX counts as valid, so the script goes on without a GET RESPONSE.
            if (!result.isValidStatus()) {
                break;
            }
        }
        return results;
    }
}
