/*
 * Binds the shared runner to the post phase, so its log and error text start with "post" and the
 * command is read from the post key.
 */
package com.peldator.bamboo.plugins.prepostcmd.runner;

import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BuildContext;

/**
 * Runs the post-build command, custom.peldator.post.command.
 */
public class PostBuildCommandRunner extends BuildCommandRunner {
    public PostBuildCommandRunner(BuildContext buildContext, EnvironmentVariableAccessor environmentVariableAccessor, ProcessService processService) {
        super("post", "custom.peldator.post.command", buildContext, environmentVariableAccessor, processService);
    }
}
