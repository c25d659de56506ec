// Stand-in for the Bamboo server's plugin API: the plugin only hands one on; the example host has none to give.
package com.atlassian.bamboo.build.fileserver;

public interface BuildDirectoryManager {
}
