// Stand-in for the Bamboo server's plugin API: facts of a build.
package com.atlassian.bamboo.v2.build;

import java.io.File;

public class BuildContextHelper {
    private BuildContextHelper() {}

    /**
     * The folder on the agent that the build works in.
     */
    public static File getBuildWorkingDirectory(BuildContext buildContext) {
        return buildContext.buildWorkingDirectory;
    }
}
