package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class SimpleTransaction extends SeosCommandHandler {
    public SimpleTransaction(String applicationId, String deviceKey, DeviceInfo2 deviceRecord, CodecHolder secureChannel, SeosSecureElement secureElement, MobileKeysCallback callback, EventSink eventSink) {
        super(applicationId, deviceKey, deviceRecord, secureChannel, secureElement, callback, eventSink);
    }

    @Override
    public ChannelResponse exchange(CodecHolder channel) throws ChannelException {
        return channel.send(SeosUtil.combine(getPrefix(), getSuffix()), null, CodecHolder.RequestMethod.BEGIN, getRequestData());
    }
}
