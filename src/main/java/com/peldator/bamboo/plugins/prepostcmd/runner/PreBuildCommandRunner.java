/*
 * Binds the shared runner to the pre phase, so its log and error text start with "pre" and the
 * command is read from the pre key.
 */
package com.peldator.bamboo.plugins.prepostcmd.runner;

import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BuildContext;

/**
 * Runs the pre-build command, custom.peldator.pre.command.
 */
public class PreBuildCommandRunner extends BuildCommandRunner {
    public PreBuildCommandRunner(BuildContext buildContext, EnvironmentVariableAccessor environmentVariableAccessor, ProcessService processService) {
        super("pre", "custom.peldator.pre.command", buildContext, environmentVariableAccessor, processService);
    }
}
