/*
 * Runs a round-trip loop between a remote service and a secure element. It POSTs an open message
 * carrying the stored id and nonce, then reads back a batch of hex command APDUs. It replays those
 * commands through one reader session and PUTs the hex replies back, repeating until the service
 * returns an empty batch. processApdus does the per-batch device work, while performExchange owns
 * the HTTP calls and the session's lifetime.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ApduExchanger {
    private final SeosSecureElement secureElement;
    private final String openId;
    private final String openNonce;
    /**
     * Defaults to an HTTP client; setChannel replaces it, and it must be set before
     * performExchange to affect that exchange.
     */
    private HttpTransport httpTransport = new EndpointHttpClient();

    public ApduExchanger(SeosSecureElement secureElement, String openId, String openNonce) {
        this.secureElement = secureElement;
        this.openId = openId;
        this.openNonce = openNonce;
    }

    /**
     * Returns one hex reply per device response, so the list can be longer than the input when
     * replies are chained. It stops at the first command whose final status is not valid: later
     * commands are never sent, and the partial list is still returned.
     */
    private List<String> processApdus(ReaderSession session, List<String> apdus) {
        List<String> responses = new ArrayList<>(apdus.size());
        for (String apdu : apdus) {
            ApduCommand apduCommand = ApduCommand.parseHexString(apdu);
            ApduResult apduResult;
            // While a reply signals more data, a follow-up response command built from that
            // reply's status is issued. Every intermediate reply is recorded too.
            while (true) {
                apduResult = session.process(apduCommand);
                String responseApdu = apduResult.toHexString();
                responses.add(responseApdu);
                if (!apduResult.isMoreDataStatus()) {
                    break;
                }
                apduCommand = SeosApduFactory.getResponseCommand(apduResult.status());
            }

            // Only the last reply of a chain decides whether the batch continues.
            if (!apduResult.isValidStatus()) {
                break;
            }
        }
        return responses;
    }

    public void setChannel(HttpTransport httpTransport) {
        this.httpTransport = httpTransport;
    }

    /**
     * Throws ApduException with the service's error message appended whenever the POST or any PUT
     * is unsuccessful. No retry is attempted.
     */
    public void performExchange(String url) throws ChannelException {
        ReaderSession readerSession = null;
        try {
            String openJson = new Gson().toJson(new Open(this.openId, this.openNonce));
            ChannelResponse serviceResponse = this.httpTransport.sendRequest(url, openJson,
                    HttpTransport.RequestMethod.POST, null);
            if (!serviceResponse.isSuccessful()) {
                throw new ApduException(StringDecryptor.decryptAlt(
                        "", (char) (KeyMaskSource.mask() ^ 0x286f930c),
                        (char) (KeyMaskTable.mask() ^ 0x94825345)
                ) + serviceResponse.getErrorMessage());
            }

            Apdus apdus = new Gson().fromJson(serviceResponse.getBody(), Apdus.class);
            // An empty first batch ends the exchange without opening a session.
            if (!apdus.getReadbackApdus().isEmpty()) {
                // The session is opened once and reused for every later batch, so device state
                // carries across batches.
                readerSession =
                        this.secureElement.openReaderSession(SeosConstants.getSeosAppletAid(), false);
                do {
                    List<String> responses = this.processApdus(readerSession, apdus.getReadbackApdus());
                    // Each PUT echoes the session id of the batch just processed.
                    String apdusJson = new Gson().toJson(new Apdus(apdus.getSessionId(), responses));
                    serviceResponse = this.httpTransport.sendRequest(url, apdusJson,
                            HttpTransport.RequestMethod.PUT, null);
                    if (!serviceResponse.isSuccessful()) {
                        throw new ApduException(StringDecryptor.decrypt(
                                "", (char) (KeyMaskSource.mask() ^ 0x286f937e),
                                (char) (KeyMaskTable.mask() ^ 0x94825348),
                                (char) (KeyMaskSeed.mask() ^ 0x1006ed20)
                        ) + serviceResponse.getErrorMessage());
                    }

                    // The next batch replaces the current one; the loop runs until the service
                    // sends no commands.
                    apdus = new Gson().fromJson(serviceResponse.getBody(), Apdus.class);
                } while (!apdus.getReadbackApdus().isEmpty());
            }
        } finally {
            // Null when no session was opened. Otherwise the session is closed on both normal exit
            // and exceptions.
            if (readerSession != null) {
                readerSession.close();
            }
        }

    }
}
