// Stand-in for the Bamboo server's plugin API: a build step module, which the host inits with the build, then calls.
package com.atlassian.bamboo.buildqueue.manager;

import com.atlassian.bamboo.v2.build.BuildContext;

import java.util.concurrent.Callable;

public interface CustomPreBuildQueuedAction extends Callable<BuildContext> {
    void init(BuildContext buildContext);
}
