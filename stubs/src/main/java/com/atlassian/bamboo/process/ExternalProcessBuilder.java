// Stand-in for the Bamboo server's plugin API: what a process is started with, for the ProcessService.
package com.atlassian.bamboo.process;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ExternalProcessBuilder {
    List<String> command;
    Map<String, String> env;
    File workingDirectory;

    public ExternalProcessBuilder command(List<String> command) {
        this.command = command;
        return this;
    }

    public ExternalProcessBuilder env(Map<String, String> env) {
        this.env = env;
        return this;
    }

    public ExternalProcessBuilder workingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }
}
