// Stand-in for the Jira host API (see README).
package com.atlassian.jira.avatar;
public interface Avatar {
    enum Size {
        XSMALL, SMALL, MEDIUM, LARGE, XLARGE
    }
}
