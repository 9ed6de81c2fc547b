package app.codec;

import com.licel.jcardsim.base.a;

/** An applet installed on the software card: its AID and the applet. */
public final class BaseConfig {
    public final ByteRange aid;
    public final a applet;

    /**
     * Package-private, so only this package builds entries. Both fields are kept as given.
     */
    BaseConfig(ByteRange aid, a applet) {
        this.aid = aid;
        this.applet = applet;
    }
}
