// Stand-in for the Bamboo server's plugin API: the plugin only holds one; the example host has none to give.
package com.atlassian.bamboo.build;

public interface StopBuildManager {
}
