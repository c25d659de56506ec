// Stand-in for the Bamboo server's plugin API: a build plan.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.v2.build.BuildDefinition;

public class Plan {
    private final BuildDefinition buildDefinition;

    public Plan(BuildDefinition buildDefinition) {
        this.buildDefinition = buildDefinition;
    }

    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }
}
