/*
 * Checked exception that carries only a message and no wrapped cause.
 */
package com.peldator.bamboo.plugins.prepostcmd;

public class BuildCommandRunnerException extends Exception {
    public BuildCommandRunnerException(String message) {
        super(message);
    }
}
