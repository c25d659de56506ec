// Stand-in for the Bamboo server's plugin API: a build step module, which the host inits with the build, then calls.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.v2.build.BuildContext;

import java.util.concurrent.Callable;

public interface CustomBuildProcessor extends Callable<BuildContext> {
    void init(BuildContext buildContext);
}
