/*
 * Adds the URL flag only when Jira is not in dev mode, so the gated web resource is left out in
 * dev mode.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.atlassian.jira.config.properties.JiraProperties;

public class IsNotDevModeCondition extends SimpleUrlReadingCondition {
    private final JiraProperties jiraProperties;

    @Override
    protected boolean isConditionTrue() {
        return !jiraProperties.isDevMode();
    }

    /**
     * Gives "csp_IsNotDevModeCondition", built from the runtime class name.
     */
    @Override
    protected String queryKey() {
        return "csp_" + this.getClass().getSimpleName();
    }


    public IsNotDevModeCondition(JiraProperties jiraProperties) {
        this.jiraProperties = jiraProperties;
    }

}
