/*
 * Shows a web fragment only on Jira builds at version 7.10.0 or later. It ignores the user and
 * helper that are passed in.
 */
package com.solletia.pokerng.conditions.webfragment;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.google.common.primitives.Ints;

public class IsAdg3SkinAvailableCondition extends AbstractWebCondition {
    private final BuildUtilsInfo buildUtilsInfo;

    public IsAdg3SkinAvailableCondition(BuildUtilsInfo buildUtilsInfo) {
        this.buildUtilsInfo = buildUtilsInfo;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // Compares the version arrays element by element. {7,9,3} is below the minimum at the
        // second element, {8,0,0} passes, and the prefix {7,10} counts as less than {7,10,0}.
        final int[] minVersion = new int[]{7, 10, 0};
        return Ints.lexicographicalComparator().compare(buildUtilsInfo.getVersionNumbers(), minVersion) >= 0;
    }
}
