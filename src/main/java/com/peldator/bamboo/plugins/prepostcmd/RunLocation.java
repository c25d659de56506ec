/*
 * Lists where a pre or post command can run. The short key is the value stored in plan
 * configuration, and the description is the text shown on the view page.
 */
package com.peldator.bamboo.plugins.prepostcmd;

public enum RunLocation {
    AGENT("A", "Run on Agent"),
    SERVER("S", "Run on Bamboo Server");

    private final String key;
    private final String description;

    private RunLocation(String key, String description){
        this.key = key;
        this.description = description;
    }

    public String getKey(){
        return key;
    }

    public String getDescription(){
        return description;
    }


}
