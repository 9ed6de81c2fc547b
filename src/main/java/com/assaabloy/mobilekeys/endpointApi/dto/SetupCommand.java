package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * A command of the endpoint server during setup; its type names the subclass it is read into.
 */
public abstract class SetupCommand {
}
