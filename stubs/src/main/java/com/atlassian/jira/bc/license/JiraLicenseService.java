// Stand-in for the Jira host API (see README).
package com.atlassian.jira.bc.license;
import com.atlassian.jira.license.LicenseDetails;
public interface JiraLicenseService {
    Iterable<LicenseDetails> getLicenses();
}
