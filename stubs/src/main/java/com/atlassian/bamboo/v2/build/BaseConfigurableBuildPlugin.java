// Stand-in for the Bamboo server's plugin API: a configurable module that keeps the build it is inited with.
package com.atlassian.bamboo.v2.build;

public abstract class BaseConfigurableBuildPlugin extends BaseConfigurablePlugin {
    protected BuildContext buildContext;

    public void init(BuildContext buildContext) {
        this.buildContext = buildContext;
    }
}
