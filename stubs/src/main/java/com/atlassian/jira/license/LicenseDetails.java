// Stand-in for the Jira host API (see README).
package com.atlassian.jira.license;
import com.atlassian.extras.api.jira.JiraLicense;
public interface LicenseDetails {
    JiraLicense getJiraLicense();
    LicensedApplications getLicensedApplications();
}
