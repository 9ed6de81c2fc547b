/*
 * Supplies BaseReaderFilter with readers built from a name and connection parameters, each
 * carrying a signal filter made for that name, and turns such readers back into handles.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderFilterAdapter(
    scanHost: ScanHost,
    handlerDispatchApi: HandlerDispatchApi,
    scanCallback: ScanCallback2,
    cacheStats: CacheStats,
    private val signalFilterCreator: SignalFilterCreator
) : BaseReaderFilter<Reader>(scanHost, handlerDispatchApi, scanCallback, cacheStats) {
    override fun createReaderFilter(name: String, connectionParams: ConnectionParams): ScanFilterReader {
        return ScanFilterReader(
            name,
            connectionParams.settings(),
            connectionParams,
            this.signalFilterCreator.createFilter(name)
        )
    }

    override fun toReaderHandle(reader: Reader): Reader {
        // The cast requires every reader passed here to be a ScanFilterReader, such as those built
        // by createReaderFilter; any other Reader type throws ClassCastException.
        return (reader as ScanFilterReader).createHandle()
    }
}
