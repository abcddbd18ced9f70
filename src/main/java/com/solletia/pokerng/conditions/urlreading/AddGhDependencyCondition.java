/*
 * Decides whether the running Jira build is version 9.7.0 or later. When it is, the shared
 * URL-reading base adds a query flag to the web-resource URL, and its shouldDisplay later reads
 * that flag back to include the gated resource.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.system.VersionNumber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddGhDependencyCondition extends SimpleUrlReadingCondition {

    public static final Logger log = LoggerFactory.getLogger(AddGhDependencyCondition.class);
    private final BuildUtilsInfo buildUtilsInfo;

    public AddGhDependencyCondition(BuildUtilsInfo buildUtilsInfo) {
        this.buildUtilsInfo = buildUtilsInfo;
    }

    /**
     * Compares the build version against 9.7.0 with Jira's VersionNumber. For example, "9.6.2"
     * gives false and "9.7.0" gives true.
     */
    @Override
    protected boolean isConditionTrue() {
        final String version = buildUtilsInfo.getVersion();
        final VersionNumber currentVersion = new VersionNumber(version);
        final VersionNumber limitVersion = new VersionNumber("9.7.0");

        final boolean isConditionTrue = currentVersion.isGreaterThanOrEquals(limitVersion);

        // Logs only on the true branch, and does so each time the URL is built.
        if(isConditionTrue) {
            log.info("Jira version >=9.7.0 - including gh-rapid-common dependency");
        }

        return isConditionTrue;
    }

    /**
     * Gives "csp_AddGhDependencyCondition". shouldDisplay looks up this same key.
     */
    @Override
    protected String queryKey() {
        return "csp_" + this.getClass().getSimpleName();
    }
}
