// Stand-in for the Bamboo server's plugin API: the plan configuration being edited.
package com.atlassian.bamboo.ww2.actions.build.admin.create;

import java.util.Map;

public class BuildConfiguration {
    private final Map<String, String> values;

    public BuildConfiguration(Map<String, String> values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.get(key);
    }
}
