// Stand-in for the Bamboo server's plugin API: the environment that a build's processes get.
package com.atlassian.bamboo.process;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentVariableAccessor {
    public Map<String, String> getEnvironment() {
        return new HashMap<>(System.getenv());
    }
}
