/*
 * Runs a request and reply exchange with a server over an HttpTransport. The subclass sends the
 * opening request in exchange; each command the server returns is turned into Parameters by
 * parseMessage and answered with a PUT, until a response fails or has no more commands. Only a
 * fully successful run calls finish. Every outcome, success or error, is handed back as a
 * CallbackResult bound to the caller's callback, with transport and parse failures turned into
 * ApiExceptions instead of being thrown.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public abstract class AbstractTransaction implements StateReader {
    private final HttpTransport channel;
    private final MobileKeysCallback callback;

    /**
     * The static helpers do not follow the field names: secondOf returns the device identifier
     * held in third, and thirdOf returns the command id held in second, while the instance getters
     * return the field of the same name.
     */
    public static class Parameters {
        private final String third;
        private final String first;
        private final String second;

        /**
         * For example, new Parameters("ack", "cmd", "dev") gives firstOf "ack", secondOf "dev" and
         * thirdOf "cmd".
         */
        public Parameters(String acknowledgement, String commandId, String deviceIdentifier) {
            third = deviceIdentifier;
            first = acknowledgement;
            second = commandId;
        }

        public static String firstOf(Parameters parameters) {
            return parameters.first;
        }

        public static String secondOf(Parameters parameters) {
            return parameters.third;
        }

        public static String thirdOf(Parameters parameters) {
            return parameters.second;
        }

        public String getThird() {
            return third;
        }

        public String getSecond() {
            return second;
        }

        public String getFirst() {
            return first;
        }
    }

    /**
     * Carries an InternalErrorCode that execute copies into the ApiException, so a parse failure
     * keeps its own code rather than a generic one.
     */
    public static class TransactionException extends Exception {
        private final InternalErrorCode errorCode;

        public TransactionException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public InternalErrorCode getErrorCode() {
            return errorCode;
        }
    }

    public AbstractTransaction(HttpTransport channel, MobileKeysCallback callback) {
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public MigrationResult execute() {
        try {
            ChannelResponse response = exchange(channel);
            // Keep answering the server's commands until it has no more to send
            while (response.isSuccessful() && response.hasMore()) {
                Parameters params = parseMessage(response.nextCommand());
                // The command id goes first, the acknowledgement second and the device identifier
                // last; this response becomes the one the loop tests next.
                response = channel.sendRequest(Parameters.thirdOf(params), Parameters.firstOf(params),
                        HttpTransport.RequestMethod.PUT, Parameters.secondOf(params));
            }
            // Reached when a response failed or the server sent no further command, so the success
            // check decides between finish and an error result.
            if (response.isSuccessful()) {
                finish();
                return new CallbackResult(this.callback);
            }
            // The error code is derived from the HTTP status, and the message joins decoded text,
            // that status and the response's next command.
            return new CallbackResult(this.callback, new ApiException(InternalErrorCode.fromStatusCode(response.getStatusCode()),
                    StringDecoder.decodeWithTwoKeys("",
                            (char) (StringKeyPrimary.value() ^ 0x286f937b),
                            (char) (StringKeySecondary.value() ^ 0x10713c46))
                    + response.getStatusCode()
                    + StringDecoder.decodeWithThreeKeys("",
                            (char) (StringKeySecondary.value() ^ 0x10713ca2),
                            (char) (StringKeyTertiary.value() ^ 0x1006ed3a),
                            (char) (StringKeyTertiary.value() ^ 0x1006ed24))
                    + response.nextCommand()));
        } catch (ChannelException e) {
            // Any transport failure maps to SERVER_COMMUNICATION_FAILED, with the original
            // exception kept as the cause.
            return new CallbackResult(this.callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (TransactionException e) {
            return new CallbackResult(this.callback, new ApiException(e.getErrorCode(), e));
        }
    }

    /**
     * Callbacks that do not implement MobileKeysProgressCallback are skipped silently.
     */
    public void notifyProgress(ProgressType progressType) {
        if (callback instanceof MobileKeysProgressCallback) {
            ((MobileKeysProgressCallback) callback).handleMobileKeysTransactionProgress(new ProgressEvent(progressType));
        }
    }

    public abstract void finish();

    public abstract ChannelResponse exchange(HttpTransport codecHolder) throws ChannelException;

    public abstract Parameters parseMessage(String message) throws TransactionException;
}
