// Stand-in for Smooch's Settings: the integration (app) id.
package io.smooch.core;

public class Settings {
    private final String integrationId;

    public Settings(String integrationId) {
        this.integrationId = integrationId;
    }

    public String getIntegrationId() {
        return integrationId;
    }
}
