/*
 * Checks that BuildHelper.getBuildUrl joins plan key and build number under /browse/ with a hyphen
 * and URL-escapes the key, turning & into %26.
 */
package com.peldator.bamboo.plugins.prepostcmd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildHelperTest {
    @Test
    public void buildUrlEscapesThePlanKey() {
        assertEquals("/browse/PROJ-PLAN-7", BuildHelper.getBuildUrl("PROJ-PLAN", 7));
        assertEquals("/browse/R%26D-PLAN-12", BuildHelper.getBuildUrl("R&D-PLAN", 12));
    }
}
