// Stand-in for the Bamboo server's plugin API: a plan's settings.
package com.atlassian.bamboo.v2.build;

import java.util.Map;

public class BuildDefinition {
    private final Map<String, String> customConfiguration;

    public BuildDefinition(Map<String, String> customConfiguration) {
        this.customConfiguration = customConfiguration;
    }

    public Map<String, String> getCustomConfiguration() {
        return customConfiguration;
    }
}
