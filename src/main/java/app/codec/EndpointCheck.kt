/*
 * Checks the device rather than migrating: migrate() throws an ApiException with ENDPOINT_ERROR if
 * the session key is null or the device info is expired, and otherwise returns NOT_REQUIRED.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException

import org.slf4j.LoggerFactory

class EndpointCheck(private val deviceInfo: DeviceInfo) : CredentialSource {
    private val logger = LoggerFactory.getLogger(EndpointCheck::class.java)

    @Throws(ApiException::class)
    override fun migrate(): CredentialSource.Result {
        return if (deviceInfo.sessionKey() == null || deviceInfo.isExpired()) {
            throw ApiException(InternalErrorCode.ENDPOINT_ERROR)
        } else
            CredentialSource.Result.NOT_REQUIRED
    }
}
