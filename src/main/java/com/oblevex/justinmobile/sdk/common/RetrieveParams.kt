package com.oblevex.justinmobile.sdk.common

/**
 * What the host gets to pick a key: the lock's installation and unit IDs (hex), either may be null.
 */
class RetrieveParams(val installationId: String?, val unitId: String?)
