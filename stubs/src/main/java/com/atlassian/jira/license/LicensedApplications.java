// Stand-in for the Jira host API (see README).
package com.atlassian.jira.license;
import com.atlassian.application.api.ApplicationKey;
import java.util.Set;
public interface LicensedApplications {
    Set<ApplicationKey> getKeys();
}
