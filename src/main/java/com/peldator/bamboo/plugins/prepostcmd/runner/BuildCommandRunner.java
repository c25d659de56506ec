/*
 * Runs one build phase's configured shell command and turns a non-zero exit code into a
 * BuildCommandRunnerException. A subclass fixes the phase label and configuration key. The setters
 * then supply the logger manager, which run always uses, the variable context, which run uses once
 * a command is present, and an optional working directory. run substitutes build variables into
 * the command and wraps it in cmd /c or sh -c. It hands that with the environment to the
 * ProcessService, whose exit code decides the outcome.
 */
package com.peldator.bamboo.plugins.prepostcmd.runner;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ExternalProcessBuilder;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.peldator.bamboo.plugins.prepostcmd.BuildCommandRunnerException;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Runs one command of the plan's configuration through the machine's shell. The subclasses give the
 * configuration key of the command and the phase ("pre" or "post") that the log lines name.
 */
public abstract class BuildCommandRunner {
    private static final Logger log = Logger.getLogger(BuildCommandRunner.class);

    /**
     * Only labels log lines and the exception message, e.g. "pre command failed with exit code 3";
     * it does not change what runs.
     */
    private final String phase;
    /**
     * Looked up in the build definition's custom configuration; a key absent from that map gives
     * null, which run treats like a blank command.
     */
    private final String commandKey;
    private final BuildContext buildContext;
    private final EnvironmentVariableAccessor environmentVariableAccessor;
    private final ProcessService processService;

    private BuildLoggerManager buildLoggerManager;
    private CustomVariableContext customVariableContext;
    private BuildDirectoryManager buildDirectoryManager;
    /**
     * When null, run sets no directory on the process builder and leaves the choice to the
     * ProcessService.
     */
    private File workingDirectory;

    protected BuildCommandRunner(String phase, String commandKey, BuildContext buildContext,
                                 EnvironmentVariableAccessor environmentVariableAccessor, ProcessService processService) {
        this.phase = phase;
        this.commandKey = commandKey;
        this.buildContext = buildContext;
        this.environmentVariableAccessor = environmentVariableAccessor;
        this.processService = processService;
    }

    /**
     * A blank or missing command runs nothing. Otherwise the command runs with the build's variables
     * substituted, and a non-zero exit code fails it.
     */
    public void run() throws BuildCommandRunnerException {
        BuildLogger buildLogger = buildLoggerManager.getLogger(buildContext.getPlanResultKey());
        String command = buildContext.getBuildDefinition().getCustomConfiguration().get(commandKey);

        // isBlank is true for null, empty and whitespace-only text, so a command of " " logs a
        // notice and returns without starting a process.
        if(StringUtils.isBlank(command)){
            log.info("no " + phase + " command set, nothing to run");
            buildLogger.addBuildLogEntry("no " + phase + " command set, nothing to run");
            return;
        }

        // Substitution follows the blank check, so a command that becomes blank only after
        // substitution still goes to the shell.
        command = customVariableContext.substituteString(command);
        buildLogger.addBuildLogEntry("running " + phase + " command: " + command);
        // The whole command is one shell argument, so redirects and pipes work: "pwd -P > out.txt"
        // becomes [sh, -c, pwd -P > out.txt].
        List<String> shellCommand = SystemUtils.IS_OS_WINDOWS ? Arrays.asList("cmd", "/c", command) : Arrays.asList("sh", "-c", command);
        ExternalProcessBuilder processBuilder = new ExternalProcessBuilder().command(shellCommand).env(environmentVariableAccessor.getEnvironment());
        if(workingDirectory != null){
            processBuilder.workingDirectory(workingDirectory);
        }

        int exitCode = processService.executeProcess(buildContext, processBuilder);
        if(exitCode != 0){
            String message = phase + " command failed with exit code " + exitCode;
            log.error(message);
            buildLogger.addErrorLogEntry(message);
            // Both logs get the message before the exception leaves run, so the build log shows
            // the failure even where the exception is caught.
            throw new BuildCommandRunnerException(message);
        }
        buildLogger.addBuildLogEntry(phase + " command finished");
    }

    public void setBuildLoggerManager(BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }

    public void setCustomVariableContext(CustomVariableContext customVariableContext) {
        this.customVariableContext = customVariableContext;
    }

    public void setBuildDirectoryManager(BuildDirectoryManager buildDirectoryManager) {
        this.buildDirectoryManager = buildDirectoryManager;
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
}
