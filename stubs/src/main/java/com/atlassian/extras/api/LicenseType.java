// Stand-in for the Jira host API (see README).
package com.atlassian.extras.api;
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, TESTING
}
