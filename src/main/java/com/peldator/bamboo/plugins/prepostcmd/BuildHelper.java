/*
 * Builds a relative build-result browse path from a URL-escaped plan key, so plan key "ABC" with
 * build 7 gives "/browse/ABC-7".
 */
package com.peldator.bamboo.plugins.prepostcmd;

import com.atlassian.bamboo.utils.EscapeChars;

public class BuildHelper {

    private BuildHelper() {}

    public static String getBuildUrl(String planKey, int buildNumber) {
        return "/browse/" + EscapeChars.forURL(planKey) + '-' + buildNumber;
    }
}
