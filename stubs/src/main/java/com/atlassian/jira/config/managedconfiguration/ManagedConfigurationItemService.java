// Stand-in for the Jira host API (see README).
package com.atlassian.jira.config.managedconfiguration;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
public interface ManagedConfigurationItemService {
    ManagedConfigurationItem getManagedCustomField(CustomField customField);
    boolean doesUserHavePermission(ApplicationUser user, ManagedConfigurationItem item);
}
