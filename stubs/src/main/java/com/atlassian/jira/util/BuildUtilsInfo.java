// Stand-in for the Jira host API (see README).
package com.atlassian.jira.util;
public interface BuildUtilsInfo {
    int[] getVersionNumbers();
    String getVersion();
}
