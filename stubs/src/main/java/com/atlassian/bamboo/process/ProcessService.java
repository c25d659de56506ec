// Stand-in for the Bamboo server's plugin API: starts a build's process and copies its output lines to the build log.
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessService {
    private final BuildLoggerManager buildLoggerManager;

    public ProcessService(BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }

    /**
     * Runs the process to its end and gives its exit code. Standard error joins the output.
     */
    public int executeProcess(BuildContext buildContext, ExternalProcessBuilder externalProcessBuilder) {
        ProcessBuilder processBuilder = new ProcessBuilder(externalProcessBuilder.command)
                .directory(externalProcessBuilder.workingDirectory).redirectErrorStream(true);
        processBuilder.environment().clear();
        processBuilder.environment().putAll(externalProcessBuilder.env);
        BuildLogger buildLogger = buildLoggerManager.getLogger(buildContext.getPlanResultKey());
        try {
            Process process = processBuilder.start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    buildLogger.addBuildLogEntry(line);
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("could not run " + externalProcessBuilder.command, e);
        }
    }
}
