/*
 * A setup command of the endpoint server, with no fields.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public class RunCdmSession extends SetupCommand {
}
