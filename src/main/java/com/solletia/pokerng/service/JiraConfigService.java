/*
 * Reports whether the running Jira build is 7.0.0 or later by comparing its version numbers
 * element by element.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.google.common.primitives.Ints;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JiraConfigService {

    private final BuildUtilsInfo buildUtilsInfo;

    private static final int[] VERSION_700 = new int[] {7, 0, 0};

    @Autowired
    public JiraConfigService(BuildUtilsInfo buildUtilsInfo) {
        this.buildUtilsInfo = buildUtilsInfo;
    }

    public boolean isJiraVersionSevenZeroOrNewer() {
        // Lexicographic order: {7, 2, 1} versus {7, 0, 0} compares 2 > 0 and gives true, while {6,
        // 4, 14} stops at 6 < 7 and gives false.
        return Ints.lexicographicalComparator().compare(buildUtilsInfo.getVersionNumbers(), VERSION_700) >= 0;
    }
}
