// Stand-in for the Bamboo server's plugin API: gives each build its log.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.build.logger.BuildLogger;

public class BuildLoggerManager {
    public BuildLogger getLogger(String planResultKey) {
        return new BuildLogger(planResultKey);
    }
}
