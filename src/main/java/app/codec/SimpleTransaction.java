/*
 * Opens the exchange with one GET whose path joins the session id and applet id, passing null
 * where a command reply passes its acknowledgement and the device identifier last; the command
 * loop and completion come from SeosCommandHandler.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class SimpleTransaction extends SeosCommandHandler {
    public SimpleTransaction(String applicationId, String deviceKey, DeviceInfo2 deviceRecord, HttpTransport secureChannel, SeosSecureElement secureElement, MobileKeysCallback callback, EventSink eventSink) {
        super(applicationId, deviceKey, deviceRecord, secureChannel, secureElement, callback, eventSink);
    }

    @Override
    public ChannelResponse exchange(HttpTransport channel) throws ChannelException {
        return channel.sendRequest(SeosUtil.combine(getSessionId(), getAppletId()), null, HttpTransport.RequestMethod.GET, getDeviceIdentifier());
    }
}
