// Stand-in for the Bamboo server's plugin API: a build's log, printed to standard output.
package com.atlassian.bamboo.build.logger;

public class BuildLogger {
    private final String planResultKey;

    public BuildLogger(String planResultKey) {
        this.planResultKey = planResultKey;
    }

    public void addBuildLogEntry(String entry) {
        System.out.println("[" + planResultKey + "] " + entry);
    }

    public void addErrorLogEntry(String entry) {
        System.out.println("[" + planResultKey + "] ERROR " + entry);
    }
}
