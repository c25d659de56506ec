// Stand-in for the Bamboo server's plugin API: one build of a plan.
package com.atlassian.bamboo.v2.build;

import java.io.File;

/**
 * A plain class here, unlike Bamboo, where BuildContext is an interface.
 */
public class BuildContext {
    private final BuildDefinition buildDefinition;
    private final String planResultKey;
    final File buildWorkingDirectory;

    public BuildContext(BuildDefinition buildDefinition, String planResultKey, File buildWorkingDirectory) {
        this.buildDefinition = buildDefinition;
        this.planResultKey = planResultKey;
        this.buildWorkingDirectory = buildWorkingDirectory;
    }

    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }

    public String getPlanResultKey() {
        return planResultKey;
    }
}
